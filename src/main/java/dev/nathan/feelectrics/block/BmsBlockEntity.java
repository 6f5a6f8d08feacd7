/*
 * Runs the server-side block entity for the battery management block, moving energy from the input
 * neighbour, through a small internal buffer, to one or more targets. Electrical readings are
 * pushed in through setElectrical, and transferFe is called from outside with a server level.
 * transferFe computes a per-call budget from those readings, then loops: it refills the buffer
 * from the input side and hands the energy out to the emptiest targets first. Other blocks can
 * reach the same buffer through energyStorage, which wraps it per face. Server-side instances
 * register themselves in a shared set while loaded.
 */
package dev.nathan.feelectrics.block;

import dev.nathan.feelectrics.config.BmsDefinition;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.network.ElectricNetworkManager;
import dev.nathan.feelectrics.network.EnergyIO;
import dev.nathan.feelectrics.network.MachineEnergyGate;
import dev.nathan.feelectrics.network.MekanismEnergyBridge;
import dev.nathan.feelectrics.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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

public class BmsBlockEntity extends BlockEntity {

    /**
     * Caps what the buffer can hold, so one transfer pass moves at most this much.
     */
    private static final int PIPE_CAPACITY = 1024;
    /**
     * Concurrent set of server-side instances: added in onLoad, removed in setRemoved.
     */
    private static final Set<BmsBlockEntity> LOADED = ConcurrentHashMap.newKeySet();

    private final Buffer buffer = new Buffer(PIPE_CAPACITY);
    private double inputVoltage;
    private double outputVoltage;
    private double inputAmps;
    private double outputAmps;
    private int supervisedBatteries;
    /**
     * Starts true so a fresh entity is not blocked before its first reading.
     */
    private boolean healthy = true;

