// Stand-in for Minecraft's ItemStack: an item and a count.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    /**
     * Final here, whereas a Minecraft stack can change its count.
     */
    private final int count;

    public ItemStack(ItemLike item) { this(item.asItem(), 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public Item getItem() { return item; }
    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    @Override public String toString() { return count + " " + item; }
}
