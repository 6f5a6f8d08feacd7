package dev.nathan.feelectrics.block;

import dev.nathan.feelectrics.config.BmsDefinition;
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

/**
 * The Battery Management System block.
 *
 * <p>Power enters through the {@link #FACING} face and leaves through the
 * opposite face.</p>
 *
 * <p>The block itself only handles placement-time orientation and
 * neighbour-change invalidation. All transfer logic is server-side, on the
 * {@link BmsBlockEntity}.</p>
 */
public class BmsBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    private final BmsDefinition definition;

    public BmsBlock(BlockBehaviour.Properties properties, BmsDefinition definition) {
        super(properties);
        this.definition = definition;
        // A block state created without placement context defaults to input on the north and
        // output on the south.
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH));
    }

    public BmsDefinition definition() {
        return definition;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING points back at the placer, so power enters from the placer's side and leaves away
        // from them. For example, looking north gives FACING south, with input from the south and
        // output to the north. Up and down are allowed here.
        Direction facing = context.getNearestLookingDirection().getOpposite();
        return this.defaultBlockState().setValue(FACING, facing);
    }

    /** @return the face power enters from (battery side). */
    public Direction inputFace(BlockState state) {
        return state.getValue(FACING);
    }

    /** @return the face power leaves toward (load side). */
    public Direction outputFace(BlockState state) {
        return state.getValue(FACING).getOpposite();
    }

    /**
     * On placement, invalidates the electric network and capabilities at this
     * position and notifies every neighbour.
     */
    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        if (!level.isClientSide) {
            ElectricNetworkManager.invalidate(level, pos);
            level.invalidateCapabilities(pos);
            // Invalidating this position alone would leave the adjacent networks holding stale
            // links, so every neighbour is told as well.
            for (Direction d : Direction.values()) {
                // Notify neighbours so their networks refresh.
                level.neighborChanged(pos.relative(d), this, pos);
            }
        }
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos,
                                Block block, BlockPos fromPos, boolean isMoving) {
        if (!level.isClientSide) {
            ElectricNetworkManager.invalidate(level, pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only a change to a different block invalidates here. A state change that keeps this
        // block, such as a new FACING, skips it.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            ElectricNetworkManager.invalidate(level, pos);
            level.invalidateCapabilities(pos);
        }
        // Runs on both sides and in every case, so the base removal behaviour is never skipped.
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BmsBlockEntity(pos, state);
    }
}