    public BmsBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.bms(), pos, state);
    }

    /**
     * Read-only view over the live set, so callers cannot add or remove entries.
     */
    public static Set<BmsBlockEntity> loaded() {
        return Collections.unmodifiableSet(LOADED);
    }

    /**
     * Returns null when the block at this position is not a BmsBlock.
     */
    public BmsDefinition definition() {
        return getBlockState().getBlock() instanceof BmsBlock bms ? bms.definition() : null;
    }

    /**
     * Keeps the amps already stored and zeroes both when the state is unhealthy or either voltage
     * is 0.5 or below; for example, an input of 0.4 V clears both amp readings.
     */
    public void setElectrical(double inputVoltage, double outputVoltage,
                              int supervisedBatteries, boolean healthy) {
        setElectrical(inputVoltage, outputVoltage, inputAmps, outputAmps, supervisedBatteries, healthy);
        if (!healthy || inputVoltage <= 0.5 || outputVoltage <= 0.5) {
            inputAmps = 0;
            outputAmps = 0;
        }
    }

    public void setElectrical(
            double inputVoltage,
            double outputVoltage,
            double inputAmps,
            double outputAmps,
            int supervisedBatteries,
            boolean healthy
    ) {
        this.inputVoltage = inputVoltage;
        this.outputVoltage = outputVoltage;
        // Negative currents are clamped to zero, so transferRate never sees a negative product.
        this.inputAmps = Math.max(0, inputAmps);
        this.outputAmps = Math.max(0, outputAmps);
        this.supervisedBatteries = supervisedBatteries;
        this.healthy = healthy;
    }

    public double inputVoltage() { return inputVoltage; }
    public double outputVoltage() { return outputVoltage; }
    public double inputAmps() { return inputAmps; }
    public double outputAmps() { return outputAmps; }
    public int supervisedBatteries() { return supervisedBatteries; }
    public boolean healthy() { return healthy; }
    public int energyStored() { return buffer.getEnergyStored(); }

    public void transferFe(ServerLevel level) {
        transferFe(level, List.of());
    }

    /**
     * Does nothing unless healthy, both voltages are above 0.5, and the block is still a BmsBlock.
     * Null entries in the list are dropped, and an empty or null list falls back to the output
     * neighbour.
     */
    public void transferFe(ServerLevel level, List<BlockPos> manualTargets) {
        if (!healthy || inputVoltage <= 0.5 || outputVoltage <= 0.5
                || !(getBlockState().getBlock() instanceof BmsBlock bms)) return;
        Direction input = bms.inputFace(getBlockState());
        Direction output = bms.outputFace(getBlockState());
        BlockPos inputPos = worldPosition.relative(input);
        BlockPos outputPos = worldPosition.relative(output);
        ArrayList<BlockPos> targets = new ArrayList<>();
        if (manualTargets != null) {
            for (BlockPos target : manualTargets) {
                if (target != null) targets.add(target.immutable());
            }
        }
        if (targets.isEmpty()) targets.add(outputPos);
        // Emptiest targets are served first.
        targets.sort(Comparator.comparingDouble(pos -> fillRatio(level, pos)));
        int flowBudget = transferRate();

        // Each pass moves at most one buffer's worth. A budget of 3000 with a 1024 buffer needs at
        // least three passes, and 16 passes bound the loop.
        for (int pass = 0; pass < 16 && flowBudget > 0; pass++) {
            int space = buffer.getMaxEnergyStored() - buffer.getEnergyStored();
            if (space > 0) {
                // Tries the shared extraction helper first. Only when it yields nothing is the
                // input neighbour's capability queried directly, through the face that points back
                // at this block.
                int extracted = EnergyIO.extract(level, inputPos, Math.min(flowBudget, space));
                if (extracted > 0) {
                    buffer.receiveEnergy(extracted, false);
                    setChanged();
                } else {
                    pullFrom(level, inputPos, input.getOpposite(), Math.min(flowBudget, space));
                }
            }
            // No point offering energy to targets when the refill brought nothing.
            if (buffer.getEnergyStored() <= 0) break;

            int movedThisPass = 0;
            for (BlockPos target : targets) {
                if (buffer.getEnergyStored() <= 0 || flowBudget <= 0) break;
                // A configured battery charges only while its gate is open, as with the cable push.
                if (ElectricsRegistry.isKnownBattery(level.getBlockState(target).getBlock().builtInRegistryHolder().key().location())
                        && !MachineEnergyGate.isAllowed(level, target)) continue;
                // The budget counts energy delivered, not energy pulled, so energy left in the
                // buffer does not use it up.
                int want = Math.min(flowBudget, buffer.getEnergyStored());
                int accepted = pushIntoBattery(level, target, want);
                // When the battery path takes nothing, only the output neighbour gets the plain
                // capability fallback. pushTo drains the buffer itself, so the amount moved is
                // measured as the drop in stored energy.
                if (accepted <= 0 && target.equals(outputPos)) {
                    int before = buffer.getEnergyStored();
                    pushTo(level, outputPos, output.getOpposite(), want);
                    accepted = before - buffer.getEnergyStored();
                } else if (accepted > 0) {
                    // pushIntoBattery leaves the buffer untouched, so the accepted amount is
                    // removed here.
                    buffer.extractEnergy(accepted, false);
                    setChanged();
                }
                if (accepted > 0) {
                    movedThisPass += accepted;
                    flowBudget -= accepted;
                }
            }
            // Stops once a whole pass delivers nothing, so blocked targets do not burn all 16
            // passes.
            if (movedThisPass <= 0) break;
        }
    }

    private static double fillRatio(ServerLevel level, BlockPos pos) {
        return EnergyIO.fillRatio(level, pos);
    }

    private static int pushIntoBattery(ServerLevel level, BlockPos pos, int amount) {
        if (amount <= 0) return 0;
        // A negative result from the bridge means it did not handle the position, so the generic
        // receive is used; zero counts as handled and ends there.
        int accepted = MekanismEnergyBridge.receiveFe(level, pos, amount, false);
        return accepted >= 0 ? accepted : EnergyIO.receive(level, pos, amount);
    }

    /**
     * Budget is volts times the smaller of the two currents, floored and capped at 100000. For
     * example, 48 V with 10 A in and 20 A out gives 480 per call. Currents at or below 0.01 give
     * zero, and the voltage is raised to at least 1.
     */
    private int transferRate() {
        double amps = Math.min(inputAmps, outputAmps);
        if (amps <= 0.01) return 0;
        double volts = Math.max(inputVoltage, 1.0);
        return Math.min(100_000, (int) Math.floor(volts * amps));
    }

    /**
     * Two-phase: it simulates the extraction, puts the result into the buffer, and then extracts
     * for real only what the buffer took, so no energy is lost when the buffer fills.
     */
    private void pullFrom(ServerLevel level, BlockPos source, Direction side, int requested) {
        int room = buffer.getMaxEnergyStored() - buffer.getEnergyStored();
        if (room <= 0 || requested <= 0) return;
        var storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, source, level.getBlockState(source),
                level.getBlockEntity(source), side);
        // Falls back to the unsided capability for blocks that expose nothing on that face.
        if (storage == null) {
            storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, source, level.getBlockState(source),
                    level.getBlockEntity(source), null);
        }
        if (storage == null || !storage.canExtract()) return;
        int got = storage.extractEnergy(Math.min(requested, room), true);
        if (got <= 0) return;
        int real = buffer.receiveEnergy(got, false);
        if (real > 0) {
            storage.extractEnergy(real, false);
            setChanged();
        }
    }

    /**
     * Mirror of pullFrom: it simulates the receive, drains the buffer, then commits only the
     * amount really drained.
     */
    private void pushTo(ServerLevel level, BlockPos target, Direction side, int requested) {
        if (buffer.getEnergyStored() <= 0 || requested <= 0) return;
        var storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, target, level.getBlockState(target),
                level.getBlockEntity(target), side);
        if (storage == null) {
            storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, target, level.getBlockState(target),
                    level.getBlockEntity(target), null);
        }
        if (storage == null || !storage.canReceive()) return;
        int accepted = storage.receiveEnergy(Math.min(requested, buffer.getEnergyStored()), true);
        if (accepted <= 0) return;
        int real = buffer.extractEnergy(accepted, false);
        if (real > 0) {
            storage.receiveEnergy(real, false);
            setChanged();
        }
    }

    /**
     * A null side, or a block that is no longer a BmsBlock, gets the raw buffer. The input face
     * only receives, the output face both receives and extracts, and the four other faces expose
     * nothing.
     */
    public @Nullable IEnergyStorage energyStorage(@Nullable Direction side) {
        if (!(getBlockState().getBlock() instanceof BmsBlock bms)) return buffer;
        Direction input = bms.inputFace(getBlockState());
        Direction output = bms.outputFace(getBlockState());
        if (side == null) return buffer;
        if (side == input) return new Sided(true, false);
        if (side == output) return new Sided(true, true);
        return null;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // Registers, then invalidates the network and capabilities so neighbours pick this
            // entity up.
            LOADED.add(this);
            ElectricNetworkManager.invalidate(level, worldPosition);
            level.invalidateCapabilities(worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) {
            ElectricNetworkManager.invalidate(level, worldPosition);
        }
        LOADED.remove(this);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", buffer.getEnergyStored());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Readings are not saved, so after loading transferFe stays idle until setElectrical is
        // called again.
        inputVoltage = 0;
        outputVoltage = 0;
        inputAmps = 0;
        outputAmps = 0;
        supervisedBatteries = 0;
        healthy = true;
        // Clamped to capacity in case the saved value is larger than the buffer.
        buffer.setEnergy(Math.min(tag.getInt("Energy"), PIPE_CAPACITY));
    }

    /**
     * Per-face view over the shared buffer. It marks the entity changed only after a real,
     * non-simulated transfer that moved a positive amount.
     */
    private final class Sided implements IEnergyStorage {
        private final boolean receive;
        private final boolean extract;

        private Sided(boolean receive, boolean extract) {
            this.receive = receive;
            this.extract = extract;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int accepted = receive ? buffer.receiveEnergy(maxReceive, simulate) : 0;
            if (accepted > 0 && !simulate) setChanged();
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            int extracted = extract ? buffer.extractEnergy(maxExtract, simulate) : 0;
            if (extracted > 0 && !simulate) setChanged();
            return extracted;
        }

        @Override
        public int getEnergyStored() { return buffer.getEnergyStored(); }

        @Override
        public int getMaxEnergyStored() { return buffer.getMaxEnergyStored(); }

        @Override
        public boolean canExtract() { return extract; }

        @Override
        public boolean canReceive() { return receive; }
    }

    private static final class Buffer extends EnergyStorage {
        Buffer(int capacity) {
            super(capacity);
        }

        void setEnergy(int value) {
            // Writes the stored energy directly, clamped into the range from 0 to capacity.
            this.energy = Math.max(0, Math.min(capacity, value));
        }
    }
}
