// Stand-in for Mekanism's TileEntityEnergyCube: stores energy for other blocks to fill and drain.
package mekanism.common.tile;

import mekanism.common.capabilities.energy.EnergyCubeEnergyContainer;
import mekanism.common.tile.base.TileEntityMekanism;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityEnergyCube extends TileEntityMekanism {
    private final EnergyCubeEnergyContainer energyContainer;

    public TileEntityEnergyCube(BlockEntityType<?> type, BlockPos pos, BlockState state, long maxEnergy) {
        super(type, pos, state);
        // Unlike Mekanism's energy cube, this stub has no item slots or side configuration.
        energyContainer = addEnergyContainer(new EnergyCubeEnergyContainer(maxEnergy, this::setChanged));
    }

    public EnergyCubeEnergyContainer getEnergyContainer() { return energyContainer; }
}
