/*
 * Writes JSON definition files into a temporary folder, runs ElectricsJsonLoader.loadAll over it
 * and checks what the static ElectricsRegistry holds afterwards. Every test starts with
 * definitions cleared and requireSpecs off, because that state outlives a single test. The cases
 * cover which malformed files are skipped, how the snake_case and camelCase spellings of a key
 * compete, transformer and battery fallbacks, and defaults.json, which sets global defaults and
 * carries inline arrays that load after the per-type folders.
 */
package dev.nathan.feelectrics.config;

import static dev.nathan.feelectrics.config.ElectricsRegistry.battery;
import static dev.nathan.feelectrics.config.ElectricsRegistry.cable;
import static dev.nathan.feelectrics.config.ElectricsRegistry.transformer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.nathan.feelectrics.config.BatteryDefinition.OvervoltageBehavior;
import dev.nathan.feelectrics.config.TransformerDefinition.Kind;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** loadAll on a temp directory; registers into the static ElectricsRegistry (own class). */
class ElectricsJsonLoaderTest {
    @TempDir
    Path root;

    @BeforeEach
    void reset() {
        ElectricsRegistry.clearDefinitions();
        // This is reset because defaultsSettingsChangeOnlyWhenPresent sets it to true, and a
        // loader run keeps the current value when defaults.json has no require_specs key.
        ElectricsRegistry.setRequireSpecs(false);
    }

    /** Writes JSON written with ' for ". */
    private void write(String relative, String json) throws IOException {
        Path path = root.resolve(relative);
        Files.createDirectories(path.getParent());
        // Every single quote becomes a double quote, so {'maxAmps': 20} is written as {"maxAmps":
        // 20}, which means no JSON string in these tests can hold a literal apostrophe.
        Files.writeString(path, json.replace('\'', '"'));
    }

    private static ResourceLocation id(String raw) {
        return ResourceLocation.parse(raw);
    }

    @Test
    void badFilesAreSkippedWhileTheOthersLoad() throws IOException {
        write("cables/good.json", "{'maxAmps': 20}");
        // The id is the file name minus its final ".json", so this file is expected to register as
        // "a.b".
        write("cables/a.b.json", "{}");
        // Truncated JSON, a top-level array and a non-numeric maxAmps are each expected to skip
        // only their own file.
        write("cables/broken.json", "{ 'maxAmps': ");
        write("cables/array.json", "[]");
        write("cables/words.json", "{'id': 'words', 'maxAmps': 'lots'}");
        // The extension check is case-sensitive, so ".JSON" is not loaded.
        write("cables/upper.JSON", "{'id': 'upper'}");
        // Only files placed directly in a type folder are expected to load, not this nested one.
        write("cables/nested/deep.json", "{'id': 'deep'}");
        write("machines/nameless.json", "{'amps': 3}");
        write("machines/ok.json", "{'block': 'mymod:press'}");
        // An unparseable defaults.json must not stop the per-type folders from loading.
        write("defaults.json", "{ not json");

        ElectricsJsonLoader.loadAll(root);

        assertEquals(20.0, cable("good").maxAmps(), "id from the file stem");
        assertEquals("a.b", cable("a.b").id());
        assertEquals(2, ElectricsRegistry.cables().size());
        assertEquals(1, ElectricsRegistry.machines().size());
        assertTrue(ElectricsRegistry.isKnownMachine(id("mymod:press")));
    }

