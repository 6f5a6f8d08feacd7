// Stand-in for Mekanism's IMekanismStrictEnergyHandler: takes and gives joules through its energy containers.
package mekanism.api.energy;

import java.util.List;
import mekanism.api.Action;
import net.minecraft.core.Direction;
import org.jetbrains.annotations.Nullable;

/** A side of null means no particular side. */
public interface IMekanismStrictEnergyHandler {
    List<IEnergyContainer> getEnergyContainers(@Nullable Direction side);

    /** Offers the joules to the containers in order; returns what none took. */
    long insertEnergy(long amount, @Nullable Direction side, Action action);

    /** Offers the joules to one container; returns what it did not take. */
    long insertEnergy(int container, long amount, @Nullable Direction side, Action action);

    /** Returns the joules taken from the containers. */
    long extractEnergy(long amount, @Nullable Direction side, Action action);
}
