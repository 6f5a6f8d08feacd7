/*
 * Keeps a 2048 FE buffer for a combiner block and moves energy through it. transferFe pulls from
 * the neighbours on every face except the output face and pushes the buffer into the block on the
 * output face. The amount moved per call comes from the voltage and amperage last passed to
 * setElectrical. Every instance joins a shared static set on load and leaves it on removal, and
 * server-side load and removal invalidate the electric network at its position.
 */
package dev.nathan.feelectrics.block;

import dev.nathan.feelectrics.config.CombinerDefinition;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.network.ElectricNetworkManager;
import dev.nathan.feelectrics.network.EnergyIO;
import dev.nathan.feelectrics.registry.ModBlockEntities;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class CombinerBlockEntity extends BlockEntity {

    /**
     * Shared by all instances on both logical sides. The concurrent backing map lets the set be
     * read while entries come and go, and loaded() hands out a read-only live view of it.
     */
    private static final Set<CombinerBlockEntity> LOADED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private double outputVoltage;
    private double outputAmps;
    private int sources;

    private static final int PIPE_CAPACITY = 2048;
    /**
     * The single-argument EnergyStorage constructor also sets the per-call receive and extract
     * limits to 2048.
     */
    private final Buffer buffer = new Buffer(PIPE_CAPACITY);

    public CombinerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.combiner(), pos, state);
    }

    public static Set<CombinerBlockEntity> loaded() {
        return Collections.unmodifiableSet(LOADED);
    }

    public CombinerDefinition definition() {
        return getBlockState().getBlock() instanceof CombinerBlock
                ? ((CombinerBlock) getBlockState().getBlock()).definition()
                : null;
    }

    /**
     * Voltage and amperage are stored as given, but a negative source count is stored as 0.
     */
    public void setElectrical(double voltage, double amperage, int sourceCount) {
        this.outputVoltage = voltage;
        this.outputAmps = amperage;
        this.sources = Math.max(0, sourceCount);
    }

    public double outputVoltage() { return outputVoltage; }
    public double outputAmps() { return outputAmps; }
    public int sources() { return sources; }
    public int energyStored() { return buffer.getEnergyStored(); }

    /**
     * Runs up to 16 pull-then-push passes, and rate drops by what each push delivers, so the total
     * sent out per call never exceeds transferRate(). The loop ends early when the buffer is empty
     * after pulling or the output takes nothing. Example: rate 300 and an empty buffer; the
     * neighbours give 300 and the output takes 100, so rate becomes 200 and the next pass pulls up
     * to 200.
     */
    public void transferFe(ServerLevel level) {
        if (outputVoltage <= 0.5) return;
        if (!(getBlockState().getBlock() instanceof CombinerBlock)) return;

        Direction outFacing = ((CombinerBlock) getBlockState().getBlock()).outputFace(getBlockState());
        int rate = transferRate();

        for (int pass = 0; pass < 16 && rate > 0; pass++) {
            int space = buffer.getMaxEnergyStored() - buffer.getEnergyStored();
            if (space > 0) {
                // One budget of min(rate, free space) is shared by all pull faces in Direction
                // order, and faces after it is spent are skipped.
                int budget = Math.min(rate, space);
                for (Direction d : Direction.values()) {
                    if (d == outFacing || budget <= 0) continue;
                    BlockPos other = worldPosition.relative(d);
                    Block otherBlock = level.getBlockState(other).getBlock();
                    // Neighbours whose registry id ElectricsRegistry lists as a known machine are
                    // not drained here.
                    if (ElectricsRegistry.isKnownMachine(otherBlock.builtInRegistryHolder().key().location())) {
                        continue;
                    }
                    int got = EnergyIO.extract(level, other, budget);
                    if (got > 0) {
                        buffer.receiveEnergy(got, false);
                        budget -= got;
                        setChanged();
                    }
                }
            }

            int avail = buffer.getEnergyStored();
            if (avail <= 0) return;
            int sent = EnergyIO.receive(level, worldPosition.relative(outFacing), Math.min(rate, avail));
            if (sent <= 0) return;
            buffer.extractEnergy(sent, false);
            rate -= sent;
            setChanged();
        }
    }

    /**
     * Gives the floor of max(voltage, 1) times amps, clamped to 1..100000. It gives 0 when amps
     * are at most 0.01 or voltage is at most 0.5. Examples: 120 V at 2.5 A gives 300; 0.8 V at 0.5
     * A floors to 0 and is raised to 1; 480 V at 300 A gives 144000 and is capped at 100000.
     */
    private int transferRate() {
        if (outputAmps <= 0.01 || outputVoltage <= 0.5) return 0;
        double va = Math.max(outputVoltage, 1.0) * outputAmps;
        return Math.max(1, Math.min(100_000, (int) Math.floor(va)));
    }

    /**
     * A null side gets the raw buffer, the output face gets a view that receives and gives energy,
     * and every other face gets a receive-only view. If the block is no longer a CombinerBlock,
     * every side gets the raw buffer.
     */
    @Nullable
    public IEnergyStorage energyStorage(@Nullable Direction dir) {
        if (!(getBlockState().getBlock() instanceof CombinerBlock)) return buffer;
        Direction outFacing = ((CombinerBlock) getBlockState().getBlock()).outputFace(getBlockState());
        if (dir == null) return buffer;
        if (dir == outFacing) return new Sided(true, true);
        return new Sided(true, false);
    }

    /**
     * Only the server invalidates the network and the capability cache, so neighbours look up this
     * block's storage again.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            LOADED.add(this);
            ElectricNetworkManager.invalidate(level, worldPosition);
            level.invalidateCapabilities(worldPosition);
        } else {
            LOADED.add(this);
        }
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) ElectricNetworkManager.invalidate(level, worldPosition);
        LOADED.remove(this);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", buffer.getEnergyStored());
    }

    /**
     * Only energy is saved, so the electrical values are zeroed here and transferFe stays idle
     * until setElectrical runs again. A missing Energy tag reads as 0.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.outputVoltage = 0.0;
        this.outputAmps = 0.0;
        this.sources = 0;
        buffer.setEnergy(Math.min(tag.getInt("Energy"), PIPE_CAPACITY));
    }

    // Adds a direct setter for the stored energy, clamped to the capacity.
    private static final class Buffer extends EnergyStorage {
        Buffer(int capacity) {
            super(capacity);
        }

        void setEnergy(int energy) {
            this.energy = Math.max(0, Math.min(capacity, energy));
        }
    }

    /**
     * Wraps the shared buffer so refused operations return 0 without touching it. Real,
     * non-simulated transfers call setChanged so the new amount gets saved.
     */
    private final class Sided implements IEnergyStorage {
        private final boolean allowInsert;
        private final boolean allowExtract;

        Sided(boolean allowInsert, boolean allowExtract) {
            this.allowInsert = allowInsert;
            this.allowExtract = allowExtract;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int accepted = allowInsert ? buffer.receiveEnergy(maxReceive, simulate) : 0;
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
        public int getEnergyStored() { return buffer.getEnergyStored(); }

        @Override
        public int getMaxEnergyStored() { return buffer.getMaxEnergyStored(); }

        @Override
        public boolean canExtract() { return allowExtract; }

        @Override
        public boolean canReceive() { return allowInsert; }
    }
}
