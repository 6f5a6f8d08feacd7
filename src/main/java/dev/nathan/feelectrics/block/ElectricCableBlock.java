package dev.nathan.feelectrics.block;

import dev.nathan.feelectrics.config.CableDefinition;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.network.ElectricNetworkManager;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * A cable with one boolean property per face (north, east, south, west, up, down, as PipeBlock
 * names them), true where the cable connects. A face connects toward another cable, this mod's
 * network blocks, registered machines, generators and batteries, and any block exposing an FE
 * capability on the touching face.
 */
public class ElectricCableBlock extends Block implements EntityBlock {
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = PipeBlock.PROPERTY_BY_DIRECTION;

    private final CableDefinition definition;

    public ElectricCableBlock(BlockBehaviour.Properties properties, CableDefinition definition) {
        super(properties);
        this.definition = definition;
        BlockState state = stateDefinition.any();
        for (BooleanProperty property : PROPERTY_BY_DIRECTION.values()) state = state.setValue(property, false);
        registerDefaultState(state);
    }

    public CableDefinition definition() { return definition; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH,
                BlockStateProperties.WEST, BlockStateProperties.UP, BlockStateProperties.DOWN);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return withConnections(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return level instanceof Level world
                ? state.setValue(PROPERTY_BY_DIRECTION.get(direction), connectsToward(world, pos, direction))
                : state;
    }

    /**
     * Open ends exist only on a cable connected on at most one face: every face it does not
     * connect on is open. A cable connected on two or more faces has no open end.
     */
    public boolean isOpenEnd(BlockState state, Direction direction) {
        int connected = 0;
        for (BooleanProperty property : PROPERTY_BY_DIRECTION.values()) {
            if (state.getValue(property)) connected++;
        }
        return connected <= 1 && !state.getValue(PROPERTY_BY_DIRECTION.get(direction));
    }

    private static BlockState withConnections(BlockState state, Level level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            state = state.setValue(PROPERTY_BY_DIRECTION.get(direction), connectsToward(level, pos, direction));
        }
        return state;
    }

    private static boolean connectsToward(Level level, BlockPos pos, Direction direction) {
        BlockPos neighborPos = pos.relative(direction);
        BlockState neighborState = level.getBlockState(neighborPos);
        Block neighbor = neighborState.getBlock();
        if (ElectricNetworkManager.isNetworkBlock(neighbor)) {
            return true;
        }
        ResourceLocation id = neighbor.builtInRegistryHolder().key().location();
        if (ElectricsRegistry.isKnownMachine(id) || ElectricsRegistry.isKnownGenerator(id)
                || ElectricsRegistry.isKnownBattery(id)) {
            return true;
        }
        // The neighbour is asked on its face that touches this cable.
        return Capabilities.EnergyStorage.BLOCK.getCapability(level, neighborPos, neighborState,
                level.getBlockEntity(neighborPos), direction.getOpposite()) != null;
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!level.isClientSide) {
            // A state placed without placement context (e.g. the default state) is corrected
            // here; the nested placement runs this again with the corrected state.
            BlockState connected = withConnections(state, level, pos);
            if (!connected.equals(state)) {
                level.setBlock(pos, connected, 3);
                return;
            }
            ElectricNetworkManager.invalidate(level, pos);
            level.invalidateCapabilities(pos);
            for (Direction dir : Direction.values()) level.neighborChanged(pos.relative(dir), this, pos);
        }
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide) {
            ElectricNetworkManager.invalidate(level, pos);
            // A neighbour can become connectable without a state change (e.g. its block entity
            // appears), so the connections are recomputed here too.
            BlockState connected = withConnections(state, level, pos);
            if (!connected.equals(state)) level.setBlock(pos, connected, 3);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            ElectricNetworkManager.invalidate(level, pos);
            level.invalidateCapabilities(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ElectricCableBlockEntity(pos, state);
    }
}
