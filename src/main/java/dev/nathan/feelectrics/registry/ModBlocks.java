/*
 * Creates the block and item for every definition in ElectricsRegistry that asks for registration,
 * under the "fe_electrics" namespace. Each holder is stored in insertion-ordered maps keyed by id,
 * or by registryKey for transformers. Any kind that ends up with no blocks gets a built-in
 * fallback definition, which is added to ElectricsRegistry and registered as well. Other
 * registries, the creative tab and the lookup helpers read these maps. This means registerAll has
 * to populate them before those readers use the maps.
 */
package dev.nathan.feelectrics.registry;

import dev.nathan.feelectrics.block.BankOutputBlock;
import dev.nathan.feelectrics.block.BmsBlock;
import dev.nathan.feelectrics.block.CombinerBlock;
import dev.nathan.feelectrics.block.ElectricCableBlock;
import dev.nathan.feelectrics.block.TransformerBlock;
import dev.nathan.feelectrics.config.BankOutputDefinition;
import dev.nathan.feelectrics.config.BmsDefinition;
import dev.nathan.feelectrics.config.CableDefinition;
import dev.nathan.feelectrics.config.CombinerDefinition;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.config.HazardType;
import dev.nathan.feelectrics.config.TransformerDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    /**
     * The deferred registers for blocks and items in the "fe_electrics" namespace. Every block and
     * item below is added through them.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("fe_electrics");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("fe_electrics");

    /**
     * LinkedHashMap keeps registration order. The creative tab lists items in that order and uses
     * the first cable item as its icon.
     */
    public static final Map<String, DeferredBlock<ElectricCableBlock>> CABLES = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<BlockItem>> CABLE_ITEMS = new LinkedHashMap<>();
    public static final Map<String, DeferredBlock<TransformerBlock>> TRANSFORMERS = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<BlockItem>> TRANSFORMER_ITEMS = new LinkedHashMap<>();
    public static final Map<String, DeferredBlock<BmsBlock>> BMS = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<BlockItem>> BMS_ITEMS = new LinkedHashMap<>();
    public static final Map<String, DeferredBlock<BankOutputBlock>> BANK_OUTPUTS = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<BlockItem>> BANK_OUTPUT_ITEMS = new LinkedHashMap<>();
    public static final Map<String, DeferredBlock<CombinerBlock>> COMBINERS = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<BlockItem>> COMBINER_ITEMS = new LinkedHashMap<>();

    private ModBlocks() {}

    /**
     * Each kind runs the same steps: skip definitions with registerBlock false, register the block
     * with fixed properties, register a BlockItem under the same name, and record both holders
     * under the same key.
     */
    public static void registerAll() {
        for (CableDefinition definition : ElectricsRegistry.cables()) {
            if (!definition.registerBlock()) {
                continue;
            }
            // The block and item name is the id plus "_cable", so id "copper" becomes
            // "copper_cable". The map key stays the bare id.
            String name = definition.id() + "_cable";
            DeferredBlock<ElectricCableBlock> cable = BLOCKS.register(
                name,
                () -> new ElectricCableBlock(
                    BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_ORANGE)
                        .strength(0.5F)
                        .sound(SoundType.METAL)
                        .noOcclusion(),
                    definition
                )
            );
            // The item supplier calls cable.get() only when items are created, so the block has
            // already been built by then.
            DeferredItem<BlockItem> item = ITEMS.register(name, () -> new BlockItem(cable.get(), new Item.Properties()));
            CABLES.put(definition.id(), cable);
            CABLE_ITEMS.put(definition.id(), item);
        }

        for (TransformerDefinition definition : ElectricsRegistry.transformers()) {
            if (!definition.registerBlock()) {
                continue;
            }
            // Transformer names use the definition's own suffix instead of a fixed one. The maps
            // are keyed by registryKey(), not by id.
            String name = definition.id() + definition.blockSuffix();
            DeferredBlock<TransformerBlock> transformer = BLOCKS.register(
                name,
                () -> new TransformerBlock(
                    BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL)
                        .strength(3.5F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.METAL),
                    definition
                )
            );
            DeferredItem<BlockItem> item = ITEMS.register(
                name,
                () -> new BlockItem(transformer.get(), new Item.Properties())
            );
            TRANSFORMERS.put(definition.registryKey(), transformer);
            TRANSFORMER_ITEMS.put(definition.registryKey(), item);
        }

        for (BmsDefinition definition : ElectricsRegistry.bmsUnits()) {
            if (!definition.registerBlock()) {
                continue;
            }
            // BMS, bank output and combiner blocks follow the cable pattern. Each one's name is
            // its id plus a fixed suffix, and its maps are keyed by the bare id.
            String name = definition.id() + "_bms";
            DeferredBlock<BmsBlock> bms = BLOCKS.register(
                name,
                () -> new BmsBlock(
                    BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_BLACK)
                        .strength(3.0F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.METAL),
                    definition
                )
            );
            DeferredItem<BlockItem> item = ITEMS.register(name, () -> new BlockItem(bms.get(), new Item.Properties()));
            BMS.put(definition.id(), bms);
            BMS_ITEMS.put(definition.id(), item);
        }

        for (BankOutputDefinition definition : ElectricsRegistry.bankOutputs()) {
            if (!definition.registerBlock()) {
                continue;
            }
            String name = definition.id() + "_bank_output";
            DeferredBlock<BankOutputBlock> bankOutput = BLOCKS.register(
                name,
                () -> new BankOutputBlock(
                    BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_BLUE)
                        .strength(3.0F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.METAL),
                    definition
                )
            );
            DeferredItem<BlockItem> item = ITEMS.register(
                name,
                () -> new BlockItem(bankOutput.get(), new Item.Properties())
            );
            BANK_OUTPUTS.put(definition.id(), bankOutput);
            BANK_OUTPUT_ITEMS.put(definition.id(), item);
        }

        for (CombinerDefinition definition : ElectricsRegistry.combiners()) {
            if (!definition.registerBlock()) {
                continue;
            }
            String name = definition.id() + "_combiner";
            DeferredBlock<CombinerBlock> combiner = BLOCKS.register(
                name,
                () -> new CombinerBlock(
                    BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_CYAN)
                        .strength(3.0F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.METAL),
                    definition
                )
            );
            DeferredItem<BlockItem> item = ITEMS.register(name, () -> new BlockItem(combiner.get(), new Item.Properties()));
            COMBINERS.put(definition.id(), combiner);
            COMBINER_ITEMS.put(definition.id(), item);
        }

        // This branch runs when there were no cable definitions or when every one of them had
        // registerBlock false. In either case a copper cable is created, so the cable block entity
        // type always has at least one block.
        if (CABLES.isEmpty()) {
            CableDefinition fallback = CableDefinition.create("copper", "Copper Cable", "#B87333", 32.0D, 0.08D, null, 2.0D, true);
            // The fallback definition is added to ElectricsRegistry too, so code that looks up
            // cable definitions there can find it.
            ElectricsRegistry.registerCable(fallback);
            DeferredBlock<ElectricCableBlock> block = BLOCKS.register(
                "copper_cable",
                () -> new ElectricCableBlock(
                    BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_ORANGE)
                        .strength(0.5F)
                        .sound(SoundType.METAL)
                        .noOcclusion(),
                    fallback
                )
            );
            CABLES.put("copper", block);
            CABLE_ITEMS.put("copper", ITEMS.register("copper_cable", () -> new BlockItem(block.get(), new Item.Properties())));
        }

        // When no transformer was registered, a "basic" transformer is added. Unlike the fallback
        // cable, it is keyed by registryKey(), to match the transformer loop above.
        if (TRANSFORMERS.isEmpty()) {
            TransformerDefinition fallback = TransformerDefinition.create("basic", "Voltage Transformer", 2.0D, 64.0D, null, true);
            ElectricsRegistry.registerTransformer(fallback);
            DeferredBlock<TransformerBlock> block = BLOCKS.register(
                "basic_transformer",
                () -> new TransformerBlock(
                    BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL)
                        .strength(3.5F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.METAL),
                    fallback
                )
            );
            TRANSFORMERS.put(fallback.registryKey(), block);
            TRANSFORMER_ITEMS.put(
                fallback.registryKey(),
                ITEMS.register("basic_transformer", () -> new BlockItem(block.get(), new Item.Properties()))
            );
        }

        // When no BMS, bank output or combiner was registered, a "basic" one of that kind is
        // created with an explosion hazard, so each registry stays non-empty.
        if (BMS.isEmpty()) {
            BmsDefinition fallback = BmsDefinition.create("basic", "Basic BMS", 240.0D, 120.0D, 4, 32.0D, HazardType.explosion(2.0F), true);
            ElectricsRegistry.registerBms(fallback);
            DeferredBlock<BmsBlock> block = BLOCKS.register(
                "basic_bms",
                () -> new BmsBlock(
                    BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_BLACK)
                        .strength(3.0F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.METAL),
                    fallback
                )
            );
            BMS.put("basic", block);
            BMS_ITEMS.put("basic", ITEMS.register("basic_bms", () -> new BlockItem(block.get(), new Item.Properties())));
        }

        if (BANK_OUTPUTS.isEmpty()) {
            BankOutputDefinition fallback = BankOutputDefinition.create("basic", "Basic Bank Output", BankOutputDefinition.WiringMode.AUTO, 8, 64.0D, HazardType.explosion(2.0F), true);
            ElectricsRegistry.registerBankOutput(fallback);
            DeferredBlock<BankOutputBlock> block = BLOCKS.register(
                "basic_bank_output",
                () -> new BankOutputBlock(
                    BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_BLUE)
                        .strength(3.0F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.METAL),
                    fallback
                )
            );
            BANK_OUTPUTS.put("basic", block);
            BANK_OUTPUT_ITEMS.put(
                "basic",
                ITEMS.register("basic_bank_output", () -> new BlockItem(block.get(), new Item.Properties()))
            );
        }

        if (COMBINERS.isEmpty()) {
            CombinerDefinition fallback = CombinerDefinition.create("basic", "Diode Combiner", 256.0D, HazardType.explosion(2.0F), true);
            ElectricsRegistry.registerCombiner(fallback);
            DeferredBlock<CombinerBlock> block = BLOCKS.register(
                "basic_combiner",
                () -> new CombinerBlock(
                    BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_CYAN)
                        .strength(3.0F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.METAL),
                    fallback
                )
            );
            COMBINERS.put("basic", block);
            COMBINER_ITEMS.put("basic", ITEMS.register("basic_combiner", () -> new BlockItem(block.get(), new Item.Properties())));
        }
    }

    /**
     * Returns null for an unknown id. Otherwise it resolves the holder, which needs block
     * registration to have happened already.
     */
    public static ElectricCableBlock cable(String id) {
        DeferredBlock<ElectricCableBlock> holder = CABLES.get(id);
        return holder == null ? null : holder.get();
    }

    /**
     * First tries the key exactly as given, then with "_transformer", "_buck" and "_boost"
     * appended, and returns the first match or null. This lets a bare id find a transformer whose
     * key carries one of those suffixes.
     */
    public static TransformerBlock transformer(String key) {
        DeferredBlock<TransformerBlock> holder = TRANSFORMERS.get(key);
        if (holder == null) {
            holder = TRANSFORMERS.get(key + "_transformer");
        }
        if (holder == null) {
            holder = TRANSFORMERS.get(key + "_buck");
        }
        if (holder == null) {
            holder = TRANSFORMERS.get(key + "_boost");
        }
        return holder == null ? null : holder.get();
    }

    public static BmsBlock bms(String id) {
        DeferredBlock<BmsBlock> holder = BMS.get(id);
        return holder == null ? null : holder.get();
    }

    public static BankOutputBlock bankOutput(String id) {
        DeferredBlock<BankOutputBlock> holder = BANK_OUTPUTS.get(id);
        return holder == null ? null : holder.get();
    }

    public static CombinerBlock combiner(String id) {
        DeferredBlock<CombinerBlock> holder = COMBINERS.get(id);
        return holder == null ? null : holder.get();
    }
}
