/*
 * Holds process-wide static tables of electrical definitions, filled through the register methods
 * and read back through the lookup methods. Cable, transformer, BMS, bank-output and combiner
 * entries are keyed by string, and external-cable, machine, generator and battery entries are
 * keyed by block id. Each Block overload resolves the block's built-in registry key location and
 * delegates to the ResourceLocation version. Machine and generator lookups fall back to adjustable
 * defaults unless requireSpecs is set, while battery lookups have no fallback. clearDefinitions
 * empties the tables but leaves the defaults, requireSpecs and the shock damage as they were.
 */
package dev.nathan.feelectrics.config;

import dev.nathan.feelectrics.block.ElectricCableBlock;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * All members are static and the private constructor prevents instances. The LinkedHashMaps are
 * not synchronized.
 */
public final class ElectricsRegistry {
    /**
     * Keyed by definition.id(). Insertion order decides the iteration order of the collection
     * views below.
     */
    private static final Map<String, CableDefinition> CABLES = new LinkedHashMap<>();
    /**
     * Keyed by registryKey(), which is the id plus a kind suffix, so one id can hold a ratio, a
     * buck and a boost entry side by side.
     */
    private static final Map<String, TransformerDefinition> TRANSFORMERS = new LinkedHashMap<>();
    private static final Map<String, BmsDefinition> BMS_UNITS = new LinkedHashMap<>();
    private static final Map<String, BankOutputDefinition> BANK_OUTPUTS = new LinkedHashMap<>();
    private static final Map<String, CombinerDefinition> COMBINERS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, ExternalCableDefinition> EXTERNAL_CABLES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, MachineDefinition> MACHINES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, GeneratorDefinition> GENERATORS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, BatteryDefinition> BATTERIES = new LinkedHashMap<>();

    /**
     * Fallback machine: 0 to 1,000,000 V, a fixed 8 A draw and a break-only hazard. machine()
     * returns it for unregistered blocks while requireSpecs is false.
     */
    private static MachineDefinition defaultMachine = MachineDefinition.create(
            ResourceLocation.fromNamespaceAndPath("fe_electrics", "default_machine"),
            0.0D, 1_000_000.0D, 8.0D, false, HazardType.breakOnly());

    /**
     * Fallback generator with a constant 120 V at 8 A, returned by generator() for unregistered
     * blocks while requireSpecs is false.
     */
    private static GeneratorDefinition defaultGenerator = GeneratorDefinition.fixed(
            ResourceLocation.fromNamespaceAndPath("fe_electrics", "default_generator"),
            120.0D, 8.0D);

    /**
     * When true, machine() and generator() return null for blocks with no registered definition
     * instead of the defaults.
     */
    private static boolean requireSpecs = false;

    /**
     * Kept non-negative by setDefaultShockDamage.
     */
    private static double defaultShockDamage = 2.0D;

    private ElectricsRegistry() {
    }

    /**
     * Empties only the nine maps; the default machine and generator, requireSpecs and
     * defaultShockDamage survive, so code that expects them reset must set them again.
     */
    public static void clearDefinitions() {
        CABLES.clear();
        TRANSFORMERS.clear();
        BMS_UNITS.clear();
        BANK_OUTPUTS.clear();
        COMBINERS.clear();
        EXTERNAL_CABLES.clear();
        MACHINES.clear();
        GENERATORS.clear();
        BATTERIES.clear();
    }

    /**
     * A second definition with the same id replaces the first and keeps the first one's place in
     * the iteration order. The same holds for every register method.
     */
    public static void registerCable(CableDefinition definition) {
        CABLES.put(definition.id(), definition);
    }

    public static void registerExternalCable(ExternalCableDefinition definition) {
        EXTERNAL_CABLES.put(definition.blockId(), definition);
    }

    public static void registerTransformer(TransformerDefinition definition) {
        TRANSFORMERS.put(definition.registryKey(), definition);
    }

    public static void registerBms(BmsDefinition definition) {
        BMS_UNITS.put(definition.id(), definition);
    }

    public static void registerBankOutput(BankOutputDefinition definition) {
        BANK_OUTPUTS.put(definition.id(), definition);
    }

    public static void registerCombiner(CombinerDefinition definition) {
        COMBINERS.put(definition.id(), definition);
    }

    public static void registerMachine(MachineDefinition definition) {
        MACHINES.put(definition.blockId(), definition);
    }

    public static void registerGenerator(GeneratorDefinition definition) {
        GENERATORS.put(definition.blockId(), definition);
    }

    public static void registerBattery(BatteryDefinition definition) {
        BATTERIES.put(definition.blockId(), definition);
    }

    public static CableDefinition cable(String id) {
        return CABLES.get(id);
    }

    public static ExternalCableDefinition externalCable(ResourceLocation blockId) {
        return EXTERNAL_CABLES.get(blockId);
    }

    public static ExternalCableDefinition externalCable(Block block) {
        // Looks up by the block's key in the built-in registry, so the block must already be
        // registered there.
        return externalCable(block.builtInRegistryHolder().key().location());
    }

    public static boolean isExternalCable(ResourceLocation blockId) {
        return EXTERNAL_CABLES.containsKey(blockId);
    }

    public static boolean isExternalCable(Block block) {
        return isExternalCable(block.builtInRegistryHolder().key().location());
    }

