// Stand-in for Mekanism's EnergyCubeEnergyContainer: an energy cube's joules, filled and drained from outside.
package mekanism.common.capabilities.energy;

import org.jetbrains.annotations.Nullable;

public class EnergyCubeEnergyContainer extends BasicEnergyContainer {
    public EnergyCubeEnergyContainer(long maxEnergy, @Nullable Runnable listener) {
        super(() -> maxEnergy, true, true, listener);
    }
}
