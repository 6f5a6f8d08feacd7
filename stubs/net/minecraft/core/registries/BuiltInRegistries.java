// Stand-in for Minecraft's BuiltInRegistries: the game's registries of blocks, items, block entity types and tabs.
package net.minecraft.core.registries;

import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);
    /**
     * Only four registries exist in this stub, so other keys give null; Minecraft's
     * BuiltInRegistries holds many more.
     */
    private static final Map<ResourceKey<?>, Registry<?>> ALL = Map.of(
            Registries.BLOCK, BLOCK, Registries.ITEM, ITEM,
            Registries.BLOCK_ENTITY_TYPE, BLOCK_ENTITY_TYPE, Registries.CREATIVE_MODE_TAB, CREATIVE_MODE_TAB);

    private BuiltInRegistries() {}

    public static Registry<?> byKey(ResourceKey<?> key) {
        return ALL.get(key);
    }
}
