// Stand-in for Mekanism's IEnergyContainer: a store of joules.
package mekanism.api.energy;

import mekanism.api.Action;
import mekanism.api.AutomationType;

public interface IEnergyContainer {
    long getEnergy();

    /** Sets the stored joules, kept between 0 and the maximum. */
    void setEnergy(long energy);

    long getMaxEnergy();

    default long getNeeded() { return Math.max(0L, getMaxEnergy() - getEnergy()); }

    /** Returns the joules that did not fit. */
    long insert(long amount, Action action, AutomationType automationType);

    /** Returns the joules taken. */
    long extract(long amount, Action action, AutomationType automationType);
}