    @Test
    void snakeCaseAndCamelCaseKeys() throws IOException {
        write("cables/snake.json", "{'display_name': 'Snake', 'max_amps': 12, 'overload_hazard': 'fire',"
            + " 'hazard_power': 3, 'shock_damage': 5, 'register_block': false}");
        // When both spellings are present, the camelCase value is expected to win: maxAmps 40 over
        // max_amps 12.
        write("cables/both.json", "{'maxAmps': 40, 'max_amps': 12, 'displayName': 'Camel', 'display_name': 'Snake'}");
        // max_buffer_fe is read as a whole number, and its fraction is dropped rather than
        // rounded.
        write("external_cables/ext.json", "{'block': 'other:wire', 'max_amps': 2, 'max_buffer_fe': 2.9}");
        write("machines/m.json", "{'block': 'mymod:m', 'min_voltage': 50, 'max_voltage': 60, 'drawAmps': 3,"
            + " 'amps_from_fe': true, 'overvoltage_hazard': 'lightning'}");
        write("generators/g.json", "{'block': 'mymod:g', 'mode': 'Stored', 'base_voltage': 10,"
            + " 'voltage_from_stored': 0.01, 'max_voltage': 15, 'base_amps': 2}");
        write("diodes/d.json", "{'max_amps': 9}");

        ElectricsJsonLoader.loadAll(root);

        CableDefinition snake = cable("snake");
        assertEquals(List.of("Snake", 12.0, HazardType.fire(3), 5.0, false), List.of(snake.displayName(),
            snake.maxAmps(), snake.overloadHazard(), snake.shockDamage(), snake.registerBlock()));
        assertEquals(List.of("Camel", 40.0), List.of(cable("both").displayName(), cable("both").maxAmps()));
        assertEquals(2, ElectricsRegistry.externalCable(id("other:wire")).maxBufferFe(), "2.9 is cut to 2");
        MachineDefinition m = ElectricsRegistry.machine(id("mymod:m"));
        assertEquals(List.of(50.0, 60.0, 3.0, true, HazardType.lightning()),
            List.of(m.minVoltage(), m.maxVoltage(), m.drawAmps(), m.ampsFromFeDemand(), m.overvoltageHazard()));
        GeneratorDefinition g = ElectricsRegistry.generator(id("mymod:g"));
        // With 1000 as the second argument the voltage is 10 + 0.01 × 1000 = 20, which is then
        // capped at max_voltage 15.
        assertEquals(15.0, g.voltageNow(0, 1000), 1e-9, "stored mode: 10 + 10 capped at 15");
        assertEquals(2.0, g.ampsNow(0, 1000), 1e-9);
        assertEquals(9.0, ElectricsRegistry.combiner("d").maxAmps(), "diodes load as combiners");
    }

    @Test
    void transformerKindAndAmpsFallbacks() throws IOException {
        // An empty object takes every default, which gives ratio 2 and maxPrimaryAmps 32 as
        // asserted below.
        write("transformers/t.json", "{}");
        // Here mode and kind conflict, and mode is expected to decide; max_amps and
        // max_output_amps fill the primary and secondary limits, and output_voltage leaves the
        // ratio at 1.
        write("converters/c.json", "{'mode': 'boost', 'kind': 'buck', 'output_voltage': 48,"
            + " 'min_input_voltage': 10, 'max_input_voltage': 20, 'max_amps': 6, 'max_output_amps': 3}");
        // The kind is matched regardless of case, and each camelCase limit is expected to beat its
        // snake_case fallback (7 over 6, 4 over 3).
        write("converters/s.json", "{'kind': 'BUCK', 'outputVoltage': 12, 'maxPrimaryAmps': 7, 'max_amps': 6,"
            + " 'maxSecondaryAmps': 4, 'max_output_amps': 3}");
        // "step" is not a known kind, so the file falls back to the ratio kind and keeps its ratio
        // of 4.
        write("converters/u.json", "{'kind': 'step', 'ratio': 4}");

        ElectricsJsonLoader.loadAll(root);

        // The expected ids add a suffix to the file stem: "transformer" for the ratio kind,
        // otherwise the lowercase kind name, as in c_boost and s_buck.
        assertEquals(List.of(2.0, 32.0), List.of(transformer("t_transformer").ratio(), transformer("t").maxPrimaryAmps()));
        TransformerDefinition c = transformer("c_boost");
        assertEquals(Kind.BOOST, c.kind(), "mode wins over kind");
        assertEquals(List.of(1.0, 6.0, 3.0, 10.0, 20.0), List.of(c.ratio(), c.maxPrimaryAmps(),
            c.maxSecondaryAmps(), c.minInputVoltage(), c.maxInputVoltage()));
        TransformerDefinition s = transformer("s_buck");
        // No input-voltage bounds are given, so minInputVoltage is expected to equal
        // outputVoltage, which is 12.
        assertEquals(List.of(7.0, 4.0, 12.0), List.of(s.maxPrimaryAmps(), s.maxSecondaryAmps(), s.minInputVoltage()));
        assertEquals(4.0, transformer("u_transformer").ratio(), "unknown kind is RATIO");
    }

