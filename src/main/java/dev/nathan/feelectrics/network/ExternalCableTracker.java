/*
 * Static, process-wide store for two things: each level's set of loaded external-cable positions,
 * and each cable's electrical state under a key built from the dimension id and position.
 * ExternalCableEvents fills and prunes the position sets. setElectrical writes the state that
 * canTransfer reads when EnergyNetworkMixin gates emission. Both maps are concurrent, so reads and
 * writes may come from different threads.
 */
package dev.nathan.feelectrics.network;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class ExternalCableTracker {
    /**
     * Any voltage above 0.5 counts as live.
     */
    public record RuntimeState(double voltage, double amperage,
                               boolean transferAllowed, int maxFePerTick) {
        /**
         * Derives transferAllowed from the voltage and sets maxFePerTick to 0.
         */
        public RuntimeState(double voltage, double amperage) {
            this(voltage, amperage, voltage > 0.5, 0);
        }

        public boolean isLive() {
            return this.voltage > 0.5;
        }

        /**
         * Needs both the flag and live voltage. For example, voltage 230 with transferAllowed
         * false gives false.
         */
        public boolean canTransfer() {
            return this.transferAllowed && this.voltage > 0.5;
        }
    }

    private static final Map<Level, Set<BlockPos>> LOADED = new ConcurrentHashMap<>();
    private static final Map<Long, RuntimeState> STATE = new ConcurrentHashMap<>();

    private ExternalCableTracker() {
    }

    public static void add(Level level, BlockPos pos) {
        if (level == null || level.isClientSide) return;
        // Stores an immutable copy so that a reused mutable position cannot change the set entry.
        LOADED.computeIfAbsent(level, unused -> ConcurrentHashMap.newKeySet()).add(pos.immutable());
    }

    public static void remove(Level level, BlockPos pos) {
        if (level == null) return;
        Set<BlockPos> set = LOADED.get(level);
        if (set != null) {
            set.remove(pos);
        }
        // Electrical state is dropped even when the level has no position set.
        STATE.remove(key(level, pos));
    }

    /** Drops an unloading level's positions, so the map does not keep the level. */
    public static void forget(Level level) {
        // Only the position set is removed. STATE entries for this level are kept.
        LOADED.remove(level);
    }

    public static Set<BlockPos> loaded(Level level) {
        Set<BlockPos> set = LOADED.get(level);
        // The view is read-only but live, so it reflects later adds and removes.
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
    }

    public static void setElectrical(Level level, BlockPos pos,
                                     double voltage, double amperage) {
        setElectrical(level, pos, voltage, amperage, voltage > 0.5, 0);
    }

    public static void setElectrical(Level level, BlockPos pos,
                                     double voltage, double amperage,
                                     boolean transferAllowed, int maxFePerTick) {
        // A negative maxFePerTick is stored as 0.
        STATE.put(key(level, pos),
                new RuntimeState(voltage, amperage, transferAllowed, Math.max(0, maxFePerTick)));
    }

    public static RuntimeState get(Level level, BlockPos pos) {
        // A position with no stored state reads as dead and not allowed. canTransfer stays false
        // until setElectrical has been called for it.
        return STATE.getOrDefault(key(level, pos), new RuntimeState(0.0, 0.0, false, 0));
    }

    public static boolean canTransfer(Level level, BlockPos pos) {
        return get(level, pos).canTransfer();
    }

    private static long key(Level level, BlockPos pos) {
        // The hash of the dimension id is shifted into the upper 32 bits and XORed with the packed
        // position. The key depends on the dimension id, not the Level instance.
        return ((long) level.dimension().location().hashCode() << 32) ^ pos.asLong();
    }
}
