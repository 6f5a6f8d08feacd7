/*
 * Sets up the mod when NeoForge constructs it, and the order of steps matters: built-in electrical
 * definitions are seeded, JSON definitions are read from the config and KubeJS folders, and a
 * KubeJS define event is posted if KubeJS is loaded. Only then are blocks, items and block
 * entities created from the finished definitions. The deferred registers, the capability listener
 * and the generated asset pack are attached to the mod event bus. The network and info handlers
 * are started on both sides, client setup runs only on the physical client, and a summary of
 * definition counts is logged.
 */
package dev.nathan.feelectrics;

import dev.nathan.feelectrics.client.ClientSetup;
import dev.nathan.feelectrics.client.GeneratedAssetPack;
import dev.nathan.feelectrics.config.BankOutputDefinition;
import dev.nathan.feelectrics.config.BmsDefinition;
import dev.nathan.feelectrics.config.CableDefinition;
import dev.nathan.feelectrics.config.ElectricsJsonLoader;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.config.HazardType;
import dev.nathan.feelectrics.config.TransformerDefinition;
import dev.nathan.feelectrics.network.ElectricNetworkManager;
import dev.nathan.feelectrics.network.ElectricalInfoHandler;
import dev.nathan.feelectrics.network.ExternalCableEvents;
import dev.nathan.feelectrics.registry.ModBlockEntities;
import dev.nathan.feelectrics.registry.ModBlocks;
import dev.nathan.feelectrics.registry.ModCreativeTabs;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point. All JSON config discovery and event-driven extensibility happens *before*
 * block registration so the data-driven blocks materialise from the loaded definitions.
 *
 * <p>Config sources, in order:
 * <ol>
 *   <li>Built-in fallbacks (only for categories that are still empty).</li>
 *   <li>{@code config/fe_electrics/**}</li>
 *   <li>{@code kubejs/fe_electrics/**}</li>
 *   <li>A {@code FeElectricsEvents.define} event posted through the KubeJS plugin, if KubeJS is loaded.</li>
 * </ol>
 */
@Mod(FeElectricsMod.MOD_ID)
public class FeElectricsMod {

    public static final String MOD_ID = "fe_electrics";
    public static final Logger LOGGER = LogManager.getLogger("FE Electrics");

    /**
     * NeoForge passes in the mod's own event bus, and every registration below is attached to it.
     */
    public FeElectricsMod(IEventBus modEventBus) {
        // Built-ins seed the registry only for categories that are not already populated.
        seedBuiltins();

        // Dedicated config dir and a KubeJS dir for JSON definitions.
        ElectricsJsonLoader.loadAll(FMLPaths.CONFIGDIR.get().resolve("fe_electrics"));
        // The KubeJS folder is read after the config folder, so both sets of definitions are
        // present before the define event and block creation.
        ElectricsJsonLoader.loadAll(FMLPaths.GAMEDIR.get().resolve("kubejs/fe_electrics"));

        // If KubeJS is present, have its plugin post our `define` event before registration.
        if (ModList.get().isLoaded("kubejs")) {
            try {
                // The plugin is reached by name through reflection so its class is only loaded
                // once KubeJS is known to be present. postDefineEvent must be a public static
                // method with no arguments. Any ReflectiveOperationException, including an
                // exception thrown inside the event wrapped as InvocationTargetException, is
                // logged and startup goes on with the definitions already loaded.
                Class.forName("dev.nathan.feelectrics.kubejs.FeElectricsKubeJSPlugin")
                        .getMethod("postDefineEvent").invoke(null);
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("Failed posting FeElectricsEvents.define", e);
            }
        }

        // Register blocks/items/block entities for each definition.
        ModBlocks.registerAll();
        ModBlockEntities.registerAll();

        // Attaching the deferred registers only queues the entries; the objects are built when the
        // bus fires its registry events later on.
        ModBlocks.BLOCKS.register(modEventBus);
        ModBlocks.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModCreativeTabs.CREATIVE_TABS.register(modEventBus);

        // Capabilities can only be bound during RegisterCapabilitiesEvent, so the binding is
        // deferred to that listener.
        modEventBus.addListener(FeElectricsMod::registerCapabilities);

        // Generate assets for the registered blocks.
        GeneratedAssetPack.generateAndRegister(modEventBus);

        ElectricNetworkManager.init();
        ExternalCableEvents.init();
        ElectricalInfoHandler.init();
        // Checked against the physical distribution, so a dedicated server never loads the client
        // setup classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientSetup.register(modEventBus);
        }

        // Runs after every source has been applied, so the counts cover built-ins, JSON and KubeJS
        // definitions together.
        LOGGER.info("FE Electrics loaded ({} cable(s), {} external cable(s), {} transformer(s), {} bms, {} bank-out, {} combiner(s), {} machine(s), {} generator(s), {} battery(s))",
                ElectricsRegistry.cables().size(),
                ElectricsRegistry.externalCables().size(),
                ElectricsRegistry.transformers().size(),
                ElectricsRegistry.bmsUnits().size(),
                ElectricsRegistry.bankOutputs().size(),
                ElectricsRegistry.combiners().size(),
                ElectricsRegistry.machines().size(),
                ElectricsRegistry.generators().size(),
                ElectricsRegistry.batteries().size());
    }

    /**
     * Exposes the FE storage of the five block entity types listed here. Each lookup goes to the
     * block entity's energyStorage(side), and the side may be null for a side-less query.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.cable(), (be, side) -> be.energyStorage(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.transformer(), (be, side) -> be.energyStorage(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.bms(), (be, side) -> be.energyStorage(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.bankOutput(), (be, side) -> be.energyStorage(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.combiner(), (be, side) -> be.energyStorage(side));
    }

    /** Built-in fallback definitions, used only for categories that are still empty. */
    private static void seedBuiltins() {
        // Each category is checked on its own, so a filled cable list does not stop the
        // transformer, BMS or bank-output fallbacks from being added.
        if (ElectricsRegistry.cables().isEmpty()) {
            ElectricsRegistry.registerCable(
                    CableDefinition.create("copper", "Copper Cable", "#B87333",
                            32.0, 0.08, HazardType.explosion(1.5f), 2.0, true));
            ElectricsRegistry.registerCable(
                    CableDefinition.create("gold", "Gold Cable", "#FFD700",
                            64.0, 0.03, HazardType.fire(4.0f), 3.0, true));
            ElectricsRegistry.registerCable(
                    CableDefinition.create("aluminum", "Aluminum Cable", "#C0C0C0",
                            16.0, 0.12, HazardType.breakOnly(), 1.5, true));
        }
        if (ElectricsRegistry.transformers().isEmpty()) {
            ElectricsRegistry.registerTransformer(
                    TransformerDefinition.create("step_up_2", "2× Step-Up Transformer",
                            2.0, 64.0, HazardType.explosion(2.0f), true));
            ElectricsRegistry.registerTransformer(
                    TransformerDefinition.create("step_down_2", "2× Step-Down Transformer",
                            0.5, 128.0, HazardType.explosion(2.0f), true));
        }
        if (ElectricsRegistry.bmsUnits().isEmpty()) {
            ElectricsRegistry.registerBms(BmsDefinition.create(
                    "basic", "Basic BMS",
                    240.0, 120.0, 4, 32.0, HazardType.explosion(2.0f), true));
            ElectricsRegistry.registerBms(BmsDefinition.create(
                    "industrial", "Industrial BMS",
                    480.0, 240.0, 8, 64.0, HazardType.explosion(3.0f), true));
        }
        if (ElectricsRegistry.bankOutputs().isEmpty()) {
            ElectricsRegistry.registerBankOutput(BankOutputDefinition.create(
                    "basic", "Basic Bank Output",
                    BankOutputDefinition.WiringMode.AUTO, 8, 64.0, HazardType.explosion(2.0f), true));
        }
    }
}
