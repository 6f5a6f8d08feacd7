/*
 * Defines a bank-output block that holds its own definition and a FACING property covering all six
 * directions. At placement, FACING is taken from where the player looks, and the bank face is
 * always opposite the output face. On the server, placing the block, a neighbour change, or
 * removal by a different block invalidates the electrical network and the cached capabilities at
 * this position. Each placed block gets a BankOutputBlockEntity.
 */
package dev.nathan.feelectrics.block;

import dev.nathan.feelectrics.config.BankOutputDefinition;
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
 * Data-driven bank-output block.
 *
 * <p><b>Facing = output side.</b> The bank lies on the opposite face.
 */
public class BankOutputBlock extends Block implements EntityBlock {

    /**
     * This is the full six-direction property, so the output can face up or down as well as
     * sideways.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * Each registered block instance carries one definition, and the block entity reads it back
     * through definition().
     */
    private final BankOutputDefinition definition;

    public BankOutputBlock(BlockBehaviour.Properties properties, BankOutputDefinition definition) {
        super(properties);
        this.definition = definition;
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH));
    }

    public BankOutputDefinition definition() { return definition; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // When the player looks up or down, use the horizontal facing instead.
        Direction lookingDirection = context.getNearestLookingDirection();
        Direction front;
        // When the player looks straight up or down, the horizontal direction is used instead. For
        // example, a player looking north gives FACING south: the output points back at the player
        // and the bank sits on the north side.
        if (lookingDirection.getAxis().isVertical()) {
            front = context.getHorizontalDirection().getOpposite();
        } else {
            front = lookingDirection.getOpposite();
        }
        return this.defaultBlockState().setValue(FACING, front);
    }

    /** Direction the adjacent bank lies in (opposite of FACING). */
    public Direction bankFace(BlockState state) {
        return state.getValue(FACING).getOpposite();
    }

    /** Direction the output side faces (= FACING). */
    public Direction outputFace(BlockState state) {
        return state.getValue(FACING);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        // The network and capability caches are only kept on the server, so the client does
        // nothing here.
        if (!level.isClientSide) {
            ElectricNetworkManager.invalidate(level, pos);
            // Clears cached capability lookups at this position so neighbours query energyStorage
            // again. The loop below then tells all six neighbours that something changed.
            level.invalidateCapabilities(pos);
            // Notify every neighbour of the new block.
            for (Direction d : Direction.values()) level.neighborChanged(pos.relative(d), this, pos);
        }
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide) {
            ElectricNetworkManager.invalidate(level, pos);
            level.invalidateCapabilities(pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The check passes only when the block itself is replaced, not when just its state
        // changes, such as a new FACING. super.onRemove is still called in every case.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            ElectricNetworkManager.invalidate(level, pos);
            level.invalidateCapabilities(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BankOutputBlockEntity(pos, state);
    }
}
