// Stand-in for Mekanism's TileEntityElectricMachine: a machine using its energy per tick while it has some.
package mekanism.common.tile.prefab;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.tile.base.TileEntityMekanism;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityElectricMachine extends TileEntityMekanism {
    private final MachineEnergyContainer energyContainer;

    public TileEntityElectricMachine(BlockEntityType<?> type, BlockPos pos, BlockState state, long maxEnergy, long energyPerTick) {
        super(type, pos, state);
        energyContainer = addEnergyContainer(new MachineEnergyContainer(maxEnergy, energyPerTick, this::setChanged));
    }

    public MachineEnergyContainer getEnergyContainer() { return energyContainer; }

    @Override
    public void onUpdateServer() {
        // This drains energyPerTick every tick, whether or not there is work; Mekanism machines
        // use energy only while processing a recipe.
        energyContainer.extract(energyContainer.getEnergyPerTick(), Action.EXECUTE, AutomationType.INTERNAL);
    }
}
