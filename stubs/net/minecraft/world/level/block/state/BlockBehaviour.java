// Stand-in for Minecraft's BlockBehaviour: a block's overridable behaviour and its build properties.
package net.minecraft.world.level.block.state;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}

    /** Removes the block entity when the block itself is replaced. */
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Minecraft also checks that the old state has a block entity before removing one.
        if (!state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    /** The stand-in has no loot tables, so nothing drops unless a block adds it. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) { return List.of(); }

    public List<ItemStack> dropsOf(BlockState state, LootParams.Builder builder) { return getDrops(state, builder); }

    public BlockState shapeOf(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    /**
     * Each setter here stores nothing and returns the same Properties, so colour, strength and
     * sound have no effect; Minecraft keeps them for the block.
     */
    public static class Properties {
        public static Properties of() { return new Properties(); }
        public Properties mapColor(MapColor color) { return this; }
        public Properties strength(float strength) { return this; }
        public Properties sound(SoundType sound) { return this; }
        public Properties noOcclusion() { return this; }
        public Properties requiresCorrectToolForDrops() { return this; }
    }
}
