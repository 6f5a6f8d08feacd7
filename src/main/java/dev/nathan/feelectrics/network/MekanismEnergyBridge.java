package dev.nathan.feelectrics.network;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.energy.IMekanismStrictEnergyHandler;
import mekanism.common.capabilities.energy.EnergyCubeEnergyContainer;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.content.network.EnergyNetwork;
import mekanism.common.content.network.transmitter.UniversalCable;
import mekanism.common.tile.TileEntityEnergyCube;
import mekanism.common.tile.prefab.TileEntityElectricMachine;
import mekanism.common.tile.transmitter.TileEntityUniversalCable;
import mekanism.common.util.UnitDisplayUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Moves FE into and out of Mekanism blocks and reads their stored energy,
 * capacity and production rate. Amounts are converted between FE and joules
 * with {@link UnitDisplayUtils.EnergyUnit#FORGE_ENERGY}.
 */
public final class MekanismEnergyBridge {

    private MekanismEnergyBridge() {
    }

    /**
     * Give up to {@code maxFe} FE to the block at {@code pos} and return what it
     * actually absorbed (0 when full). Tries, in order:
     * <ul>
     *   <li>a universal cable's network container or buffer;</li>
     *   <li>an electric machine's own energy container;</li>
     *   <li>the {@link IMekanismStrictEnergyHandler}, then its containers one by one.</li>
     * </ul>
     *
     * @return FE actually accepted, or {@code -1} if no supported target was found
     */
    public static int receiveFe(Level level, BlockPos pos, int maxFe, boolean simulate) {
        if (maxFe <= 0) {
            return 0;
        }
        // A cable result of 0 (full) is returned as is. Only -1 (no cable here) falls through to
        // the handler.
        int cableAccepted = receiveIntoUniversalCable(level, pos, maxFe, simulate);
        if (cableAccepted >= 0) {
            return cableAccepted;
        }
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof IMekanismStrictEnergyHandler handler)) {
            return -1;
        }
        long requestedJ = feToJoules(maxFe);
        // The conversion yielded no joules, so nothing can be inserted.
        if (requestedJ <= 0) {
            return 0;
        }
        long remainingJ = requestedJ;
        // Electric machines: fill the machine's own container first
        long acceptedJ = 0L;
        // The machine's own container is tried first. The handler path runs only if it accepted
        // nothing.
        if (be instanceof TileEntityElectricMachine machine) {
            MachineEnergyContainer buf = machine.getEnergyContainer();
            if (buf != null) {
                acceptedJ = putInto(buf, remainingJ, simulate);
            }
        }
        if (acceptedJ <= 0) {
            acceptedJ = putIntoHandler(handler, remainingJ, simulate);
        }
        if (acceptedJ <= 0) {
            return 0;
        }
        // The block is marked changed only after a real insert.
        if (!simulate) {
            be.setChanged();
        }
        return acceptedFe(acceptedJ);
    }

    /**
     * Inserts into a universal cable at {@code cablePos}: the shared
     * {@link EnergyNetwork} container when there is one, otherwise the cable's
     * own buffer. After a real insert the network is notified via
     * {@link EnergyNetwork#onContentsChanged()}.
     *
     * @return FE accepted, or {@code -1} if there is no universal cable here
     */
    public static int receiveIntoUniversalCable(Level level, BlockPos cablePos, int maxFe, boolean simulate) {
        if (maxFe <= 0) {
            return 0;
        }
        BlockEntity be = level.getBlockEntity(cablePos);
        if (!(be instanceof TileEntityUniversalCable cable)) {
            return -1;
        }
        UniversalCable transmitter = cable.getTransmitter();
        if (transmitter == null) {
            return -1;
        }
        long requestedJ = feToJoules(maxFe);
        if (requestedJ <= 0) {
            return 0;
        }
        IEnergyContainer container = null;
        // The cast assumes a universal cable's network is an EnergyNetwork.
        EnergyNetwork eNet = (EnergyNetwork) transmitter.getTransmitterNetwork();
        if (eNet != null) {
            if (eNet.energyContainer != null) {
                container = eNet.energyContainer;
            }
        }
        if (container == null && transmitter.buffer != null) {
            container = transmitter.buffer; // no network container: use the cable's own buffer
        }
        if (container == null) {
            return 0;
        }
        long inJ = putInto(container, requestedJ, simulate);
        if (inJ <= 0) {
            return 0;
        }
        if (!simulate) {
            be.setChanged();
            if (eNet != null) {
                // After a real insert, the shared network is told its container changed.
                eNet.onContentsChanged();
            }
        }
        return acceptedFe(inJ);
    }

    /**
     * Pull up to {@code maxFe} from an energy cube, or otherwise from any
     * {@link IMekanismStrictEnergyHandler} at {@code pos}; returns -1 when the
     * block is not such a handler.
     */
    public static int extractFe(Level level, BlockPos pos, int maxFe, boolean simulate) {
        if (maxFe <= 0) {
            return 0;
        }
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof IMekanismStrictEnergyHandler handler)) {
            return -1;
        }
        long jMax = feToJoules(maxFe);
        if (jMax <= 0) {
            return 0;
        }
        // The cube's container is tried first. If it yields nothing, extraction falls through to
        // the handler.
        if (be instanceof TileEntityEnergyCube cube) {
            EnergyCubeEnergyContainer cubeContainer = cube.getEnergyContainer();
            if (cubeContainer != null) {
                long out = takeFrom(cubeContainer, jMax, simulate);
                if (out > 0) {
                    if (!simulate) {
                        be.setChanged();
                    }
                    return joulesToFe(out);
                }
            }
        }
        // Passes a null side. Action.get(!simulate) gives EXECUTE for a real extract and SIMULATE
        // otherwise.
        long pulled = handler.extractEnergy(jMax, null, Action.get(!simulate));
        // The machine container is used only when the handler gave nothing.
        if (pulled <= 0 && be instanceof TileEntityElectricMachine machine) {
            MachineEnergyContainer buf = machine.getEnergyContainer();
            if (buf != null) {
                pulled = takeFrom(buf, jMax, simulate);
                if (pulled > 0 && !simulate) {
                    be.setChanged();
                }
            }
        }
        if (pulled <= 0) {
            List<IEnergyContainer> all = handler.getEnergyContainers(null);
            if (all != null) {
                long accum = 0L;
                // Makes a single pass over the containers, each taking from what is still wanted,
                // e.g. jMax 1000 across containers holding 600 and 700 takes 600 and then 400.
                for (long still = jMax; still > 0;) {
                    long taken = 0L;
                    for (IEnergyContainer c : all) {
                        if (still <= 0) {
                            break;
                        }
                        long o = takeFrom(c, still, simulate);
                        taken += o;
                        still -= o;
                    }
                    accum = taken;
                    break;
                }
                pulled = accum;
                if (pulled > 0 && !simulate) {
                    be.setChanged();
                }
            }
        }
        if (pulled <= 0) {
            return 0;
        }
        return joulesToFe(pulled);
    }

    /**
     * Tries INTERNAL, then MANUAL automation. If both return 0, the stored energy is lowered
     * directly.
     */
    private static long takeFrom(IEnergyContainer container, long maxJ, boolean simulate) {
        if (container == null || maxJ <= 0) {
            return 0;
        }
        long have = container.getEnergy();
        if (have <= 0) {
            return 0;
        }
        long take = Math.min(have, maxJ);
        if (!simulate) {
            long extracted = container.extract(take, Action.EXECUTE, AutomationType.INTERNAL);
            if (extracted > 0) {
                return extracted;
            }
            extracted = container.extract(take, Action.EXECUTE, AutomationType.MANUAL);
            if (extracted > 0) {
                return extracted;
            }
            // Last resort: set the stored energy directly.
            container.setEnergy(have - take);
            return take;
        }
        // A simulated result of 0 is reported as take, matching the execute path's setEnergy
        // fallback.
        long can = container.extract(take, Action.SIMULATE, AutomationType.INTERNAL);
        return can > 0 ? can : take;
    }

    /**
     * Current production of the block at {@code pos}, read through reflection
     * over known getter names ({@code getProductionRate},
     * {@code getCurrentGeneration}, …), cached per block-entity class.
     *
     * @return production converted to FE/tick, {@code 0} when not producing, or
     *         {@code -1} if the block has no such getter
     */
    public static int productionFePerTick(Level level, BlockPos pos) {
        // No block entity means no rate is known, so -1 is returned.
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return -1;
        }
        // Cached per class, including the NO_PRODUCTION result.
        Method m = PRODUCTION_METHODS.computeIfAbsent(be.getClass(), MekanismEnergyBridge::findProductionMethod);
        if (m == NO_PRODUCTION) {
            return -1;
        }
        try {
            Object r = m.invoke(be);
            if (!(r instanceof Number n)) {
                return -1;
            }
            long j = n.longValue();
            // The getter's value is treated as joules and converted to FE.
            return j <= 0L ? 0 : joulesToFe(j);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Declared below the method but initialised at class load, before any call.
     */
    private static final Map<Class<?>, Method> PRODUCTION_METHODS = new ConcurrentHashMap<>();
    private static final java.lang.reflect.Method NO_PRODUCTION;

    static {
        try {
            NO_PRODUCTION = Object.class.getDeclaredMethod("hashCode");
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final String[] PRODUCTION_METHOD_NAMES = {
            "getProductionRate", "getCurrentGeneration", "getProduction", "getGenerationRate"
    };

    private static Method findProductionMethod(Class<?> cls) {
        for (String name : PRODUCTION_METHOD_NAMES) {
            // For each name, the whole superclass chain is searched before the next name is tried,
            // so an earlier name in a superclass beats a later name in a subclass.
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(name);
                    Class<?> ret = m.getReturnType();
                    if (m.getParameterCount() != 0
                            || (ret != Long.TYPE && ret != Integer.TYPE && ret != Long.class && ret != Integer.class)) {
                        // A wrong signature skips to the superclass, not to the next name.
                        continue;
                    }
                    m.setAccessible(true);
                    return m;
                } catch (NoSuchMethodException ignored) {
                }
            }
        }
        return NO_PRODUCTION;
    }

    /**
     * Energy currently stored in the machine/cube at {@code pos}, as FE, or
     * {@code -1} if it does not look like a Mekanism energy block.
     */
    public static int storedFe(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        // Checks the cube, then the machine container, then the sum over all of the handler's
        // containers. Anything else returns -1.
        if (be instanceof TileEntityEnergyCube cube) {
            EnergyCubeEnergyContainer in = cube.getEnergyContainer();
            if (in != null) {
                return joulesToFe(in.getEnergy());
            }
        }
        if (be instanceof TileEntityElectricMachine machine) {
            MachineEnergyContainer b = machine.getEnergyContainer();
            if (b != null) {
                return joulesToFe(b.getEnergy());
            }
        }
        if (be instanceof IMekanismStrictEnergyHandler h) {
            long j = 0L;
            List<IEnergyContainer> all = h.getEnergyContainers(null);
            if (all != null) {
                for (IEnergyContainer c : all) {
                    // Joules are summed as a long before a single conversion to FE.
                    j += c.getEnergy();
                }
            }
            return joulesToFe(j);
        }
        return -1;
    }

    /**
     * Max stored energy at this spot, in FE, or {@code -1} if it does not look
     * like a Mekanism energy block.
     */
    public static int maxFe(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof TileEntityEnergyCube cube) {
            EnergyCubeEnergyContainer in = cube.getEnergyContainer();
            if (in != null) {
                return joulesToFe(in.getMaxEnergy());
            }
        }
        if (be instanceof TileEntityElectricMachine machine) {
            MachineEnergyContainer b = machine.getEnergyContainer();
            if (b != null) {
                return joulesToFe(b.getMaxEnergy());
            }
        }
        if (be instanceof IMekanismStrictEnergyHandler h) {
            long j = 0L;
            List<IEnergyContainer> all = h.getEnergyContainers(null);
            if (all != null) {
                for (IEnergyContainer c : all) {
                    j += c.getMaxEnergy();
                }
            }
            return joulesToFe(j);
        }
        return -1;
    }

    private static long putIntoHandler(IMekanismStrictEnergyHandler handler, long maxJ, boolean simulate) {
        // insertEnergy returns the remainder, e.g. 1000 J requested with 200 J left over means 800
        // J inserted.
        long inserted = maxJ - handler.insertEnergy(maxJ, null, Action.get(!simulate));
        if (inserted > 0) {
            return inserted;
        }
        List<IEnergyContainer> all = handler.getEnergyContainers(null);
        // Falls back to filling the containers one by one only when the handler accepted nothing.
        if (all != null && !all.isEmpty()) {
            long accum = 0L;
            long still = maxJ;
            for (IEnergyContainer c : all) {
                if (still <= 0) {
                    break;
                }
                long got = putInto(c, still, simulate);
                accum += got;
                still -= got;
            }
            return accum;
        }
        return 0L;
    }

    private static long putInto(IEnergyContainer container, long maxJ, boolean simulate) {
        // Capped at the container's free space, e.g. 300 J needed and 1000 J offered gives a take
        // of 300 J.
        long need = container.getNeeded();
        if (need <= 0 || maxJ <= 0) {
            return 0L;
        }
        long take = Math.min(maxJ, need);
        if (!simulate) {
            // insert returns what did not fit, so take minus the remainder is what was accepted.
            long actuallyTaken = take - container.insert(take, Action.EXECUTE, AutomationType.INTERNAL);
            if (actuallyTaken > 0L) {
                return actuallyTaken;
            }
            actuallyTaken = take - container.insert(take, Action.EXECUTE, AutomationType.MANUAL);
            if (actuallyTaken > 0L) {
                return actuallyTaken;
            }
        } else {
            long accepted = take - container.insert(take, Action.SIMULATE, AutomationType.INTERNAL);
            return accepted > 0L ? accepted : take;
        }
        // Last resort: sets the energy directly, capped at the maximum, e.g. 900 before, 1000 max
        // and take 300 give 1000 and a return of 100.
        long before = container.getEnergy();
        long after = Math.min(container.getMaxEnergy(), before + take);
        container.setEnergy(after);
        return after - before;
    }

    private static long feToJoules(int fe) {
        long j = UnitDisplayUtils.EnergyUnit.FORGE_ENERGY.convertFrom(fe);
        // A non-positive conversion falls back to treating FE as joules one to one.
        return j > 0 ? j : fe;
    }

    private static int joulesToFe(long j) {
        if (j <= 0) {
            return 0;
        }
        return UnitDisplayUtils.EnergyUnit.FORGE_ENERGY.convertToAsInt(j);
    }

    /** FE charged for joules put in, rounded up so that no energy is made on the way in. */
    private static int acceptedFe(long j) {
        int fe = joulesToFe(j);
        return feToJoules(fe) < j ? fe + 1 : fe;
    }
}
