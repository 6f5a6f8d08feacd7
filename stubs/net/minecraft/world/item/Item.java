// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item implements net.minecraft.world.level.ItemLike {
    /**
     * The properties are ignored here, unlike in Minecraft.
     */
    public Item(Properties properties) {}

    @Override public Item asItem() { return this; }

    @Override public String toString() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered item" : id.toString();
    }

    public static class Properties {
    }
}
