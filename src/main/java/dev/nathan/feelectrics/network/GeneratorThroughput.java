package dev.nathan.feelectrics.network;

import dev.nathan.feelectrics.config.GeneratorDefinition;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * FE/t for a generator, depending on its definition's mode. Fixed and stored
 * modes pass the given value through; output-based modes estimate the rate
 * from the block's own reported production or from observed changes.
 */
public final class GeneratorThroughput {

    /**
     * All four maps are keyed by key(level, pos). Entries persist until removed below.
     */
    private static final Map<Long, Integer> LAST_EXTRACT = new HashMap<>();
    private static final Map<Long, Integer> LAST_STORED = new HashMap<>();
    /** Last known per-tick FE output while the producer reported it was running. */
    private static final Map<Long, Integer> HELD_FE_TICK = new HashMap<>();
    /** Consecutive idle updates while the buffer still had room. */
    private static final Map<Long, Integer> IDLE_WITH_ROOM = new HashMap<>();

    /**
     * How many consecutive idle updates with room in the buffer before a held
     * FE/tick is forgotten.
     */
    private static final int CLEAR_HOLD_AFTER_IDLE = 2;

    private GeneratorThroughput() {
    }

    /** FE/tick for this generator; advances the tracked state. */
    public static int fePerTick(Level level, BlockPos pos, GeneratorDefinition def, int storedFe) {
        return fePerTick(level, pos, def, storedFe, true);
    }

    /** Same as {@link #fePerTick} but leaves the tracked state untouched. */
    public static int peekFePerTick(Level level, BlockPos pos, GeneratorDefinition def, int storedFe) {
        return fePerTick(level, pos, def, storedFe, false);
    }

    /** Adds extracted FE to this position's running total. */
    public static void recordExtract(Level level, BlockPos pos, int fe) {
        if (fe <= 0) {
            return;
        }
        LAST_EXTRACT.merge(key(level, pos), fe, Integer::sum);
    }

    private static int fePerTick(Level level, BlockPos pos, GeneratorDefinition def, int storedFe, boolean advance) {
        // A generator without a definition produces nothing.
        if (def == null) {
            return 0;
        }
        return switch (def.mode()) {
            // These modes return the caller's value unchanged and touch no tracked state.
            case FIXED, FROM_STORED -> storedFe;
            case FROM_FE_OUTPUT, FROM_BOTH -> throughput(level, pos, storedFe, advance);
        };
    }

    /**
     * Prefers a rate reported by the block (Mekanism production, then a
     * generation getter); otherwise uses the larger of the extracted amount and
     * the rise in stored energy, holding the last value while output is blocked.
     */
    private static int throughput(Level level, BlockPos pos, int storedFe, boolean advance) {
        long k = key(level, pos);
        // A rate reported by a Mekanism getter wins over the generic getter. A value of -1 from
        // either means no getter was found.
        int apiRate = MekanismEnergyBridge.productionFePerTick(level, pos);
        if (apiRate >= 0) {
            return applyApiRate(k, apiRate, storedFe, advance);
        }
        int neoRate = FeNativeProduction.fePerTick(level, pos);
        if (neoRate >= 0) {
            return applyApiRate(k, neoRate, storedFe, advance);
        }
        // Extracted FE accumulates between advancing calls. Only an advancing call resets it, so a
        // peek sees the same total.
        int extracted = LAST_EXTRACT.getOrDefault(k, 0);
        if (advance) {
            LAST_EXTRACT.put(k, 0);
        }
        int stored = storedFe;
        // On the first sighting, prev equals stored, so an already-filled buffer is not counted as
        // production.
        int prev = LAST_STORED.getOrDefault(k, stored);
        // Falls in storage count as 0, e.g. prev 500 and stored 800 give 300, while prev 800 and
        // stored 500 give 0.
        int delta = Math.max(0, stored - prev);
        if (advance) {
            LAST_STORED.put(k, stored);
        }
        // e.g. 40 extracted and a rise of 300 stored give 300.
        int now = Math.max(extracted, delta);
        if (now > 0) {
            if (advance) {
                HELD_FE_TICK.put(k, now);
                IDLE_WITH_ROOM.put(k, 0);
            }
            return now;
        }
        int held = HELD_FE_TICK.getOrDefault(k, 0);
        if (held <= 0) {
            return 0;
        }
        // A simulated 1 FE insert probes whether the buffer has any room.
        boolean roomAvailable = EnergyIO.simulateReceive(level, pos, 1) > 0;
        if (!roomAvailable) {
            // No usable energy handler (buffer unknown or full): the producer's
            // last report is the best estimate.
            if (advance) {
                IDLE_WITH_ROOM.put(k, 0);
            }
            return held;
        }
        // Buffer has room yet nothing was produced: count idle updates before
        // dropping the held value.
        int idle = IDLE_WITH_ROOM.getOrDefault(k, 0);
        if (advance) {
            idle++;
            IDLE_WITH_ROOM.put(k, idle);
        }
        // With a limit of 2, the first idle update with room still returns held, and the second
        // returns 0 and clears it. A peek never increments the count.
        if (idle >= CLEAR_HOLD_AFTER_IDLE) {
            if (advance) {
                HELD_FE_TICK.remove(k);
                IDLE_WITH_ROOM.remove(k);
            }
            return 0;
        }
        return held;
    }

    private static int applyApiRate(long k, int apiRate, int storedFe, boolean advance) {
        if (advance) {
            // Keeps LAST_STORED current, so a later fallback computes its rise from this reading.
            LAST_STORED.put(k, storedFe);
            if (apiRate > 0) {
                HELD_FE_TICK.put(k, apiRate);
                IDLE_WITH_ROOM.put(k, 0);
            } else {
                // Reported rate is zero: nothing to hold.
                HELD_FE_TICK.remove(k);
                IDLE_WITH_ROOM.remove(k);
            }
        }
        // Negative rates report as 0.
        return Math.max(0, apiRate);
    }

    private static long key(Level level, BlockPos pos) {
        return ((long) level.dimension().location().hashCode() << 32) ^ pos.asLong();
    }
}
