/*
 * Defines the combiner block, which has one facing direction that serves as its output face and a
 * block entity created for each placement. Placement always chooses a horizontal facing, even
 * though the property allows all six directions. On the server, placement, neighbour updates and
 * removal each invalidate the electric network at this position, and placement and removal also
 * invalidate capabilities. Placement additionally notifies all six neighbours so their own
 * networks refresh.
 */
package dev.nathan.feelectrics.block;

import dev.nathan.feelectrics.config.CombinerDefinition;
import dev.nathan.feelectrics.network.ElectricNetworkManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.storage.loot.LootParams;

import org.jetbrains.annotations.Nullable;

public class CombinerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    private final CombinerDefinition definition;

    public CombinerBlock(BlockBehaviour.Properties properties, CombinerDefinition definition) {
        super(properties);
        this.definition = definition;
        // Defaults to north until placement picks a facing.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public CombinerDefinition definition() { return definition; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction lookingDirection = context.getNearestLookingDirection();
        // Looking straight up or down falls back to the horizontal direction, and a horizontal
        // look direction is already horizontal, so either way the facing is reversed toward the
        // player. For example, placing while looking east faces the block west.
        Direction facing = lookingDirection.getAxis().isVertical()
                ? context.getHorizontalDirection().getOpposite()
                : lookingDirection.getOpposite();
        return this.defaultBlockState().setValue(FACING, facing);
    }

    public Direction outputFace(BlockState state) {
        return state.getValue(FACING);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        // The loot result is copied into a new list before the fallback is added.
        List<ItemStack> drops = new ArrayList<>(super.getDrops(state, builder));
        // Always drop the block itself, even without a loot table.
        if (drops.isEmpty()) {
            drops.add(new ItemStack(this));
        }
        return drops;
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        if (!level.isClientSide) {
            ElectricNetworkManager.invalidate(level, pos);
            level.invalidateCapabilities(pos);
            // Sends an update to each of the six neighbours, which makes adjacent blocks run their
            // own neighbour-change handling.
            for (Direction direction : Direction.values()) {
                level.neighborChanged(pos.relative(direction), this, pos);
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
        // Runs only when the block itself is replaced, not when only its state changes.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            ElectricNetworkManager.invalidate(level, pos);
            level.invalidateCapabilities(pos);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CombinerBlockEntity(pos, state);
    }
}