    @Test
    void batteryBehaviourPrecedence() throws IOException {
        // chemistry is expected to override an explicit behaviour, so Li-Ion gives DESTROY despite
        // 'tolerate'.
        write("batteries/chem.json", "{'block': 'b:chem', 'chemistry': 'Li-Ion', 'overvoltageBehavior': 'tolerate'}");
        // Behaviour names are matched regardless of case, and 'Hardy' is expected to mean
        // TOLERATE.
        write("batteries/mode.json", "{'block': 'b:mode', 'overvoltage_behavior': 'Hardy'}");
        write("batteries/fragile.json", "{'block': 'b:fragile', 'overvoltageBehavior': 'fragile'}");
        // The mere presence of overvoltage_hazard forces DESTROY, even with the value none and a
        // chemistry set.
        write("batteries/hazard.json", "{'block': 'b:hazard', 'chemistry': 'lead', 'overvoltage_hazard': 'none'}");
        // With no chemistry, behaviour or hazard key the behaviour defaults to REJECT; charge_amps
        // and dischargeAmps show that mixed spellings are read side by side.
        write("batteries/plain.json", "{'block': 'b:plain', 'min_voltage': 10, 'max_voltage': 14,"
            + " 'stored_voltage': 12, 'charge_amps': 2, 'dischargeAmps': 3}");
        // A chemistry that is not a primitive value makes the whole file fail, so nothing
        // registers for b:bad.
        write("batteries/bad.json", "{'block': 'b:bad', 'chemistry': {'kind': 'lead'}}");
        // Inline battery entries are expected to ignore overvoltageBehavior but still honour
        // chemistry, so nimh gives TOLERATE.
        write("defaults.json", "{'batteries': [{'block': 'b:inline', 'overvoltageBehavior': 'destroy'},"
            + " {'block': 'b:inline_chem', 'chemistry': 'nimh'}]}");

        ElectricsJsonLoader.loadAll(root);

        assertEquals(OvervoltageBehavior.DESTROY, battery(id("b:chem")).overvoltageBehavior(), "chemistry wins");
        assertEquals(OvervoltageBehavior.TOLERATE, battery(id("b:mode")).overvoltageBehavior());
        assertEquals(OvervoltageBehavior.DESTROY, battery(id("b:fragile")).overvoltageBehavior());
        assertEquals(OvervoltageBehavior.DESTROY, battery(id("b:hazard")).overvoltageBehavior(), "hazard key forces DESTROY");
        assertEquals(HazardType.none(), battery(id("b:hazard")).overvoltageHazard());
        BatteryDefinition plain = battery(id("b:plain"));
        assertEquals(List.of(OvervoltageBehavior.REJECT, 10.0, 14.0, 12.0, 2.0, 3.0), List.of(plain.overvoltageBehavior(),
            plain.minVoltage(), plain.maxVoltage(), plain.storedVoltage(), plain.chargeAmps(), plain.dischargeAmps()));
        assertNull(battery(id("b:bad")), "non-primitive chemistry skips the file");
        assertEquals(OvervoltageBehavior.REJECT, battery(id("b:inline")).overvoltageBehavior(), "inline ignores overvoltageBehavior");
        assertEquals(OvervoltageBehavior.TOLERATE, battery(id("b:inline_chem")).overvoltageBehavior());
    }

