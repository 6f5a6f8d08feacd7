/*
 * Moves FE through a 1024 FE buffer from the block on a transformer's primary face to the block on
 * its secondary face. transferFe alternates pullFrom and pushTo, which reach neighbours through
 * the NeoForge block energy capability. The per-call amount comes from the primary voltage and
 * current given to setElectrical. Those values are not saved and read as zero after a load, so
 * nothing moves until they are set again. energyStorage decides what other blocks may do on each
 * face.
 */
package dev.nathan.feelectrics.block;

import dev.nathan.feelectrics.config.TransformerDefinition;
import dev.nathan.feelectrics.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class TransformerBlockEntity extends BlockEntity {
    private double primaryVoltage;
    private double secondaryVoltage;
    private double primaryAmps;
    private double secondaryAmps;

    private static final int PIPE_CAPACITY = 1024;
    private final Buffer buffer = new Buffer(PIPE_CAPACITY);

    public TransformerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.transformer(), pos, state);
    }

    public TransformerDefinition definition() {
        return getBlockState().getBlock() instanceof TransformerBlock
                ? ((TransformerBlock) getBlockState().getBlock()).definition()
                : null;
    }

    /**
     * This form uses one current for both sides.
     */
    public void setElectrical(double pv, double sv, double amps) {
        setElectrical(pv, sv, amps, amps);
    }

    public void setElectrical(double pv, double sv, double primaryCurrent, double secondaryCurrent) {
        this.primaryVoltage = pv;
        this.secondaryVoltage = sv;
        this.primaryAmps = primaryCurrent;
        this.secondaryAmps = secondaryCurrent;
    }

    public double primaryVoltage() { return primaryVoltage; }
    public double secondaryVoltage() { return secondaryVoltage; }
    public double primaryAmps() { return primaryAmps; }
    public double secondaryAmps() { return secondaryAmps; }
    public int energyStored() { return buffer.getEnergyStored(); }

    /**
     * Both voltages must exceed 0.5 before anything moves.
     */
    public void transferFe(ServerLevel level) {
        if (primaryVoltage <= 0.5 || secondaryVoltage <= 0.5) return;
        if (!(getBlockState().getBlock() instanceof TransformerBlock)) return;
        TransformerBlock block = (TransformerBlock) getBlockState().getBlock();
        Direction primary = block.primaryFace(getBlockState());
        Direction secondary = block.secondaryFace(getBlockState());
        int rate = transferRate();

        // Each pass pulls at most min(rate, free space) and pushes at most min(rate, buffered).
        // Rate falls by the amount the buffer actually dropped, so output per call stays within
        // transferRate(). Example: rate 300, and the secondary takes 100 of the 300 pulled, so
        // rate becomes 200 and the next pass pulls up to 200 into 824 free.
        for (int pass = 0; pass < 16 && rate > 0; pass++) {
            int space = buffer.getMaxEnergyStored() - buffer.getEnergyStored();
            if (space > 0) {
                pullFrom(level, worldPosition.relative(primary), primary.getOpposite(), Math.min(rate, space));
            }
            int avail = buffer.getEnergyStored();
            if (avail <= 0) return;
            int before = avail;
            pushTo(level, worldPosition.relative(secondary), secondary.getOpposite(), Math.min(rate, avail));
            int sent = before - buffer.getEnergyStored();
            if (sent <= 0) return;
            rate -= sent;
        }
    }

    /**
     * Gives the floor of max(primary voltage, 1) times primary amps, clamped to 1..100000; for
     * example, 240 V at 2 A gives 480. It gives 0 when primary amps are at most 0.01 or primary
     * voltage is at most 0.5.
     */
    private int transferRate() {
        if (primaryAmps <= 0.01 || primaryVoltage <= 0.5) return 0;
        double va = Math.max(primaryVoltage, 1.0) * primaryAmps;
        return Math.max(1, Math.min(100_000, (int) Math.floor(va)));
    }

    /**
     * Asks the neighbour's face that touches this block, falling back to its side-less capability.
     * A simulated extract sizes the move, the buffer takes what it can, and only that accepted
     * amount is then really extracted.
     */
    private void pullFrom(ServerLevel level, BlockPos pos, Direction side, int budget) {
        int space = buffer.getMaxEnergyStored() - buffer.getEnergyStored();
        if (space <= 0 || budget <= 0) return;
        IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, level.getBlockState(pos), level.getBlockEntity(pos), side);
        if (storage == null) storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, level.getBlockState(pos), level.getBlockEntity(pos), null);
        if (storage == null || !storage.canExtract()) return;
        int simulated = storage.extractEnergy(Math.min(budget, space), true);
        if (simulated <= 0) return;
        int accepted = buffer.receiveEnergy(simulated, false);
        if (accepted > 0) {
            storage.extractEnergy(accepted, false);
            setChanged();
        }
    }

    /**
     * Works like pullFrom in reverse. A simulated receive at the neighbour sizes the move, that
     * amount is taken from the buffer, and what was taken is then really offered.
     */
    private void pushTo(ServerLevel level, BlockPos pos, Direction side, int budget) {
        int avail = buffer.getEnergyStored();
        if (avail <= 0 || budget <= 0) return;
        IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, level.getBlockState(pos), level.getBlockEntity(pos), side);
        if (storage == null) storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, level.getBlockState(pos), level.getBlockEntity(pos), null);
        if (storage == null || !storage.canReceive()) return;
        int accepted = storage.receiveEnergy(Math.min(budget, avail), true);
        if (accepted <= 0) return;
        int extracted = buffer.extractEnergy(accepted, false);
        if (extracted > 0) {
            storage.receiveEnergy(extracted, false);
            setChanged();
        }
    }

    /**
     * A null side gets the raw buffer. The primary face only accepts energy, the secondary face
     * accepts and gives it, and the other four faces expose no storage. If the block is not a
     * TransformerBlock, every side gets the raw buffer.
     */
    @Nullable
    public IEnergyStorage energyStorage(@Nullable Direction dir) {
        if (!(getBlockState().getBlock() instanceof TransformerBlock)) return buffer;
        TransformerBlock block = (TransformerBlock) getBlockState().getBlock();
        Direction primary = block.primaryFace(getBlockState());
        Direction secondary = block.secondaryFace(getBlockState());
        if (dir == null) return buffer;
        if (dir == primary) return new Sided(true, false);
        if (dir == secondary) return new Sided(true, true);
        return null;
    }

    /**
     * Invalidating the capability cache on server-side load makes neighbours fetch this block's
     * storage again.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            level.invalidateCapabilities(worldPosition);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", buffer.getEnergyStored());
    }

    /**
     * A missing Energy tag reads as 0, and the amount is clamped to the buffer capacity.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.primaryVoltage = 0.0;
        this.secondaryVoltage = 0.0;
        this.primaryAmps = 0.0;
        this.secondaryAmps = 0.0;
        buffer.setEnergy(Math.min(tag.getInt("Energy"), PIPE_CAPACITY));
    }

    private static final class Buffer extends EnergyStorage {
        Buffer(int capacity) {
            super(capacity);
        }

        void setEnergy(int value) {
            this.energy = Math.max(0, Math.min(capacity, value));
        }
    }

    /**
     * Shares the outer buffer, so refused operations return 0, and real transfers call setChanged
     * so the buffer level gets saved.
     */
    private final class Sided implements IEnergyStorage {
        private final boolean allowReceive;
        private final boolean allowExtract;

        Sided(boolean allowReceive, boolean allowExtract) {
            this.allowReceive = allowReceive;
            this.allowExtract = allowExtract;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int accepted = allowReceive ? buffer.receiveEnergy(maxReceive, simulate) : 0;
            if (accepted > 0 && !simulate) setChanged();
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            int drained = allowExtract ? buffer.extractEnergy(maxExtract, simulate) : 0;
            if (drained > 0 && !simulate) setChanged();
            return drained;
        }

        @Override
        public int getEnergyStored() {
            return buffer.getEnergyStored();
        }

        @Override
        public int getMaxEnergyStored() {
            return buffer.getMaxEnergyStored();
        }

        @Override
        public boolean canExtract() {
            return allowExtract;
        }

        @Override
        public boolean canReceive() {
            return allowReceive;
        }
    }
}
