// Stand-in for Mekanism's BasicEnergyContainer: joules up to a capacity.
package mekanism.common.capabilities.energy;

import java.util.function.LongSupplier;
import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;
import org.jetbrains.annotations.Nullable;

/** Outside (EXTERNAL) inserts and extracts may each be refused; a listener hears of each change. */
public class BasicEnergyContainer implements IEnergyContainer {
    private final LongSupplier maxEnergy;
    private final boolean externalInsert;
    private final boolean externalExtract;
    @Nullable private final Runnable listener;
    private long stored;

    /**
     * The two flags stand in for Mekanism's per-automation-type predicates, so here only EXTERNAL
     * requests can be refused, while INTERNAL and MANUAL always get through; Mekanism's predicates
     * can refuse any automation type.
     */
    public BasicEnergyContainer(LongSupplier maxEnergy, boolean externalInsert, boolean externalExtract, @Nullable Runnable listener) {
        this.maxEnergy = maxEnergy;
        this.externalInsert = externalInsert;
        this.externalExtract = externalExtract;
        this.listener = listener;
    }

    @Override public long getEnergy() { return stored; }

    @Override public long getMaxEnergy() { return maxEnergy.getAsLong(); }

    @Override
    public void setEnergy(long energy) {
        long clamped = Math.max(0L, Math.min(energy, getMaxEnergy()));
        if (clamped != stored) {
            stored = clamped;
            onContentsChanged();
        }
    }

    @Override
    public long insert(long amount, Action action, AutomationType automationType) {
        if (amount <= 0L || (automationType == AutomationType.EXTERNAL && !externalInsert)) return amount;
        long accepted = Math.min(amount, getNeeded());
        if (accepted > 0L && action.execute()) {
            stored += accepted;
            onContentsChanged();
        }
        return amount - accepted;
    }

    @Override
    public long extract(long amount, Action action, AutomationType automationType) {
        if (amount <= 0L || (automationType == AutomationType.EXTERNAL && !externalExtract)) return 0L;
        long taken = Math.min(amount, stored);
        if (taken > 0L && action.execute()) {
            stored -= taken;
            onContentsChanged();
        }
        return taken;
    }

    protected void onContentsChanged() {
        if (listener != null) listener.run();
    }
}
