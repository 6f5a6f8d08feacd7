/*
 * Checks how the definition factories repair bad input and how the shared text parsers map strings
 * to enums and hazards. Zero or negative amps become 0.01, and negative resistance, shock and
 * minimum voltages become 0. Blank names are derived from the id or replaced by the type's default
 * name, and a maximum below its minimum is raised to meet it. Parameterised cases list accepted
 * spellings with their results, including null and unknown words that fall back to a default.
 */
package dev.nathan.feelectrics.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.nathan.feelectrics.config.BankOutputDefinition.WiringMode;
import dev.nathan.feelectrics.config.BatteryDefinition.OvervoltageBehavior;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Clamping in the definition factories and the text parsers the JSON and KubeJS paths share. */
class DefinitionRulesTest {
    private static final ResourceLocation BLOCK = ResourceLocation.fromNamespaceAndPath("mymod", "thing");

    @Test
    void cableCombinerBmsAndBankOutputFactoriesClamp() {
        // A blank display name is derived from the id ("heavy_wire" becomes "Heavy wire") and a
        // blank colour becomes #B87333. Amps -5 is floored to 0.01, resistance and shock to 0, and
        // a null hazard becomes a 1.5 explosion.
        CableDefinition cable = CableDefinition.create("heavy_wire", " ", "", -5, -1, null, -2, true);
        assertEquals(List.of("Heavy wire", "#B87333", 0.01, 0.0, 0.0, HazardType.explosion(1.5F)), List.of(cable.displayName(),
            cable.color(), cable.maxAmps(), cable.resistancePerBlock(), cable.shockDamage(), cable.overloadHazard()));
        // With neither id nor name, the type's default name is used.
        assertEquals("Cable", CableDefinition.create(null, null, null, 1, 0, null, 0, false).displayName());

        // Combiners default to a 2.0 explosion, unlike a cable's 1.5.
        CombinerDefinition combiner = CombinerDefinition.create("", null, 0, null, true);
        assertEquals(List.of("Combiner", 0.01, HazardType.explosion(2.0F)),
            List.of(combiner.displayName(), combiner.maxAmps(), combiner.overloadHazard()));

        // The arguments are max input 48 and charge 60; charge is capped at the 48 V input limit,
        // 0 batteries becomes 1 and -1 A becomes 0.01.
        BmsDefinition bms = BmsDefinition.create("pack_bms", null, 48, 60, 0, -1, null, true);
        assertEquals(List.of("Pack bms", 48.0, 1, 0.01, HazardType.explosion(2.0F)), List.of(bms.displayName(),
            bms.chargeVoltage(), bms.maxBatteries(), bms.maxAmps(), bms.overloadHazard()));
        // An input of 0.2 V is raised to 1 V and a charge voltage of 0 ends at 1 V too.
        BmsDefinition floored = BmsDefinition.create(null, "", 0.2, 0, 4, 10, null, false);
        assertEquals(List.of("BMS", 1.0, 1.0), List.of(floored.displayName(), floored.maxInputVoltage(), floored.chargeVoltage()));

        // A null wiring mode becomes AUTO, -3 batteries becomes 1 and 0 A becomes 0.01.
        BankOutputDefinition bank = BankOutputDefinition.create("charge_port", null, null, -3, 0, null, true);
        assertEquals(List.of("Charge port", WiringMode.AUTO, 1, 0.01, HazardType.explosion(2.0F)), List.of(bank.displayName(),
            bank.wiring(), bank.maxBatteries(), bank.maxAmps(), bank.overloadHazard()));
        assertEquals("Bank Output", BankOutputDefinition.create(null, " ", WiringMode.SERIES, 2, 5, null, false).displayName());
    }

    @ParameterizedTest
    @CsvSource(nullValues = "NULL", value = {
        "' Series ', SERIES",
        "P,          PARALLEL",
        "serial,     SERIES",
        "NULL,       AUTO",
        "mesh,       AUTO",
    })
    void wiringParsesTrimmedAndFallsBackToAuto(String raw, WiringMode expected) {
        // Input is trimmed and matched without regard to case; "P" and "serial" are accepted short
        // forms, and null or unknown words give AUTO.
        assertEquals(expected, BankOutputDefinition.parseWiring(raw));
    }

    @Test
    void machineAndBatteryFactoriesKeepMinBelowMax() {
        // A max of 10 below the min of 12 is raised to 12, and 0 A becomes 0.01.
        MachineDefinition machine = MachineDefinition.create(BLOCK, 12, 10, 0, false, null);
        assertEquals(List.of(12.0, 12.0, 0.01, HazardType.explosion(2.0F)), List.of(machine.minVoltage(),
            machine.maxVoltage(), machine.drawAmps(), machine.overvoltageHazard()));
        assertEquals(0.0, MachineDefinition.create(BLOCK, -5, 10, 1, false, null).minVoltage());

        // A max of 10 is raised to the min of 12, stored 0 takes the max, both amps floor to 0.01,
        // and a null behaviour becomes REJECT.
        BatteryDefinition battery = BatteryDefinition.create(BLOCK, 12, 10, 0, 0, -1, null, null);
        assertEquals(List.of(12.0, 12.0, 0.01, 0.01, OvervoltageBehavior.REJECT, HazardType.explosion(2.0F)),
            List.of(battery.maxVoltage(), battery.storedVoltage(), battery.chargeAmps(), battery.dischargeAmps(),
                battery.overvoltageBehavior(), battery.overvoltageHazard()), "stored <= 0 starts full");
        // A min of -3 becomes 0, while stored 20 lies in range and is kept.
        BatteryDefinition partly = BatteryDefinition.create(BLOCK, -3, 48, 20, 5, 5, OvervoltageBehavior.TOLERATE, null);
        assertEquals(List.of(0.0, 20.0), List.of(partly.minVoltage(), partly.storedVoltage()));
    }

