/*
 * Registers the mod's single creative tab, titled by the "itemGroup.fe_electrics" translation key.
 * When the tab is built it lists every registered item from the ModBlocks item maps: cables first,
 * then transformers, BMS units, bank outputs and combiners. Within each kind the items follow
 * registration order.
 */
package dev.nathan.feelectrics.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "fe_electrics");

    /**
     * The icon and item suppliers are evaluated lazily, so they see the ModBlocks maps after
     * registerAll has filled them.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = CREATIVE_TABS.register(
        "main",
        () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.fe_electrics"))
            .icon(() -> {
                // Uses the first cable item in registration order as the icon, and an empty stack
                // if there is no cable item.
                if (!ModBlocks.CABLE_ITEMS.isEmpty()) {
                    return new ItemStack(ModBlocks.CABLE_ITEMS.values().iterator().next().get());
                }
                return ItemStack.EMPTY;
            })
            .displayItems((parameters, output) -> {
                // Each item is added through its holder's get(), so the items must already be
                // registered when the tab contents are built.
                ModBlocks.CABLE_ITEMS.values().forEach(item -> output.accept(item.get()));
                ModBlocks.TRANSFORMER_ITEMS.values().forEach(item -> output.accept(item.get()));
                ModBlocks.BMS_ITEMS.values().forEach(item -> output.accept(item.get()));
                ModBlocks.BANK_OUTPUT_ITEMS.values().forEach(item -> output.accept(item.get()));
                ModBlocks.COMBINER_ITEMS.values().forEach(item -> output.accept(item.get()));
            })
            .build()
    );

    private ModCreativeTabs() {}
}
