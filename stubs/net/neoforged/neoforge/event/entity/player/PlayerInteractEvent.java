// Stand-in for NeoForge's PlayerInteractEvent: a player's right click on a block.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends Event {
    private final Player player;
    private final BlockPos pos;
    private final InteractionHand hand;
    private final ItemStack stack;

    protected PlayerInteractEvent(Player player, BlockPos pos, InteractionHand hand, ItemStack stack) {
        this.player = player;
        this.pos = pos;
        this.hand = hand;
        this.stack = stack;
    }

    public Player getEntity() { return player; }
    public Level getLevel() { return player.level(); }
    public BlockPos getPos() { return pos; }
    public InteractionHand getHand() { return hand; }
    public ItemStack getItemStack() { return stack; }

    /**
     * NeoForge's RightClickBlock also gives the hit face and vector and lets listeners deny block
     * or item use; this stub has neither.
     */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, BlockPos pos, InteractionHand hand, ItemStack stack) { super(player, pos, hand, stack); }
    }
}