    @ParameterizedTest
    @CsvSource(nullValues = "NULL", value = {
        "Li-Ion,    DESTROY",
        "Lead Acid, TOLERATE",
        "NiMH,      TOLERATE",
        "na_ion,    DESTROY",
        "unprotected, DESTROY",
        "robust,    TOLERATE",
        "bms,       REJECT",
        "' lithium', REJECT",
        "NULL,      REJECT",
        "graphene,  REJECT",
    })
    void chemistryMapsToOvervoltageBehaviour(String raw, OvervoltageBehavior expected) {
        // Lithium-style and unprotected chemistries destroy, lead, NiMH and robust tolerate, and
        // bms, unknown words and null reject; a leading space, as in " lithium", also gives
        // REJECT.
        assertEquals(expected, BatteryDefinition.chemistry(raw));
    }

    @Test
    void externalCableBufferAndCableRules() {
        // The default buffer is 480 × amps rounded up, with a floor of 256: 2 A gives 960, 2.001 A
        // gives 960.48 and so 961, and 0.5 A gives 240, raised to 256.
        assertEquals(List.of(960, 961, 256), List.of(ExternalCableDefinition.defaultBufferFe(2),
            ExternalCableDefinition.defaultBufferFe(2.001), ExternalCableDefinition.defaultBufferFe(0.5)));
        assertEquals(1440, ExternalCableDefinition.create(BLOCK, 3, 0.1, null, 1).maxBufferFe());
        // A negative buffer falls back to the default for 3 A, 480 × 3 = 1440.
        assertEquals(1440, ExternalCableDefinition.create(BLOCK, 3, 0.1, null, 1, -7).maxBufferFe());
        // An explicit positive buffer is kept even below the 256 floor that applies to defaults.
        assertEquals(100, ExternalCableDefinition.create(BLOCK, 3, 0.1, null, 1, 100).maxBufferFe());
        // Amps -1 becomes 0.01, and buffer 0 takes the default for 0.01 A (4.8), raised to 256.
        ExternalCableDefinition clamped = ExternalCableDefinition.create(BLOCK, -1, -1, null, -1, 0);
        assertEquals(List.of(0.01, 256, 0.0, 0.0, HazardType.explosion(1.5F)), List.of(clamped.maxAmps(),
            clamped.maxBufferFe(), clamped.resistancePerBlock(), clamped.shockDamage(), clamped.overloadHazard()));

        // The cable view uses the block path as id and the full id as display name, colour #888888
        // and registerBlock false, while hazard, resistance and shock carry over.
        CableDefinition rules = ExternalCableDefinition.create(BLOCK, 24, 0.2, HazardType.fire(3), 4).asCableDefinition();
        assertEquals(List.of("thing", "mymod:thing", "#888888", 24.0, 0.2, HazardType.fire(3), 4.0, false),
            List.of(rules.id(), rules.displayName(), rules.color(), rules.maxAmps(), rules.resistancePerBlock(),
                rules.overloadHazard(), rules.shockDamage(), rules.registerBlock()));
    }

    @ParameterizedTest
    @CsvSource(nullValues = "NULL", value = {
        "NULL,                 0,  NONE,      0, NULL",
        "NONE,                 5,  NONE,      0, NULL",
        "Break_Only,           5,  BREAK,     0, NULL",
        "fire,                 0,  FIRE,      4, NULL",
        "FIRE,                 3,  FIRE,      3, NULL",
        "explode,             -1,  EXPLOSION, 2, NULL",
        "explosion,            5,  EXPLOSION, 5, NULL",
        "lightning,            5,  LIGHTNING, 0, NULL",
        "function:mymod:zap,   5,  FUNCTION,  0, mymod:zap",
        "mcfunction:zap,       5,  FUNCTION,  0, minecraft:zap",
        "mymod:zap,            5,  FUNCTION,  0, mymod:zap",
        "boom,                 5,  BREAK,     0, NULL",
    })
    void hazardParse(String raw, float defaultPower, HazardType.Kind kind, float power, String function) {
        // Empty, none, lightning and function kinds carry power 0 whatever the default. Fire with
        // default 0 gets 4, explosion with -1 gets 2, and a positive default is kept.
        // "mcfunction:" ids land in the minecraft namespace, a bare namespaced id is a function,
        // and unknown words such as "boom" give BREAK.
        HazardType hazard = HazardType.parse(raw, defaultPower);
        assertEquals(kind, hazard.kind());
        assertEquals(power, hazard.power(), 1e-6);
        if (function == null) {
            assertNull(hazard.functionId());
        } else {
            assertEquals(ResourceLocation.parse(function), hazard.functionId());
        }
    }
}
