// Stand-in for Mekanism's registration of its blocks, items, block entity types and FE capabilities.
package mekanism.common.registries;

import java.util.function.Supplier;
import mekanism.common.block.prefab.BlockTile;
import mekanism.common.integration.energy.forgeenergy.ForgeEnergyIntegration;
import mekanism.common.tile.TileEntityEnergyCube;
import mekanism.common.tile.prefab.TileEntityElectricMachine;
import mekanism.common.tile.transmitter.TileEntityUniversalCable;
import mekanism.generators.common.tile.TileEntitySolarGenerator;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** The energy cube, energized smelter and universal cable (mekanism:) and the solar generator (mekanismgenerators:). */
public final class MekanismBlocks {
    public static final BlockTile BASIC_ENERGY_CUBE = block(2.0F, () -> MekanismBlocks.BASIC_ENERGY_CUBE_TILE);
    public static final BlockTile ENERGIZED_SMELTER = block(3.5F, () -> MekanismBlocks.ENERGIZED_SMELTER_TILE);
    public static final BlockTile BASIC_UNIVERSAL_CABLE = block(1.0F, () -> MekanismBlocks.BASIC_UNIVERSAL_CABLE_TILE);
    public static final BlockTile SOLAR_GENERATOR = block(3.5F, () -> MekanismBlocks.SOLAR_GENERATOR_TILE);

    // Capacities and rates are in joules.
    public static final BlockEntityType<TileEntityEnergyCube> BASIC_ENERGY_CUBE_TILE = BlockEntityType.Builder.<TileEntityEnergyCube>of(
            (pos, state) -> new TileEntityEnergyCube(MekanismBlocks.BASIC_ENERGY_CUBE_TILE, pos, state, 4_000_000L),
            BASIC_ENERGY_CUBE).build(null);
    public static final BlockEntityType<TileEntityElectricMachine> ENERGIZED_SMELTER_TILE = BlockEntityType.Builder.<TileEntityElectricMachine>of(
            (pos, state) -> new TileEntityElectricMachine(MekanismBlocks.ENERGIZED_SMELTER_TILE, pos, state, 20_000L, 50L),
            ENERGIZED_SMELTER).build(null);
    public static final BlockEntityType<TileEntityUniversalCable> BASIC_UNIVERSAL_CABLE_TILE = BlockEntityType.Builder.<TileEntityUniversalCable>of(
            (pos, state) -> new TileEntityUniversalCable(MekanismBlocks.BASIC_UNIVERSAL_CABLE_TILE, pos, state, 8_000L),
            BASIC_UNIVERSAL_CABLE).build(null);
    public static final BlockEntityType<TileEntitySolarGenerator> SOLAR_GENERATOR_TILE = BlockEntityType.Builder.<TileEntitySolarGenerator>of(
            (pos, state) -> new TileEntitySolarGenerator(MekanismBlocks.SOLAR_GENERATOR_TILE, pos, state),
            SOLAR_GENERATOR).build(null);

    private MekanismBlocks() {}

    /** Registers the blocks, their items and their block entity types; call once at start. */
    public static void register() {
        register("mekanism", "basic_energy_cube", BASIC_ENERGY_CUBE, BASIC_ENERGY_CUBE_TILE);
        register("mekanism", "energized_smelter", ENERGIZED_SMELTER, ENERGIZED_SMELTER_TILE);
        register("mekanism", "basic_universal_cable", BASIC_UNIVERSAL_CABLE, BASIC_UNIVERSAL_CABLE_TILE);
        register("mekanismgenerators", "solar_generator", SOLAR_GENERATOR, SOLAR_GENERATOR_TILE);
    }

    private static BlockTile block(float strength, Supplier<BlockEntityType<?>> tileType) {
        return new BlockTile(BlockBehaviour.Properties.of().strength(strength), tileType);
    }

    /**
     * Writes straight into the built-in registries. Mekanism itself registers through NeoForge
     * deferred registers, because these registries are frozen once the game has loaded.
     */
    private static void register(String namespace, String path, Block block, BlockEntityType<?> tileType) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
        BuiltInRegistries.BLOCK.register(id, block);
        BuiltInRegistries.ITEM.register(id, new BlockItem(block, new Item.Properties()));
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id, tileType);
    }

    /**
     * Exposes each tile as FE on every side: the cube takes and gives, the smelter and the cable
     * only take, the generator only gives.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Here every side of the energy cube both takes and gives energy. Mekanism's energy cube
        // instead follows its per-side input and output configuration.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BASIC_ENERGY_CUBE_TILE,
                (tile, side) -> new ForgeEnergyIntegration(tile, side, true, true));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ENERGIZED_SMELTER_TILE,
                (tile, side) -> new ForgeEnergyIntegration(tile, side, true, false));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BASIC_UNIVERSAL_CABLE_TILE,
                (tile, side) -> new ForgeEnergyIntegration(tile.getTransmitter(), side, true, false));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, SOLAR_GENERATOR_TILE,
                (tile, side) -> new ForgeEnergyIntegration(tile, side, false, true));
    }
}
