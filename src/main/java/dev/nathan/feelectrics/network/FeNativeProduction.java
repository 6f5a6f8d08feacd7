/*
 * Reports how much energy a generator block entity is producing this tick by calling one of its
 * own no-arg getters through reflection. fePerTick looks up the getter, consults an optional sky
 * check, invokes the getter and clamps the result to an int. The result is 0 when the block is
 * idle or sky-blocked, or -1 when no value can be read. Lookups are memoized per class in
 * concurrent maps. Classes without a match map to a sentinel, because computeIfAbsent stores
 * nothing for a null result and would search again on every call.
 */
package dev.nathan.feelectrics.network;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Reads generator output through reflection on common no-arg getter names.
 *
 * One lookup finds a generation getter returning a number; another finds an
 * optional {@code canSeeSky} getter, which forces 0 when it reports false.
 * Lookups are cached per block-entity class.
 */
public final class FeNativeProduction {

    /**
     * The sentinel can never be mistaken for a real match, because findNoArgMethod stops before
     * reaching Object.
     */
    private static final Method NO_METHOD;

    private static final Map<Class<?>, Method> GENERATION_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> CAN_SEE_SKY_METHODS = new ConcurrentHashMap<>();
    /**
     * Names are tried in this order, and the first match wins, even if a later name also exists.
     */
    private static final String[] GENERATION_METHOD_NAMES = {
            "getGeneration", "getGenerationRate", "getCurrentGeneration", "getProductionRate", "getProduction"
    };

    static {
        try {
            NO_METHOD = Object.class.getDeclaredMethod("hashCode");
        } catch (NoSuchMethodException e) {
            // Object always declares hashCode, so this catch exists only to satisfy the checked
            // exception.
            throw new ExceptionInInitializerError(e);
        }
    }

    private FeNativeProduction() {
    }

    /**
     * FE/tick a generator block is making right now (via its own methods).
     *
     * @return FE produced this tick, {@code 0} if it is off, or {@code -1} if unknown
     */
    public static int fePerTick(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return -1;
        }
        Class<?> cls = be.getClass();
        Method gen = GENERATION_METHODS.computeIfAbsent(cls, FeNativeProduction::findGenerationMethod);
        if (gen == NO_METHOD) {
            return -1;
        }
        Method sky = CAN_SEE_SKY_METHODS.computeIfAbsent(cls, FeNativeProduction::findCanSeeSkyMethod);
        if (sky != NO_METHOD) {
            try {
                Object lit = sky.invoke(be);
                // A true result, a non-Boolean result or an exception all fall through to the
                // generation getter.
                if (lit instanceof Boolean b && !b) {
                    return 0;
                }
            } catch (Exception ignored) {
            }
        }
        try {
            Object value = gen.invoke(be);
            if (!(value instanceof Number n)) {
                return -1;
            }
            long rate = n.longValue();
            if (rate <= 0L) {
                return 0;
            }
            // For example, a reading of 5,000,000,000 becomes Integer.MAX_VALUE, and a reading of
            // -3 becomes 0 on the line above.
            return rate > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) rate;
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static Method findGenerationMethod(Class<?> cls) {
        for (String name : GENERATION_METHOD_NAMES) {
            Method m = findNoArgNumberMethod(cls, name);
            if (m != null) {
                return m;
            }
        }
        return NO_METHOD;
    }

    private static Method findCanSeeSkyMethod(Class<?> cls) {
        Method m = findNoArgMethod(cls, "canSeeSky", boolean.class, Boolean.class);
        return m != null ? m : NO_METHOD;
    }

    private static Method findNoArgNumberMethod(Class<?> cls, String name) {
        return findNoArgMethod(cls, name, long.class, int.class, Long.class, Integer.class);
    }

    private static Method findNoArgMethod(Class<?> cls, String name, Class<?>... returnTypes) {
        Class<?> c = cls;
        // getDeclaredMethod only sees members declared on one exact class, so superclasses are
        // walked one at a time.
        while (c != null && c != Object.class) {
            try {
                Method m = c.getDeclaredMethod(name);
                if (m.getParameterCount() == 0) {
                    Class<?> ret = m.getReturnType();
                    for (Class<?> allowed : returnTypes) {
                        // Matching is by exact type, so getters returning short, double or another
                        // Number subtype are rejected.
                        if (ret == allowed) {
                            // This lets private or protected getters be invoked later.
                            m.setAccessible(true);
                            return m;
                        }
                    }
                }
            } catch (NoSuchMethodException ignored) {
            }
            c = c.getSuperclass();
        }
        return null;
    }
}
