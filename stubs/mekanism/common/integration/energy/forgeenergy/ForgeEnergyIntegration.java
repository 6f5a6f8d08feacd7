// Stand-in for Mekanism's ForgeEnergyIntegration: a Mekanism energy handler seen from one side as FE.
package mekanism.common.integration.energy.forgeenergy;

import mekanism.api.Action;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.energy.IMekanismStrictEnergyHandler;
import mekanism.common.util.UnitDisplayUtils.EnergyUnit;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.jetbrains.annotations.Nullable;

/** Amounts are converted through EnergyUnit.FORGE_ENERGY, rounded down. */
public class ForgeEnergyIntegration implements IEnergyStorage {
    private static final EnergyUnit FE = EnergyUnit.FORGE_ENERGY;

    private final IMekanismStrictEnergyHandler handler;
    @Nullable private final Direction side;
    private final boolean canReceive;
    private final boolean canExtract;

    public ForgeEnergyIntegration(IMekanismStrictEnergyHandler handler, @Nullable Direction side, boolean canReceive, boolean canExtract) {
        this.handler = handler;
        this.side = side;
        this.canReceive = canReceive;
        this.canExtract = canExtract;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        if (!canReceive || toReceive <= 0) return 0;
        long offered = FE.convertFrom(toReceive);
        int fe = FE.convertToAsInt(offered - handler.insertEnergy(offered, side, Action.SIMULATE));
        if (fe > 0 && !simulate) handler.insertEnergy(FE.convertFrom(fe), side, Action.EXECUTE);
        return fe;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        if (!canExtract || toExtract <= 0) return 0;
        int fe = FE.convertToAsInt(handler.extractEnergy(FE.convertFrom(toExtract), side, Action.SIMULATE));
        if (fe > 0 && !simulate) handler.extractEnergy(FE.convertFrom(fe), side, Action.EXECUTE);
        return fe;
    }

    @Override
    public int getEnergyStored() {
        long joules = 0L;
        for (IEnergyContainer container : handler.getEnergyContainers(side)) joules += container.getEnergy();
        return FE.convertToAsInt(joules);
    }

    @Override
    public int getMaxEnergyStored() {
        long joules = 0L;
        for (IEnergyContainer container : handler.getEnergyContainers(side)) joules += container.getMaxEnergy();
        return FE.convertToAsInt(joules);
    }

    @Override public boolean canReceive() { return canReceive; }
    @Override public boolean canExtract() { return canExtract; }
}
