/*
 * Describes how a generator block's voltage and current are derived from its current FE output and
 * its stored FE. The Mode decides which terms voltageNow and ampsNow add onto the base values, and
 * the sums then go through clampV and clampA. fixed() builds a generator that ignores both inputs.
 */
package dev.nathan.feelectrics.config;

import net.minecraft.resources.ResourceLocation;

public record GeneratorDefinition(
        ResourceLocation blockId,
        Mode mode,
        double fixedVoltage,
        double fixedAmps,
        double voltagePerFe,
        double baseVoltage,
        double ampsPerFe,
        double baseAmps,
        double voltageFromStoredScale,
        double ampsFromStoredScale,
        double maxVoltage,
        double maxAmps
) {
    public enum Mode {
        /** Fixed voltage and amps. */
        FIXED,
        /** Generator FE output sets the curve. */
        FROM_FE_OUTPUT,
        /** From internally stored FE only. */
        FROM_STORED,
        /** Both output and stored FE scale the curve. */
        FROM_BOTH
    }

    public static GeneratorDefinition fixed(ResourceLocation blockId, double voltage, double amps) {
        // The slopes and bases are zero and the caps equal the fixed values, though FIXED mode
        // reads neither.
        return new GeneratorDefinition(blockId, Mode.FIXED, voltage, amps, 0, 0, 0, 0, 0, 0, voltage, amps);
    }

    /**
     * Example for FROM_FE_OUTPUT with baseVoltage 12, voltagePerFe 0.5 and feOutput 100: 12 + 50 =
     * 62, which a maxVoltage of 48 cuts to 48.
     */
    public double voltageNow(int feOutput, int storedFe) {
        return switch (mode) {
            // FIXED bypasses clampV, so fixedVoltage is returned exactly as stored.
            case FIXED -> fixedVoltage;
            case FROM_FE_OUTPUT -> clampV(baseVoltage + feOutput * voltagePerFe);
            case FROM_STORED -> clampV(baseVoltage + storedFe * voltageFromStoredScale);
            case FROM_BOTH -> clampV(baseVoltage + feOutput * voltagePerFe + storedFe * voltageFromStoredScale);
        };
    }

    public double ampsNow(int feOutput, int storedFe) {
        return switch (mode) {
            case FIXED -> fixedAmps;
            case FROM_FE_OUTPUT -> clampA(baseAmps + feOutput * ampsPerFe);
            case FROM_STORED -> clampA(baseAmps + storedFe * ampsFromStoredScale);
            case FROM_BOTH -> clampA(baseAmps + feOutput * ampsPerFe + storedFe * ampsFromStoredScale);
        };
    }

    /**
     * Negative results become 0. A maxVoltage of zero or less means there is no upper cap. clampA
     * applies the same rule to amps.
     */
    private double clampV(double v) {
        return maxVoltage > 0 ? Math.min(maxVoltage, Math.max(0.0D, v)) : Math.max(0.0D, v);
    }

    private double clampA(double a) {
        return maxAmps > 0 ? Math.min(maxAmps, Math.max(0.0D, a)) : Math.max(0.0D, a);
    }
}
