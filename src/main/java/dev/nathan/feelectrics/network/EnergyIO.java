package dev.nathan.feelectrics.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Forge Energy IO helpers that consult the Mekanism bridge first and then the block's energy capabilities.
 */
public final class EnergyIO {
    private EnergyIO() {}

    /**
     * Checks the side-less query first, then each face in Direction order, and returns the first
     * storage found. Returns null if no face has one.
     */
    public static IEnergyStorage findAny(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);

        IEnergyStorage cap = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, state, be, null);
        if (cap != null) return cap;

        for (Direction d : Direction.values()) {
            cap = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, state, be, d);
            if (cap != null) return cap;
        }

        return null;
    }

    /**
     * Reads the stored FE of a block as the highest of the Mekanism bridge value
     * and the values reported by Capabilities.EnergyStorage on any side.
     */
    public static int getEnergyStored(Level level, BlockPos pos) {
        // A negative bridge value means the bridge does not handle this block, so it counts as 0
        // in the comparison.
        int mekStored = MekanismEnergyBridge.storedFe(level, pos);
        int stored = mekStored >= 0 ? mekStored : 0;

        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);

        // Takes the maximum rather than the sum, because one storage exposed on several faces
        // would otherwise be counted once per face.
        IEnergyStorage cap = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, state, be, null);
        if (cap != null) {
            stored = Math.max(stored, cap.getEnergyStored());
        }

        for (Direction d : Direction.values()) {
            cap = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, state, be, d);
            if (cap != null) {
                stored = Math.max(stored, cap.getEnergyStored());
            }
        }

        if (mekStored < 0 && stored == 0) return 0;
        return stored;
    }

    /**
     * Same rule as getEnergyStored: the largest reported maximum wins, a negative bridge value
     * counts as 0, and 0 is returned when nothing reports.
     */
    public static int getMaxEnergyStored(Level level, BlockPos pos) {
        int mekMax = MekanismEnergyBridge.maxFe(level, pos);
        int max = mekMax >= 0 ? mekMax : 0;

        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);

        IEnergyStorage cap = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, state, be, null);
        if (cap != null) {
            max = Math.max(max, cap.getMaxEnergyStored());
        }

        for (Direction d : Direction.values()) {
            cap = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, state, be, d);
            if (cap != null) {
                max = Math.max(max, cap.getMaxEnergyStored());
            }
        }
        return max;
    }

    public static double fillRatio(Level level, BlockPos pos) {
        // Stored and max are separate maxima that may come from different sources, so the ratio is
        // clamped. For example, stored 500 with max 400 gives 1.0. With max 0, any stored energy
        // reads as full.
        int stored = Math.max(0, getEnergyStored(level, pos));
        int max = Math.max(0, getMaxEnergyStored(level, pos));
        if (max <= 0) return stored > 0 ? 1.0 : 0.0;
        return Math.min(1.0, stored / (double) max);
    }

    public static int simulateReceive(Level level, BlockPos pos, int maxReceive) {
        return receive(level, pos, maxReceive, true, null);
    }

    public static int receive(Level level, BlockPos pos, int maxReceive) {
        return receive(level, pos, maxReceive, false, null);
    }

    /**
     * Receives as much as possible into a position.
     *
     * Priority order:
     * 1) Mekanism bridge (authoritative when it handles the receiving block)
     * 2) Forge Energy on the preferInsertDirections faces
     * 3) Forge Energy on the remaining faces
     */
    public static int receivePreferring(Level level, BlockPos pos, int maxReceive, Set<Direction> preferInsertDirections) {
        return receive(level, pos, maxReceive, false, preferInsertDirections);
    }

    /**
     * Simulates the amount that would be accepted by {@link #receivePreferring}.
     */
    public static int simulateReceivePreferring(Level level, BlockPos pos, int maxReceive, Set<Direction> preferInsertDirections) {
        return receive(level, pos, maxReceive, true, preferInsertDirections);
    }

    public static int extract(Level level, BlockPos pos, int maxExtract) {
        return transferOut(level, pos, maxExtract, false);
    }

    public static int simulateExtract(Level level, BlockPos pos, int maxExtract) {
        return transferOut(level, pos, maxExtract, true);
    }

    /**
     * Requests of zero or less return 0 without touching the world.
     */
    private static int receive(Level level, BlockPos pos, int maxReceive, boolean simulate, Set<Direction> preferInsertDirections) {
        if (maxReceive <= 0) return 0;

        // Prefer Mekanism path if present (authoritative)
        int mek = MekanismEnergyBridge.receiveFe(level, pos, maxReceive, simulate);
        // Any non-negative bridge result is final, including 0, and Forge Energy faces are then
        // not tried.
        if (mek >= 0) return mek;

        int remaining = maxReceive;
        int accepted = 0;

        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);

        // Build a prioritized side list.
        List<Direction> sides = new ArrayList<>(6);
        // Preferred faces come first in the set's own iteration order. Null means plain Direction
        // order.
        if (preferInsertDirections != null) {
            sides.addAll(preferInsertDirections);
        }

        // Append the remaining faces after the preferred ones.
        for (Direction dir : Direction.values()) {
            if (preferInsertDirections != null && preferInsertDirections.contains(dir)) continue;
            sides.add(dir);
        }

        // Each face is offered only what is still outstanding. For example, with 100 requested and
        // 60 taken by the first face, the next face is offered 40. A simulation asks a storage
        // shown on several faces once, as it would report the same room on each.
        Set<IEnergyStorage> asked = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Direction dir : sides) {
            IEnergyStorage sided = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, state, be, dir);
            if (sided == null || (simulate && !asked.add(sided))) continue;
            int got = sided.receiveEnergy(remaining, simulate);
            accepted += got;
            remaining -= got;
            if (remaining <= 0) return accepted;
        }

        return accepted;
    }

    /**
     * Same pattern as receive, but faces are always tried in plain Direction order with no
     * preference.
     */
    private static int transferOut(Level level, BlockPos pos, int maxTransfer, boolean simulate) {
        if (maxTransfer <= 0) return 0;

        // Try Mekanism auth first
        int mek = MekanismEnergyBridge.extractFe(level, pos, maxTransfer, simulate);
        if (mek >= 0) return mek;

        int remaining = maxTransfer;
        int transferred = 0;

        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);

        // Try all sides until we can pull enough.
        Set<IEnergyStorage> asked = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Direction dir : Direction.values()) {
            IEnergyStorage sided = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, state, be, dir);
            if (sided == null || (simulate && !asked.add(sided))) continue;
            int got = sided.extractEnergy(remaining, simulate);
            transferred += got;
            remaining -= got;
            if (remaining <= 0) return transferred;
        }

        return transferred;
    }

    /**
     * Returns the faces of from whose neighbour is in targets, or an empty set. A target directly
     * above gives {UP}.
     */
    public static Set<Direction> facesToward(Set<BlockPos> targets, BlockPos from) {
        EnumSet<Direction> out = EnumSet.noneOf(Direction.class);
        for (Direction d : Direction.values()) {
            if (targets.contains(from.relative(d))) out.add(d);
        }
        return out;
    }
}
