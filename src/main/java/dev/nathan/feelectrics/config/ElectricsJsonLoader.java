/*
 * Reads electrics definitions from JSON under a root directory and registers each one with
 * ElectricsRegistry. loadAll walks fixed subdirectories in a set order and hands each .json file
 * to a per-domain loader; defaults.json is read last and can set global settings and carry inline
 * arrays of the same definition kinds. File loaders and inline register*Obj methods build the same
 * definitions from the same keys, but differ in fallback ids and in missing-block logging. The
 * str, dbl, bool and hazard helpers read each value: a camelCase key first, then its snake_case
 * alias, then a hard-coded default.
 */
package dev.nathan.feelectrics.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.nathan.feelectrics.FeElectricsMod;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Loads datapack-style JSON files from a root directory.
 *
 * <p>Each domain has its own directory (cables/, external_cables/, machines/,
 * batteries/, etc.) plus a root {@code defaults.json}. Missing directories are
 * skipped silently. Invalid files are logged and skipped.
 */
public final class ElectricsJsonLoader {

    /**
     * Only reading is done here, so the pretty-printing setting has no effect on what is loaded.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ElectricsJsonLoader() {
    }

    /**
     * A missing or non-directory root loads nothing, and defaults.json is not read either.
     * Converters reuse the transformer loader and diodes reuse the combiner loader, so both land
     * in the same registries as their siblings.
     */
    public static void loadAll(Path root) {
        if (!Files.isDirectory(root)) {
            return;
        }
        loadDir(root.resolve("cables"), ElectricsJsonLoader::loadCable);
        loadDir(root.resolve("external_cables"), ElectricsJsonLoader::loadExternalCable);
        loadDir(root.resolve("transformers"), ElectricsJsonLoader::loadTransformer);
        loadDir(root.resolve("converters"), ElectricsJsonLoader::loadTransformer);
        loadDir(root.resolve("combiners"), ElectricsJsonLoader::loadCombiner);
        loadDir(root.resolve("diodes"), ElectricsJsonLoader::loadCombiner);
        loadDir(root.resolve("machines"), ElectricsJsonLoader::loadMachine);
        loadDir(root.resolve("generators"), ElectricsJsonLoader::loadGenerator);
        loadDir(root.resolve("batteries"), ElectricsJsonLoader::loadBattery);
        // Defaults are applied after every directory, so its settings and inline entries are
        // registered after the per-file definitions.
        Path defaults = root.resolve("defaults.json");
        if (Files.isRegularFile(defaults)) {
            loadDefaults(defaults);
        }
    }

