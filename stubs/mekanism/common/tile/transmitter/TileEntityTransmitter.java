// Stand-in for Mekanism's TileEntityTransmitter: the block entity of a transmitter block.
package mekanism.common.tile.transmitter;

import mekanism.common.content.network.transmitter.Transmitter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TileEntityTransmitter extends BlockEntity {
    protected TileEntityTransmitter(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract Transmitter getTransmitter();

    /** Called once per game tick on the server. */
    public void onUpdateServer() {}
}
