package dev.nathan.feelectrics.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Per-dimension map of FE/tick granted to machine positions. A machine counts
 * as allowed while its grant is above zero.
 */
public final class MachineEnergyGate {

    /**
     * The outer map is keyed by dimension id and the inner map by BlockPos.asLong().
     */
    private static final Map<ResourceLocation, Map<Long, Integer>> BY_DIM = new ConcurrentHashMap<>();

    private MachineEnergyGate() {
    }

    public static void clearLevel(Level level) {
        if (level == null) {
            return;
        }
        // Empties the dimension's map but keeps it registered.
        Map<Long, Integer> map = BY_DIM.get(level.dimension().location());
        if (map != null) {
            map.clear();
        }
    }

    public static void clearAll() {
        BY_DIM.clear();
    }

    /**
     * Grant this machine {@code allowedFe} FE/tick, replacing any earlier grant.
     *
     * @param allowedFe energy allocated at this pos
     */
    public static void allow(Level level, BlockPos pos, int allowedFe) {
        // A non-positive grant is ignored and leaves any earlier grant in place. Use deny to
        // revoke.
        if (level == null || allowedFe <= 0) {
            return;
        }
        BY_DIM.computeIfAbsent(level.dimension().location(), d -> new ConcurrentHashMap<>())
                .put(pos.asLong(), allowedFe);
    }

    /**
     * Remove the allocation for this position.
     */
    public static void deny(Level level, BlockPos pos) {
        if (level == null) {
            return;
        }
        Map<Long, Integer> map = BY_DIM.get(level.dimension().location());
        if (map != null) {
            map.remove(pos.asLong());
        }
    }

    public static boolean isAllowed(Level level, BlockPos pos) {
        return allowedFe(level, pos) > 0;
    }

    /** Grant at a position; {@code 0} when none. */
    public static int allowedFe(Level level, BlockPos pos) {
        if (level == null) {
            return 0;
        }
        Map<Long, Integer> map = BY_DIM.get(level.dimension().location());
        if (map == null) {
            return 0;
        }
        return map.getOrDefault(pos.asLong(), 0);
    }
}