    /**
     * Lists only the direct children of dir, not subfolders, in the order Files.list gives. A
     * failure in one file is logged and the rest continue; a failure to list the directory skips
     * it whole.
     */
    private static void loadDir(Path dir, Loader loader) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            // The suffix test is case-sensitive, so "copper.JSON" is ignored.
            stream.filter(path -> path.getFileName().toString().endsWith(".json"))
                .forEach(path -> {
                    // Catches any exception from parsing, key conversion or registration, so one
                    // bad file cannot stop the others.
                    try {
                        loader.load(path);
                    } catch (Exception e) {
                        FeElectricsMod.LOGGER.error("Failed loading {}", path, e);
                    }
                });
        } catch (IOException e) {
            FeElectricsMod.LOGGER.error("Failed listing {}", dir, e);
        }
    }

    private static void loadCable(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject obj = GSON.fromJson(reader, JsonObject.class);
            // A file without "id" uses its name minus extension, e.g. "gold_cable.json" gives id
            // "gold_cable".
            String id = str(obj, "id", fileStem(path));
            ElectricsRegistry.registerCable(CableDefinition.create(
                id,
                str(obj, "displayName", str(obj, "display_name", id)),
                str(obj, "color", "#B87333"),
                dbl(obj, "maxAmps", "max_amps", 16.0),
                dbl(obj, "resistance", "resistancePerBlock", 0.05),
                hazard(obj, "overloadHazard", "overload_hazard", 1.5f),
                dbl(obj, "shockDamage", "shock_damage", 2.0),
                bool(obj, "registerBlock", "register_block", true)
            ));
        }
    }

    private static void loadExternalCable(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject obj = GSON.fromJson(reader, JsonObject.class);
            // Block ids have no file-name fallback; without "block" the file is logged and nothing
            // is registered.
            String block = str(obj, "block", null);
            if (block == null) {
                FeElectricsMod.LOGGER.warn("External cable JSON missing block: {}", path);
                return;
            }
            ElectricsRegistry.registerExternalCable(ExternalCableDefinition.create(
                ResourceLocation.parse(block),
                dbl(obj, "maxAmps", "max_amps", 16.0),
                dbl(obj, "resistance", "resistancePerBlock", 0.05),
                hazard(obj, "overloadHazard", "overload_hazard", 1.5f),
                dbl(obj, "shockDamage", "shock_damage", 2.0),
                (int) dbl(obj, "bufferFe", "max_buffer_fe", 0.0)
            ));
        }
    }

    private static void loadTransformer(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject obj = GSON.fromJson(reader, JsonObject.class);
            // Shares transformerFromJson with the inline path; only the id fallback differs.
            String id = str(obj, "id", fileStem(path));
            ElectricsRegistry.registerTransformer(transformerFromJson(obj, id));
        }
    }

    private static void loadCombiner(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject obj = GSON.fromJson(reader, JsonObject.class);
            String id = str(obj, "id", fileStem(path));
            ElectricsRegistry.registerCombiner(CombinerDefinition.create(
                id,
                str(obj, "displayName", str(obj, "display_name", id)),
                dbl(obj, "maxAmps", "max_amps", 256.0),
                hazard(obj, "overloadHazard", "overload_hazard", 2.0f),
                bool(obj, "registerBlock", "register_block", true)
            ));
        }
    }

    private static void loadMachine(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject obj = GSON.fromJson(reader, JsonObject.class);
            String block = str(obj, "block", null);
            if (block == null) {
                FeElectricsMod.LOGGER.warn("Machine JSON missing block: {}", path);
                return;
            }
            ElectricsRegistry.registerMachine(MachineDefinition.create(
                ResourceLocation.parse(block),
                dbl(obj, "minVoltage", "min_voltage", 100.0),
                dbl(obj, "maxVoltage", "max_voltage", 240.0),
                dbl(obj, "amps", "drawAmps", 8.0),
                bool(obj, "ampsFromFe", "amps_from_fe", false),
                hazard(obj, "overvoltageHazard", "overvoltage_hazard", 2.0f)
            ));
        }
    }

    private static void loadGenerator(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject obj = GSON.fromJson(reader, JsonObject.class);
            String block = str(obj, "block", null);
            if (block == null) {
                FeElectricsMod.LOGGER.warn("Generator JSON missing block: {}", path);
                return;
            }
            ResourceLocation id = ResourceLocation.parse(block);
            // Mode names are lower-cased before matching, so "FROM_STORED" and "stored" pick the
            // same mode; any unknown name silently becomes FIXED.
            GeneratorDefinition.Mode mode = switch (str(obj, "mode", "fixed").toLowerCase()) {
                case "output", "from_fe", "from_fe_output" -> GeneratorDefinition.Mode.FROM_FE_OUTPUT;
                case "stored", "from_stored" -> GeneratorDefinition.Mode.FROM_STORED;
                case "both", "from_both" -> GeneratorDefinition.Mode.FROM_BOTH;
                default -> GeneratorDefinition.Mode.FIXED;
            };
            ElectricsRegistry.registerGenerator(new GeneratorDefinition(
                id, mode,
                dbl(obj, "voltage", "fixedVoltage", 120.0),
                dbl(obj, "amps", "fixedAmps", 8.0),
                dbl(obj, "voltagePerFe", "voltage_per_fe", 0.1),
                dbl(obj, "baseVoltage", "base_voltage", 0.0),
                dbl(obj, "ampsPerFe", "amps_per_fe", 0.01),
                dbl(obj, "baseAmps", "base_amps", 0.0),
                dbl(obj, "voltageFromStoredScale", "voltage_from_stored", 0.0),
                dbl(obj, "ampsFromStoredScale", "amps_from_stored", 0.0),
                dbl(obj, "maxVoltage", "max_voltage", 0.0),
                dbl(obj, "maxAmps", "max_amps", 0.0)
            ));
        }
    }

    private static void loadBattery(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject obj = GSON.fromJson(reader, JsonObject.class);
            String block = str(obj, "block", null);
            if (block == null) {
                FeElectricsMod.LOGGER.warn("Battery JSON missing block: {}", path);
                return;
            }
            // Behavior is chosen by precedence: "chemistry" first, then an explicit behavior key,
            // else REJECT.
            BatteryDefinition.OvervoltageBehavior behavior;
            if (obj.has("chemistry")) {
                behavior = BatteryDefinition.chemistry(obj.get("chemistry").getAsString());
            } else if (obj.has("overvoltageBehavior") || obj.has("overvoltage_behavior")) {
                // If both spellings are present the camelCase value wins because the snake_case
                // lookup is only the fallback.
                String mode = str(obj, "overvoltageBehavior", str(obj, "overvoltage_behavior", "reject")).toLowerCase();
                behavior = switch (mode) {
                    case "tolerate", "hardy" -> BatteryDefinition.OvervoltageBehavior.TOLERATE;
                    case "destroy", "fragile" -> BatteryDefinition.OvervoltageBehavior.DESTROY;
                    default -> BatteryDefinition.OvervoltageBehavior.REJECT;
                };
            } else {
                behavior = BatteryDefinition.OvervoltageBehavior.REJECT;
            }
            // Presence of either hazard key overrides whatever was chosen above, e.g.
            // {"chemistry": "x", "overvoltage_hazard": "fire"} still yields DESTROY.
            if (obj.has("overvoltageHazard") || obj.has("overvoltage_hazard")) {
                behavior = BatteryDefinition.OvervoltageBehavior.DESTROY;
            }
            ElectricsRegistry.registerBattery(BatteryDefinition.create(
                ResourceLocation.parse(block),
                dbl(obj, "minVoltage", "min_voltage", 0.0),
                dbl(obj, "maxVoltage", "max_voltage", 240.0),
                dbl(obj, "storedVoltage", "stored_voltage", 120.0),
                dbl(obj, "chargeAmps", "charge_amps", 16.0),
                dbl(obj, "dischargeAmps", "discharge_amps", 16.0),
                behavior,
                hazard(obj, "overvoltageHazard", "overvoltage_hazard", 2.0f)
            ));
        }
    }

    /**
     * One catch covers the whole method, so an exception in any step skips every later step,
     * including the inline arrays.
     */
    private static void loadDefaults(Path path) {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject obj = GSON.fromJson(reader, JsonObject.class);
            // Settings are changed only when a key is present, so an absent key leaves the
            // registry's current value in place.
            if (obj.has("requireSpecs") || obj.has("require_specs")) {
                ElectricsRegistry.setRequireSpecs(
                    bool(obj, "requireSpecs", "require_specs", false));
            }
            if (obj.has("defaultShockDamage") || obj.has("default_shock_damage")) {
                ElectricsRegistry.setDefaultShockDamage(
                    dbl(obj, "defaultShockDamage", "default_shock_damage", 2.0));
            }
            if (obj.has("defaultMachine") || obj.has("default_machine")) {
                // getAsJsonObject throws if the value is not an object, which aborts the rest of
                // defaults through the outer catch.
                JsonObject defObj = obj.has("defaultMachine")
                    ? obj.getAsJsonObject("defaultMachine")
                    : obj.getAsJsonObject("default_machine");
                // The fallback machine uses far wider defaults than per-block machines: 0 to
                // 1,000,000 V, 1 A, amps derived from FE, and hazard power 0.
                ElectricsRegistry.setDefaultMachine(MachineDefinition.create(
                    ResourceLocation.fromNamespaceAndPath("fe_electrics", "default_machine"),
                    dbl(defObj, "minVoltage", "min_voltage", 0.0),
                    dbl(defObj, "maxVoltage", "max_voltage", 1_000_000.0),
                    dbl(defObj, "amps", "drawAmps", 1.0),
                    bool(defObj, "ampsFromFe", "amps_from_fe", true),
                    hazard(defObj, "overvoltageHazard", "overvoltage_hazard", 0.0f)
                ));
            }
            if (obj.has("defaultGenerator") || obj.has("default_generator")) {
                JsonObject genObj = obj.has("defaultGenerator")
                    ? obj.getAsJsonObject("defaultGenerator")
                    : obj.getAsJsonObject("default_generator");
                // Only the fixed voltage and amps are read here; the generator is always built in
                // FIXED form.
                ElectricsRegistry.setDefaultGenerator(GeneratorDefinition.fixed(
                    ResourceLocation.fromNamespaceAndPath("fe_electrics", "default_generator"),
                    dbl(genObj, "voltage", "fixedVoltage", 120.0),
                    dbl(genObj, "amps", "fixedAmps", 8.0)
                ));
            }
            // Inline arrays run after the settings above, in this order.
            loadInlineArray(obj, "cables", ElectricsJsonLoader::registerCableObj);
            // Both spellings of the external cable array are read, so entries present under both
            // keys are registered twice.
            loadInlineArray(obj, "external_cables", ElectricsJsonLoader::registerExternalCableObj);
            loadInlineArray(obj, "externalCables", ElectricsJsonLoader::registerExternalCableObj);
            loadInlineArray(obj, "transformers", ElectricsJsonLoader::registerTransformerObj);
            loadInlineArray(obj, "combiners", ElectricsJsonLoader::registerCombinerObj);
            loadInlineArray(obj, "diodes", ElectricsJsonLoader::registerCombinerObj);
            loadInlineArray(obj, "machines", ElectricsJsonLoader::registerMachineObj);
            loadInlineArray(obj, "generators", ElectricsJsonLoader::registerGeneratorObj);
            loadInlineArray(obj, "batteries", ElectricsJsonLoader::registerBatteryObj);
        } catch (Exception e) {
            FeElectricsMod.LOGGER.error("Failed loading defaults {}", path, e);
        }
    }

    /**
     * A missing key or a non-array value is ignored, and array elements that are not objects are
     * skipped, so [1, {"id": "a"}] registers only "a".
     */
    private static void loadInlineArray(JsonObject root, String key, ObjLoader loader) {
        if (!root.has(key) || !root.get(key).isJsonArray()) {
            return;
        }
        for (JsonElement element : root.getAsJsonArray(key)) {
            if (element.isJsonObject()) {
                loader.load(element.getAsJsonObject());
            }
        }
    }

    private static void registerCableObj(JsonObject obj) {
        // Inline entries have no file name, so a missing id falls back to the constant "cable";
        // several id-less entries share that id.
        String id = str(obj, "id", "cable");
        ElectricsRegistry.registerCable(CableDefinition.create(
            id,
            str(obj, "displayName", str(obj, "display_name", id)),
            str(obj, "color", "#B87333"),
            dbl(obj, "maxAmps", "max_amps", 16.0),
            dbl(obj, "resistance", "resistancePerBlock", 0.05),
            hazard(obj, "overloadHazard", "overload_hazard", 1.5f),
            dbl(obj, "shockDamage", "shock_damage", 2.0),
            bool(obj, "registerBlock", "register_block", true)
        ));
    }

    private static void registerExternalCableObj(JsonObject obj) {
        String block = str(obj, "block", null);
        // Unlike the file loader, an inline entry without "block" is skipped with no log message.
        if (block == null) {
            return;
        }
        ElectricsRegistry.registerExternalCable(ExternalCableDefinition.create(
            ResourceLocation.parse(block),
            dbl(obj, "maxAmps", "max_amps", 16.0),
            dbl(obj, "resistance", "resistancePerBlock", 0.05),
            hazard(obj, "overloadHazard", "overload_hazard", 1.5f),
            dbl(obj, "shockDamage", "shock_damage", 2.0),
            (int) dbl(obj, "bufferFe", "max_buffer_fe", 0.0)
        ));
    }

    private static void registerTransformerObj(JsonObject obj) {
        // An id-less inline transformer falls back to the constant "transformer".
        String id = str(obj, "id", "transformer");
        ElectricsRegistry.registerTransformer(transformerFromJson(obj, id));
    }

    private static TransformerDefinition transformerFromJson(JsonObject obj, String id) {
        // "mode" is read first and "kind" only as its fallback; any value other than buck or boost
        // gives RATIO.
        String kind = str(obj, "mode", str(obj, "kind", "ratio")).toLowerCase();
        TransformerDefinition.Kind modeKind = switch (kind) {
            case "buck" -> TransformerDefinition.Kind.BUCK;
            case "boost" -> TransformerDefinition.Kind.BOOST;
            default -> TransformerDefinition.Kind.RATIO;
        };
        return TransformerDefinition.create(
            id,
            str(obj, "displayName", str(obj, "display_name", id)),
            modeKind,
            dbl(obj, "ratio", "ratio", modeKind == TransformerDefinition.Kind.RATIO ? 2.0 : 0.0),
            dbl(obj, "maxPrimaryAmps", "max_primary_amps", dbl(obj, "maxAmps", "max_amps", 32.0)),
            dbl(obj, "maxSecondaryAmps", "max_secondary_amps", dbl(obj, "maxOutputAmps", "max_output_amps", 0.0)),
            dbl(obj, "minInputVoltage", "min_input_voltage", 0.0),
            dbl(obj, "maxInputVoltage", "max_input_voltage", 0.0),
            dbl(obj, "outputVoltage", "output_voltage", 0.0),
            hazard(obj, "overloadHazard", "overload_hazard", 2.0f),
            bool(obj, "registerBlock", "register_block", true)
        );
    }

    private static void registerCombinerObj(JsonObject obj) {
        // An id-less inline combiner or diode falls back to the constant "combiner".
        String id = str(obj, "id", "combiner");
        ElectricsRegistry.registerCombiner(CombinerDefinition.create(
            id,
            str(obj, "displayName", str(obj, "display_name", id)),
            dbl(obj, "maxAmps", "max_amps", 256.0),
            hazard(obj, "overloadHazard", "overload_hazard", 2.0f),
            bool(obj, "registerBlock", "register_block", true)
        ));
    }

    private static void registerMachineObj(JsonObject obj) {
        String block = str(obj, "block", null);
        if (block == null) {
            return;
        }
        ElectricsRegistry.registerMachine(MachineDefinition.create(
            ResourceLocation.parse(block),
            dbl(obj, "minVoltage", "min_voltage", 100.0),
            dbl(obj, "maxVoltage", "max_voltage", 240.0),
            dbl(obj, "amps", "drawAmps", 8.0),
            bool(obj, "ampsFromFe", "amps_from_fe", false),
            hazard(obj, "overvoltageHazard", "overvoltage_hazard", 2.0f)
        ));
    }

    private static void registerGeneratorObj(JsonObject obj) {
        String block = str(obj, "block", null);
        if (block == null) {
            return;
        }
        // Uses the same mode aliases as loadGenerator.
        GeneratorDefinition.Mode mode = switch (str(obj, "mode", "fixed").toLowerCase()) {
            case "output", "from_fe", "from_fe_output" -> GeneratorDefinition.Mode.FROM_FE_OUTPUT;
            case "stored", "from_stored" -> GeneratorDefinition.Mode.FROM_STORED;
            case "both", "from_both" -> GeneratorDefinition.Mode.FROM_BOTH;
            default -> GeneratorDefinition.Mode.FIXED;
        };
        ElectricsRegistry.registerGenerator(new GeneratorDefinition(
            ResourceLocation.parse(block), mode,
            dbl(obj, "voltage", "fixedVoltage", 120.0),
            dbl(obj, "amps", "fixedAmps", 8.0),
            dbl(obj, "voltagePerFe", "voltage_per_fe", 0.1),
            dbl(obj, "baseVoltage", "base_voltage", 0.0),
            dbl(obj, "ampsPerFe", "amps_per_fe", 0.01),
            dbl(obj, "baseAmps", "base_amps", 0.0),
            dbl(obj, "voltageFromStoredScale", "voltage_from_stored", 0.0),
            dbl(obj, "ampsFromStoredScale", "amps_from_stored", 0.0),
            dbl(obj, "maxVoltage", "max_voltage", 0.0),
            dbl(obj, "maxAmps", "max_amps", 0.0)
        ));
    }

    private static void registerBatteryObj(JsonObject obj) {
        String block = str(obj, "block", null);
        if (block == null) {
            return;
        }
        // Inline batteries read only "chemistry"; the overvoltageBehavior keys are not consulted
        // here, so a hardy or fragile setting must come from chemistry or the hazard keys.
        BatteryDefinition.OvervoltageBehavior behavior = BatteryDefinition.OvervoltageBehavior.REJECT;
        if (obj.has("chemistry")) {
            behavior = BatteryDefinition.chemistry(obj.get("chemistry").getAsString());
        }
        // As in loadBattery, either hazard key forces DESTROY.
        if (obj.has("overvoltageHazard") || obj.has("overvoltage_hazard")) {
            behavior = BatteryDefinition.OvervoltageBehavior.DESTROY;
        }
        ElectricsRegistry.registerBattery(BatteryDefinition.create(
            ResourceLocation.parse(block),
            dbl(obj, "minVoltage", "min_voltage", 0.0),
            dbl(obj, "maxVoltage", "max_voltage", 240.0),
            dbl(obj, "storedVoltage", "stored_voltage", 120.0),
            dbl(obj, "chargeAmps", "charge_amps", 16.0),
            dbl(obj, "dischargeAmps", "discharge_amps", 16.0),
            behavior,
            hazard(obj, "overvoltageHazard", "overvoltage_hazard", 2.0f)
        ));
    }

    /**
     * The hazard type comes from keyA, then keyB, then "explosion"; the power always comes from
     * the shared hazardPower/hazard_power pair, whatever keys are passed. Example:
     * {"overloadHazard": "fire", "hazardPower": 3} gives parse("fire", 3.0f); with neither key the
     * call is parse("explosion", defaultPower).
     */
    private static HazardType hazard(JsonObject obj, String keyA, String keyB, float defaultPower) {
        String type = str(obj, keyA, str(obj, keyB, "explosion"));
        float power = (float) dbl(obj, "hazardPower", "hazard_power", defaultPower);
        return HazardType.parse(type, power);
    }

    /**
     * Cuts at the last dot only, so "a.b.json" gives "a.b" and a name with no dot is returned
     * whole.
     */
    private static String fileStem(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Any primitive is accepted and turned into text, so 5 reads as "5"; objects, arrays and JSON
     * null give the default. Callers nest calls for a second key, e.g. str(obj, "displayName",
     * str(obj, "display_name", id)).
     */
    private static String str(JsonObject obj, String key, String def) {
        return obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : def;
    }

    /**
     * Only a primitive key counts as present, and keyA always wins over keyB. A string that is not
     * a number makes getAsDouble throw, which reaches the caller's catch; for a file that skips
     * the file, and inline it ends the defaults load.
     */
    private static double dbl(JsonObject obj, String keyA, String keyB, double def) {
        if (obj.has(keyA) && obj.get(keyA).isJsonPrimitive()) {
            return obj.get(keyA).getAsDouble();
        }
        if (obj.has(keyB) && obj.get(keyB).isJsonPrimitive()) {
            return obj.get(keyB).getAsDouble();
        }
        return def;
    }

    /**
     * Gson reads a non-boolean primitive through its text, so "true" in quotes gives true while 1
     * or "yes" gives false.
     */
    private static boolean bool(JsonObject obj, String keyA, String keyB, boolean def) {
        if (obj.has(keyA) && obj.get(keyA).isJsonPrimitive()) {
            return obj.get(keyA).getAsBoolean();
        }
        if (obj.has(keyB) && obj.get(keyB).isJsonPrimitive()) {
            return obj.get(keyB).getAsBoolean();
        }
        return def;
    }

    /**
     * Lets file loaders throw IOException so loadDir can catch it together with other exceptions.
     */
    @FunctionalInterface
    private interface Loader {
        void load(Path path) throws IOException;
    }

    /**
     * Inline loaders take an already-parsed object, so no IOException is declared.
     */
    @FunctionalInterface
    private interface ObjLoader {
        void load(JsonObject obj);
    }
}
