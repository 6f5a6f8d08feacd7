/*
 * Defines a directional transformer block whose FACING side is the primary face and whose opposite
 * side is the secondary face, and it creates a TransformerBlockEntity for each placed block. On
 * the server, placement, neighbour updates and replacement by a different block invalidate the
 * electric network at its position. Placement and replacement also invalidate cached capabilities.
 */
package dev.nathan.feelectrics.block;

import dev.nathan.feelectrics.config.TransformerDefinition;
import dev.nathan.feelectrics.network.ElectricNetworkManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

public class TransformerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    private final TransformerDefinition definition;

    public TransformerBlock(BlockBehaviour.Properties properties, TransformerDefinition definition) {
        super(properties);
        this.definition = definition;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public TransformerDefinition definition() { return definition; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is the opposite of where the player looks, so the primary face points back at the
        // player. Looking north gives FACING south, primary south and secondary north.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    public Direction primaryFace(BlockState state) { return state.getValue(FACING); }
    public Direction secondaryFace(BlockState state) { return state.getValue(FACING).getOpposite(); }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!level.isClientSide) {
            ElectricNetworkManager.invalidate(level, pos);
            level.invalidateCapabilities(pos);
            // Each of the six neighbours gets a neighborChanged call so it can react to the new
            // block.
            for (Direction dir : Direction.values()) level.neighborChanged(pos.relative(dir), this, pos);
        }
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide) ElectricNetworkManager.invalidate(level, pos);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A switch to another state of this same block, such as a new FACING, skips the
        // invalidation.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            ElectricNetworkManager.invalidate(level, pos);
            level.invalidateCapabilities(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TransformerBlockEntity(pos, state);
    }
}
