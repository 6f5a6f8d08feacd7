/*
 * Registers five block entity types (cable, transformer, BMS, bank output and combiner) in the
 * "fe_electrics" namespace. Each type is bound to every block held in the matching ModBlocks map.
 * The maps are read inside the registration suppliers, so their contents count at the moment the
 * registry fires, not when registerAll is called. registerAll must run before the accessor methods
 * are used, because it is what assigns the holder fields.
 */
package dev.nathan.feelectrics.registry;

import dev.nathan.feelectrics.block.BankOutputBlockEntity;
import dev.nathan.feelectrics.block.BmsBlockEntity;
import dev.nathan.feelectrics.block.CombinerBlockEntity;
import dev.nathan.feelectrics.block.ElectricCableBlockEntity;
import dev.nathan.feelectrics.block.TransformerBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fe_electrics");

    /**
     * These holders are not final and stay null until registerAll assigns them.
     */
    public static DeferredHolder<BlockEntityType<?>, BlockEntityType<ElectricCableBlockEntity>> CABLE;
    public static DeferredHolder<BlockEntityType<?>, BlockEntityType<TransformerBlockEntity>> TRANSFORMER;
    public static DeferredHolder<BlockEntityType<?>, BlockEntityType<BmsBlockEntity>> BMS;
    public static DeferredHolder<BlockEntityType<?>, BlockEntityType<BankOutputBlockEntity>> BANK_OUTPUT;
    public static DeferredHolder<BlockEntityType<?>, BlockEntityType<CombinerBlockEntity>> COMBINER;

    private ModBlockEntities() {}

    public static void registerAll() {
        // The supplier copies every block from ModBlocks.CABLES into one type, so each cable
        // variant shares a single block entity type.
        CABLE = BLOCK_ENTITIES.register("cable", () -> {
            List<Block> blocks = new ArrayList<>(ModBlocks.CABLES.values().stream().map(DeferredBlock::get).toList());
            // build(null) passes no data-fixer type for this block entity.
            return BlockEntityType.Builder.of(ElectricCableBlockEntity::new, blocks.toArray(Block[]::new)).build(null);
        });
        TRANSFORMER = BLOCK_ENTITIES.register("transformer", () -> {
            List<Block> blocks = new ArrayList<>(ModBlocks.TRANSFORMERS.values().stream().map(DeferredBlock::get).toList());
            return BlockEntityType.Builder.of(TransformerBlockEntity::new, blocks.toArray(Block[]::new)).build(null);
        });
        BMS = BLOCK_ENTITIES.register("bms", () -> {
            List<Block> blocks = new ArrayList<>(ModBlocks.BMS.values().stream().map(DeferredBlock::get).toList());
            return BlockEntityType.Builder.of(BmsBlockEntity::new, blocks.toArray(Block[]::new)).build(null);
        });
        BANK_OUTPUT = BLOCK_ENTITIES.register("bank_output", () -> {
            List<Block> blocks = new ArrayList<>(ModBlocks.BANK_OUTPUTS.values().stream().map(DeferredBlock::get).toList());
            return BlockEntityType.Builder.of(BankOutputBlockEntity::new, blocks.toArray(Block[]::new)).build(null);
        });
        COMBINER = BLOCK_ENTITIES.register("combiner", () -> {
            List<Block> blocks = new ArrayList<>(ModBlocks.COMBINERS.values().stream().map(DeferredBlock::get).toList());
            return BlockEntityType.Builder.of(CombinerBlockEntity::new, blocks.toArray(Block[]::new)).build(null);
        });
    }

    /**
     * These accessors unwrap holders that registerAll has already assigned, and they return the
     * registered type.
     */
    public static BlockEntityType<ElectricCableBlockEntity> cable() {
        return CABLE.get();
    }

    public static BlockEntityType<TransformerBlockEntity> transformer() {
        return TRANSFORMER.get();
    }

    public static BlockEntityType<BmsBlockEntity> bms() {
        return BMS.get();
    }

    public static BlockEntityType<BankOutputBlockEntity> bankOutput() {
        return BANK_OUTPUT.get();
    }

    public static BlockEntityType<CombinerBlockEntity> combiner() {
        return COMBINER.get();
    }
}