    @Test
    void defaultsSettingsChangeOnlyWhenPresent() throws IOException {
        // This is set before loading to show that a defaults.json without require_specs leaves the
        // setting as it is.
        ElectricsRegistry.setRequireSpecs(true);
        // A negative default_shock_damage is stored as 0. When defaultMachine and default_machine
        // both appear, the camelCase object is used, so min_voltage is 50 and not 99.
        write("defaults.json", "{'default_shock_damage': -3,"
            + " 'defaultMachine': {'min_voltage': 50, 'amps': 3, 'amps_from_fe': false},"
            + " 'default_machine': {'min_voltage': 99}, 'default_generator': {'fixedVoltage': 48, 'amps': 5}}");

        ElectricsJsonLoader.loadAll(root);

        assertTrue(ElectricsRegistry.requireSpecs(), "absent key keeps the setting");
        assertEquals(0.0, ElectricsRegistry.defaultShockDamage(), "negative stored as zero");
        // requireSpecs is turned off before asking for ids that have no definition of their own;
        // the lookups below then expect the default_machine and default_generator values.
        ElectricsRegistry.setRequireSpecs(false);
        MachineDefinition machine = ElectricsRegistry.machine(id("x:unknown"));
        assertEquals(50.0, machine.minVoltage(), "camelCase object wins");
        // amps_from_fe is false, so the needed amps stay at the fixed 3 whatever the second
        // argument is.
        assertEquals(3.0, machine.ampsNeeded(120, 9999), 1e-9);
        GeneratorDefinition generator = ElectricsRegistry.generator(id("x:unknown"));
        assertEquals(List.of(48.0, 5.0), List.of(generator.voltageNow(0, 0), generator.ampsNow(0, 0)));

        // This overwrites the earlier defaults.json, and an explicit require_specs false must
        // switch the setting back off.
        write("defaults.json", "{'require_specs': false}");
        ElectricsRegistry.setRequireSpecs(true);
        ElectricsJsonLoader.loadAll(root);
        assertFalse(ElectricsRegistry.requireSpecs());
    }

    @Test
    void defaultsInlineArraysLoadAfterDirectoriesAndStopAtAThrow() throws IOException {
        write("cables/x.json", "{'maxAmps': 99}");
        // Among the inline cables, the string and number entries are skipped, the object without
        // an id registers as "cable", and the one with id x replaces the 99 A cable from its
        // folder.
        write("defaults.json", "{'cables': [{'maxAmps': 5}, 'junk', 7, {'id': 'x', 'max_amps': 7}],"
            + " 'externalCables': [{'block': 'a:b'}],"
            + " 'external_cables': [{'max_amps': 3}, {'block': 'a:c', 'bufferFe': 500}],"
            + " 'transformers': [{'mode': 'buck', 'outputVoltage': 12}],"
            + " 'machines': [{'block': 'm:ok'}, {'block': 'm:bad', 'minVoltage': 'high'}, {'block': 'm:after'}],"
            + " 'generators': [{'block': 'g:lost'}]}");

        ElectricsJsonLoader.loadAll(root);

        assertEquals(7.0, cable("x").maxAmps(), "defaults.json runs after the directories");
        assertEquals(5.0, cable("cable").maxAmps(), "inline cable without id");
        assertEquals(2, ElectricsRegistry.cables().size(), "non-object entries skipped");
        assertTrue(ElectricsRegistry.isExternalCable(id("a:b")));
        assertEquals(500, ElectricsRegistry.externalCable(id("a:c")).maxBufferFe(), "both spellings read");
        assertEquals(2, ElectricsRegistry.externalCables().size());
        assertEquals(Kind.BUCK, transformer("transformer_buck").kind());
        assertTrue(ElectricsRegistry.isKnownMachine(id("m:ok")));
        assertFalse(ElectricsRegistry.isKnownMachine(id("m:after")), "a throwing entry ends its array");
        assertFalse(ElectricsRegistry.isKnownGenerator(id("g:lost")), "and every array after it");
    }
}
