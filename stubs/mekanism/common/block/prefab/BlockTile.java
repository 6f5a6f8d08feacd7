// Stand-in for Mekanism's BlockTile: a block with a Mekanism block entity, ticked on the server.
package mekanism.common.block.prefab;

import java.util.function.Supplier;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.transmitter.TileEntityTransmitter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockTile extends Block implements EntityBlock {
    private final Supplier<? extends BlockEntityType<?>> tileType;

    public BlockTile(Properties properties, Supplier<? extends BlockEntityType<?>> tileType) {
        super(properties);
        this.tileType = tileType;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return tileType.get().create(pos, state); }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide || type != tileType.get()) return null;
        return (tickLevel, pos, tickState, tile) -> {
            if (tile instanceof TileEntityMekanism mekanism) mekanism.onUpdateServer();
            else if (tile instanceof TileEntityTransmitter transmitter) transmitter.onUpdateServer();
        };
    }
}
