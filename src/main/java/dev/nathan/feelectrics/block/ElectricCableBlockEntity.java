/*
 * Stores FE for one cable block and records the voltage, amperage and transfer flag set through
 * setElectrical. The capacity follows the cable's voltage and its definition's current limit.
 * Every capacity change goes through setCapacity, which trims stored energy to fit. Server-side
 * instances join a shared static set on load, and server-side load and removal invalidate the
 * electric network at the cable's position.
 */
package dev.nathan.feelectrics.block;

import dev.nathan.feelectrics.config.CableDefinition;
import dev.nathan.feelectrics.network.ElectricNetworkManager;
import dev.nathan.feelectrics.registry.ModBlockEntities;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class ElectricCableBlockEntity extends BlockEntity {
    private static final Set<ElectricCableBlockEntity> LOADED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private double voltage;
    private double amperage;
    private boolean transferAllowed;
    private final CableEnergyStorage energy = new CableEnergyStorage(this);

    public ElectricCableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.cable(), pos, state);
    }

    public static Set<ElectricCableBlockEntity> loaded() {
        return Collections.unmodifiableSet(LOADED);
    }

    /**
     * The capacity step runs on both sides, so a client-side cable also gets a capacity based on
     * its current voltage.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            LOADED.add(this);
            ElectricNetworkManager.invalidate(level, worldPosition);
        }
        energy.setCapacity(defaultCapacity());
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) ElectricNetworkManager.invalidate(level, worldPosition);
        LOADED.remove(this);
        super.setRemoved();
    }

    public CableDefinition definition() {
        return getBlockState().getBlock() instanceof ElectricCableBlock block ? block.definition() : null;
    }

    public double voltage() { return voltage; }
    public double amperage() { return amperage; }
    public boolean transferAllowed() { return transferAllowed; }

    /**
     * This form allows transfer only when voltage is above 0.5.
     */
    public void setElectrical(double voltage, double amperage) {
        setElectrical(voltage, amperage, voltage > 0.5);
    }

    /**
     * Capacity is recomputed on every call, so a lower voltage or another definition can trim the
     * stored energy.
     */
    public void setElectrical(double voltage, double amperage, boolean transferAllowed) {
        boolean changed = Math.abs(this.voltage - voltage) >= 0.001
                || Math.abs(this.amperage - amperage) >= 0.001
                || this.transferAllowed != transferAllowed;

        this.voltage = voltage;
        this.amperage = amperage;
        this.transferAllowed = transferAllowed;
        energy.setCapacity(defaultCapacity());
        if (!changed) return;
    }

    public boolean isLive() { return voltage > 0.5; }
    public int energyStored() { return energy.getEnergyStored(); }
    public int energyCapacity() { return energy.getMaxEnergyStored(); }

    public void setEnergyStored(int amount) {
        energy.setEnergy(amount);
        setChanged();
    }

    /**
     * Both go through the storage's own checks. Receiving is always allowed, extracting only while
     * canExtract holds, and each call is limited to the current capacity.
     */
    public int insertEnergy(int amount, boolean simulate) {
        return energy.receiveEnergy(amount, simulate);
    }

    public int extractEnergy(int amount, boolean simulate) {
        return energy.extractEnergy(amount, simulate);
    }

    /**
     * The side is ignored, so every face and the null side share one storage.
     */
    public IEnergyStorage energyStorage(@Nullable Direction side) {
        return energy;
    }

    /**
     * Computes ceil(max(voltage, 120) * amps) with a floor of 256, where amps is the definition's
     * maxAmps, or 32 when there is no definition. Examples: no definition at 0 V gives
     * 120*32=3840; 240 V and 10 A gives 2400; 0 V and 1 A gives 120, raised to 256.
     */
    private int defaultCapacity() {
        CableDefinition definition = definition();
        double amps = definition == null ? 32.0 : definition.maxAmps();
        return Math.max(256, (int) Math.ceil(Math.max(voltage, 120.0) * amps));
    }

    /**
     * Amperage and the transfer flag are not saved, so after a reload they read as 0 and false
     * until setElectrical runs. A saved voltage above 0.5 still lets canExtract pass through
     * isLive.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy.getEnergyStored());
        tag.putDouble("Voltage", voltage);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Voltage, then capacity, is set before energy so that the saved amount is clamped against
        // the real capacity rather than the constructor's 1000.
        voltage = tag.getDouble("Voltage");
        energy.setCapacity(defaultCapacity());
        energy.setEnergy(tag.getInt("Energy"));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return super.getUpdateTag(registries);
    }

    /**
     * Capacity starts at 1000 until setCapacity runs and is never below 1; the per-call receive and
     * extract limits follow it. Receiving is always allowed. Extracting is refused by the base
     * class unless the cable allows transfer or is live.
     */
    static final class CableEnergyStorage extends EnergyStorage {
        private final ElectricCableBlockEntity cable;

        CableEnergyStorage(ElectricCableBlockEntity cable) {
            super(1_000);
            this.cable = cable;
        }

        void setCapacity(int newCapacity) {
            this.capacity = Math.max(1, newCapacity);
            this.maxReceive = capacity;
            this.maxExtract = capacity;
            if (energy > capacity) energy = capacity;
        }

        void setEnergy(int amount) {
            this.energy = Math.max(0, Math.min(capacity, amount));
        }

        @Override
        public boolean canExtract() {
            return cable.transferAllowed() || cable.isLive();
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }
}
