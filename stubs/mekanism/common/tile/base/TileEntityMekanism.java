// Stand-in for Mekanism's TileEntityMekanism: a Mekanism block entity holding energy containers.
package mekanism.common.tile.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.energy.IMekanismStrictEnergyHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/** Other blocks fill and drain the containers as EXTERNAL; the block ticks it through onUpdateServer. */
public abstract class TileEntityMekanism extends BlockEntity implements IMekanismStrictEnergyHandler {
    private final List<IEnergyContainer> energyContainers = new ArrayList<>();

    protected TileEntityMekanism(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Subclasses add their containers from field initialisers. */
    protected <C extends IEnergyContainer> C addEnergyContainer(C container) {
        energyContainers.add(container);
        return container;
    }

    /** Called once per game tick on the server. */
    public void onUpdateServer() {}

    @Override
    public List<IEnergyContainer> getEnergyContainers(@Nullable Direction side) {
        // The side is ignored here, so every face exposes every container; Mekanism's own block
        // entity chooses containers by its side configuration.
        return Collections.unmodifiableList(energyContainers);
    }

    @Override
    public long insertEnergy(long amount, @Nullable Direction side, Action action) {
        for (int i = 0; i < energyContainers.size() && amount > 0L; i++) {
            amount = insertEnergy(i, amount, side, action);
        }
        return amount;
    }

    @Override
    public long insertEnergy(int container, long amount, @Nullable Direction side, Action action) {
        if (container < 0 || container >= energyContainers.size()) return amount;
        return energyContainers.get(container).insert(amount, action, AutomationType.EXTERNAL);
    }

    @Override
    public long extractEnergy(long amount, @Nullable Direction side, Action action) {
        long taken = 0L;
        for (IEnergyContainer container : energyContainers) {
            if (taken >= amount) break;
            taken += container.extract(amount - taken, action, AutomationType.EXTERNAL);
        }
        return taken;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Numbered long keys replace Mekanism's own saved container list, so these tags do not
        // match what real Mekanism writes.
        for (int i = 0; i < energyContainers.size(); i++) tag.putLong("energy" + i, energyContainers.get(i).getEnergy());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        for (int i = 0; i < energyContainers.size(); i++) energyContainers.get(i).setEnergy(tag.getLong("energy" + i));
    }
}
