/*
 * Tests the electrical maths on the definitions: transformer and converter input windows and
 * secondary values, generator voltage and current curves, machine current demand and BMS output
 * limiting. The buck and boost helpers build converters with 32 A primary limits and leave every
 * other field defaulted. Inputs of 0.5 V and below count as off for transformers, so the window
 * checks tell "off" apart from undervoltage. Each assertion carries a worked number from its
 * definition's fields.
 */
package dev.nathan.feelectrics.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.nathan.feelectrics.config.GeneratorDefinition.Mode;
import dev.nathan.feelectrics.config.TransformerDefinition.Kind;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Transformer and converter maths, generator supply curves, machine draw and BMS regulation. */
class DeviceMathsTest {
    private static final ResourceLocation BLOCK = ResourceLocation.fromNamespaceAndPath("mymod", "gen");
    private static final double EPS = 1e-9;

    private static TransformerDefinition buck(double min, double max, double out) {
        return TransformerDefinition.buck("b", null, min, max, out, 32, 0, null, true);
    }

    private static TransformerDefinition boost(double min, double max, double out) {
        return TransformerDefinition.boost("b", null, min, max, out, 32, 0, null, true);
    }

    @Test
    void transformerFactoryDefaults() {
        // Short form: ratio 0 becomes 1, 0 A becomes 0.01 and a blank name comes from the id.
        TransformerDefinition ratio = TransformerDefinition.create("step_up", "", 0, 0, null, true);
        assertEquals(List.of(1.0, "Step up", 0.01, HazardType.explosion(2.0F)), List.of(ratio.ratio(),
            ratio.displayName(), ratio.maxPrimaryAmps(), ratio.overloadHazard()), "zero ratio becomes 1");
        // A buck with no window takes its 12 V output as both limits.
        TransformerDefinition buckOut = buck(0, 0, 12);
        assertEquals(List.of(12.0, 12.0), List.of(buckOut.minInputVoltage(), buckOut.maxInputVoltage()), "buck: 12 to 12 V");
        // A boost min of 0 becomes 1, and a max of 0.5 lies below that and becomes the 48 V
        // output.
        TransformerDefinition boostOut = boost(0, 0.5, 48);
        assertEquals(List.of(1.0, 48.0), List.of(boostOut.minInputVoltage(), boostOut.maxInputVoltage()), "boost: 1 to 48 V");

        // Long-form arguments run ratio, primary amps, secondary amps, min input, max input and
        // output; -3, -10 and -48 all floor to 0, and a null id gives the kind's default name.
        TransformerDefinition negatives = TransformerDefinition.create(null, null, Kind.BOOST, 0, 5, -3, -10, -20, -48, null, true);
        assertEquals(List.of(0.0, 0.0, 0.0, "Boost Converter"), List.of(negatives.maxSecondaryAmps(),
            negatives.minInputVoltage(), negatives.outputVoltage(), negatives.displayName()));
        assertEquals("Buck Converter", TransformerDefinition.create("", null, Kind.BUCK, 0, 1, 0, 0, 0, 0, null, true).displayName());
        assertEquals(Kind.RATIO, TransformerDefinition.create("t", null, null, 2, 1, 0, 0, 0, 0, null, true).kind());
    }

    @Test
    void inputWindowDecidesWhenRegulatedKindsOperate() {
        TransformerDefinition buck = buck(20, 60, 12);
        // 0.5 V counts as off, so it is neither operating nor undervoltage.
        assertFalse(buck.isOperating(0.5) || buck.inputUndervoltage(0.5), "0.5 V is off, not undervoltage");
        assertTrue(buck.inputUndervoltage(12) && !buck.isOperating(12));
        assertTrue(buck.isOperating(20) && buck.isOperating(60), "window edges operate");
        assertTrue(buck.inputOvervoltage(60.1) && !buck.isOperating(60.1));
        TransformerDefinition noMax = TransformerDefinition.create("n", null, Kind.BUCK, 0, 1, 0, 0, 0, 0, null, true);
        // With max input 0 no overvoltage is reported however high the input is.
        assertFalse(noMax.inputOvervoltage(1_000_000), "max 0 disables the check");

        // RATIO ignores its 100–200 V window and works from 0.6 V up.
        TransformerDefinition ratio = TransformerDefinition.create("r", null, Kind.RATIO, 2, 10, 0, 100, 200, 0, null, true);
        assertFalse(ratio.isOperating(0.5));
        assertTrue(ratio.isOperating(0.6) && !ratio.inputUndervoltage(10) && !ratio.inputOvervoltage(1000), "no window for RATIO");
    }