    /**
     * True for the mod's own cable blocks or for any block registered as an external cable.
     */
    public static boolean isAnyCable(Block block) {
        return block instanceof ElectricCableBlock || isExternalCable(block);
    }

    /** Normalized rules for built-in or external cable blocks. */
    public static CableDefinition cableRulesFor(Block block) {
        // Built-in cable blocks are checked first and carry their own definition, so an external
        // entry for the same block id is ignored here.
        if (block instanceof ElectricCableBlock cableBlock) {
            return cableBlock.definition();
        }
        ExternalCableDefinition external = externalCable(block);
        // Null when the block is neither kind of cable. The external definition is converted on
        // every call.
        return external == null ? null : external.asCableDefinition();
    }

    /**
     * Tries the exact key first, then id + "_transformer", "_buck" and "_boost" in that order, and
     * returns null if none match. For example, "hv" finds "hv_buck" only when neither "hv" nor
     * "hv_transformer" is registered.
     */
    public static TransformerDefinition transformer(String id) {
        TransformerDefinition direct = TRANSFORMERS.get(id);
        if (direct != null) {
            return direct;
        }
        TransformerDefinition transformer = TRANSFORMERS.get(id + "_transformer");
        if (transformer != null) {
            return transformer;
        }
        TransformerDefinition buck = TRANSFORMERS.get(id + "_buck");
        if (buck != null) {
            return buck;
        }
        return TRANSFORMERS.get(id + "_boost");
    }

    public static BmsDefinition bms(String id) {
        return BMS_UNITS.get(id);
    }

    public static BankOutputDefinition bankOutput(String id) {
        return BANK_OUTPUTS.get(id);
    }

    public static CombinerDefinition combiner(String id) {
        return COMBINERS.get(id);
    }

    public static MachineDefinition machine(ResourceLocation blockId) {
        MachineDefinition specific = MACHINES.get(blockId);
        if (specific != null) {
            return specific;
        }
        // An unregistered block gets null under requireSpecs, otherwise the shared default
        // machine.
        return requireSpecs ? null : defaultMachine;
    }

    public static MachineDefinition machine(Block block) {
        return machine(block.builtInRegistryHolder().key().location());
    }

    public static GeneratorDefinition generator(ResourceLocation blockId) {
        GeneratorDefinition specific = GENERATORS.get(blockId);
        if (specific != null) {
            return specific;
        }
        return requireSpecs ? null : defaultGenerator;
    }

    public static GeneratorDefinition generator(Block block) {
        return generator(block.builtInRegistryHolder().key().location());
    }

    public static BatteryDefinition battery(ResourceLocation blockId) {
        // Unlike machines and generators, batteries have no default, so unregistered blocks always
        // give null.
        return BATTERIES.get(blockId);
    }

    public static BatteryDefinition battery(Block block) {
        return battery(block.builtInRegistryHolder().key().location());
    }

    public static boolean isKnownMachine(ResourceLocation blockId) {
        // Checks only registered entries and ignores the default, so it can be false while
        // machine() still returns a definition.
        return MACHINES.containsKey(blockId);
    }

    public static boolean isKnownGenerator(ResourceLocation blockId) {
        return GENERATORS.containsKey(blockId);
    }

    public static boolean isKnownBattery(ResourceLocation blockId) {
        return BATTERIES.containsKey(blockId);
    }

    public static Collection<CableDefinition> cables() {
        // Read-only live views: later register or clear calls show through, and iteration follows
        // registration order.
        return Collections.unmodifiableCollection(CABLES.values());
    }

    public static Collection<ExternalCableDefinition> externalCables() {
        return Collections.unmodifiableCollection(EXTERNAL_CABLES.values());
    }

    public static Collection<TransformerDefinition> transformers() {
        return Collections.unmodifiableCollection(TRANSFORMERS.values());
    }

    public static Collection<BmsDefinition> bmsUnits() {
        return Collections.unmodifiableCollection(BMS_UNITS.values());
    }

    public static Collection<BankOutputDefinition> bankOutputs() {
        return Collections.unmodifiableCollection(BANK_OUTPUTS.values());
    }

    public static Collection<CombinerDefinition> combiners() {
        return Collections.unmodifiableCollection(COMBINERS.values());
    }

    public static Collection<MachineDefinition> machines() {
        return Collections.unmodifiableCollection(MACHINES.values());
    }

    public static Collection<GeneratorDefinition> generators() {
        return Collections.unmodifiableCollection(GENERATORS.values());
    }

    public static Collection<BatteryDefinition> batteries() {
        return Collections.unmodifiableCollection(BATTERIES.values());
    }

    public static void setDefaultMachine(MachineDefinition definition) {
        defaultMachine = definition;
    }

    public static void setDefaultGenerator(GeneratorDefinition definition) {
        defaultGenerator = definition;
    }

    public static void setRequireSpecs(boolean required) {
        requireSpecs = required;
    }

    public static boolean requireSpecs() {
        return requireSpecs;
    }

    public static void setDefaultShockDamage(double damage) {
        // Negative input is clamped, e.g. -3 becomes 0.
        defaultShockDamage = Math.max(0.0D, damage);
    }

    public static double defaultShockDamage() {
        return defaultShockDamage;
    }
}
