// Stand-in for Mekanism's MachineEnergyContainer: a machine's joules, filled but not drained from outside.
package mekanism.common.capabilities.energy;

import org.jetbrains.annotations.Nullable;

public class MachineEnergyContainer extends BasicEnergyContainer {
    private final long energyPerTick;

    public MachineEnergyContainer(long maxEnergy, long energyPerTick, @Nullable Runnable listener) {
        super(() -> maxEnergy, true, false, listener);
        this.energyPerTick = energyPerTick;
    }

    public long getEnergyPerTick() { return energyPerTick; }
}