    @Test
    void secondaryVoltageAndCurrent() {
        TransformerDefinition ratio = TransformerDefinition.create("r", null, 2, 10, null, true);
        // Ratio 2 doubles 120 V to 240 V, while 0.4 V is off and gives 0.
        assertEquals(List.of(240.0, 0.0), List.of(ratio.secondaryVoltage(120), ratio.secondaryVoltage(0.4)));
        // Secondary amps are 10 / 2 = 5, and feeding 10 A out at ratio 2 draws 10 × 2 = 20 A in.
        assertEquals(List.of(5.0, 0.0, 20.0), List.of(ratio.secondaryAmps(10), ratio.secondaryAmps(0), ratio.primaryAmps(10, 120)));
        assertEquals(5.0, TransformerDefinition.create("r", null, -2, 10, null, true).secondaryAmps(10), "uses |ratio|");
        // A ratio of 1e-12 yields 0 A rather than a huge current.
        assertEquals(0.0, TransformerDefinition.create("r", null, 1e-12, 10, null, true).secondaryAmps(10));

        TransformerDefinition buck = buck(20, 60, 12);
        // Inside 20–60 V the output holds at 12 V; 70 V is over the window and gives 0.
        assertEquals(List.of(12.0, 12.0, 0.0), List.of(buck.secondaryVoltage(48), buck.secondaryVoltage(25), buck.secondaryVoltage(70)));
        // Power is conserved: 10 A at 48 V in gives 10 × 48 / 12 = 40 A out. The one-argument form
        // gives 0 for this buck, and 70 V is outside the window.
        assertEquals(List.of(40.0, 0.0, 0.0), List.of(buck.secondaryAmps(10, 48), buck.secondaryAmps(10), buck.secondaryAmps(10, 70)));

        TransformerDefinition boost = boost(10, 20, 48);
        // 30 V lies outside the 10–20 V window, and 0 A out needs nothing in.
        assertEquals(List.of(8.0, 0.0, 0.0), List.of(boost.primaryAmps(2, 12), boost.primaryAmps(2, 30), boost.primaryAmps(0, 12)),
            "48 V boost fed 12 V: 2 A out draws 8 A in");
    }

    private static GeneratorDefinition curve(Mode mode, double maxV, double maxA) {
        // base 10 V / 1 A, 0.5 V and 0.1 A per FE/t output, 0.01 V and 0.002 A per stored FE
        return new GeneratorDefinition(BLOCK, mode, 99, 99, 0.5, 10, 0.1, 1, 0.01, 0.002, maxV, maxA);
    }

    @Test
    void generatorCurvesPickTheirInputsAndClamp() {
        // A fixed generator ignores both FE/t output and stored FE.
        GeneratorDefinition fixed = GeneratorDefinition.fixed(BLOCK, 120, 8);
        assertEquals(120.0, fixed.voltageNow(500, 100_000), EPS);
        assertEquals(8.0, fixed.ampsNow(500, 100_000), EPS);
        assertEquals(120.0, fixed.maxVoltage(), EPS);

        GeneratorDefinition both = curve(Mode.FROM_BOTH, 0, 0);
        // FROM_BOTH adds base 10, 0.5 × 40 FE/t and 0.01 × 1000 stored; current is 1 + 0.1 × 40 +
        // 0.002 × 1000. Max 0 leaves the result uncapped.
        assertEquals(40.0, both.voltageNow(40, 1000), EPS, "10 + 20 + 10, no upper bound");
        assertEquals(7.0, both.ampsNow(40, 1000), EPS, "1 + 4 + 2");

        GeneratorDefinition output = curve(Mode.FROM_FE_OUTPUT, 0, 0);
        // Only the FE/t term counts: 10 + 20 V and 1 + 4 A.
        assertEquals(30.0, output.voltageNow(40, 1000), EPS);
        assertEquals(5.0, output.ampsNow(40, 1000), EPS);

        GeneratorDefinition stored = curve(Mode.FROM_STORED, 0, 0);
        // Only the stored term counts: 10 + 10 V and 1 + 2 A.
        assertEquals(20.0, stored.voltageNow(40, 1000), EPS);
        assertEquals(3.0, stored.ampsNow(40, 1000), EPS);

        GeneratorDefinition capped = curve(Mode.FROM_BOTH, 25, 2.5);
        // The uncapped 40 V and 7 A are cut to the 25 V and 2.5 A maxima.
        assertEquals(25.0, capped.voltageNow(40, 1000), EPS);
        assertEquals(2.5, capped.ampsNow(40, 1000), EPS);

        GeneratorDefinition negative = new GeneratorDefinition(BLOCK, Mode.FROM_FE_OUTPUT, 0, 0, 1, -50, 1, -50, 0, 0, 100, 100);
        // Base -50 plus 1 × 10 FE/t gives -40, clamped to 0.
        assertEquals(0.0, negative.voltageNow(10, 0), EPS, "never negative");
        assertEquals(0.0, negative.ampsNow(10, 0), EPS);
    }

    @Test
    void machineAmpsNeeded() {
        MachineDefinition fromFe = MachineDefinition.create(BLOCK, 0, 240, 3, true, null);
        // Drawing from FE, current is FE over voltage: 480 / 120 = 4 A. A supply of 0.01 V is off
        // and needs 0, and 0 FE still asks for the 0.01 A floor.
        assertEquals(4.0, fromFe.ampsNeeded(120, 480), EPS, "480 FE at 120 V needs 4 A");
        assertEquals(0.0, fromFe.ampsNeeded(0.01, 480), EPS);
        assertEquals(0.01, fromFe.ampsNeeded(120, 0), EPS);

        MachineDefinition fixed = MachineDefinition.create(BLOCK, 0, 240, 3, false, null);
        // With the FE option off, the configured 3 A is drawn even at 0 V.
        assertEquals(3.0, fixed.ampsNeeded(0, 480), EPS);
    }

    @Test
    void bmsRegulatesDownToChargeVoltage() {
        BmsDefinition bms = BmsDefinition.create("bms", null, 60, 48, 4, 10, null, true);
        // Max input 60, charge 48: 60 V in is held down to 48, 30 V passes through unchanged and a
        // negative input gives 0.
        assertEquals(48.0, bms.regulatedOutput(60), EPS);
        assertEquals(30.0, bms.regulatedOutput(30), EPS);
        assertEquals(0.0, bms.regulatedOutput(-5), EPS);
    }
}
