// Stand-in for Minecraft's Items.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * Plain BlockItem here; Minecraft gives air its own item class.
     */
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));

    private Items() {}

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }

    static void bind(Block block, BlockItem item) { block.bindItem(item); }
}
