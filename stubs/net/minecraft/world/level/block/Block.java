// Stand-in for Minecraft's Block: a registered block type with its states.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private final Holder.Reference<Block> holder = new Holder.Reference<>(this);
    private BlockState defaultState;
    private Item item;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        defaultState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public net.minecraft.network.chat.MutableComponent getName() {
        var id = holder.key().location();
        return net.minecraft.network.chat.Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    public Holder.Reference<Block> builtInRegistryHolder() { return holder; }

    public void bindItem(Item item) { this.item = item; }

    @Override
    public Item asItem() { return item == null ? Items.AIR : item; }

    /** Drops a stack at the block; the stand-in prints it. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // The drop lands at the block's exact centre here; Minecraft adds a random offset and
        // checks the block-drop game rule.
        if (!stack.isEmpty()) level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    @Override public String toString() { return "Block{" + holder.key().location() + "}"; }
}
