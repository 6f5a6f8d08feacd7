// Stand-in for Mekanism Generators' TileEntitySolarGenerator: makes a fixed number of joules each tick.
package mekanism.generators.common.tile;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.common.capabilities.energy.BasicEnergyContainer;
import mekanism.common.tile.base.TileEntityMekanism;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The stand-in world has no night or weather. Other blocks may drain it but not fill it. */
public class TileEntitySolarGenerator extends TileEntityMekanism {
    public static final long MAX_ENERGY = 96_000L;
    public static final long PRODUCTION_RATE = 50L;

    private final BasicEnergyContainer energyContainer;

    public TileEntitySolarGenerator(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        energyContainer = addEnergyContainer(new BasicEnergyContainer(() -> MAX_ENERGY, false, true, this::setChanged));
    }

    /** Joules made per tick. */
    public long getProductionRate() { return PRODUCTION_RATE; }

    @Override
    public void onUpdateServer() {
        energyContainer.insert(getProductionRate(), Action.EXECUTE, AutomationType.INTERNAL);
    }
}
