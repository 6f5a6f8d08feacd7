/*
 * Describes a transformer-style device of three kinds. RATIO multiplies the input voltage by a
 * turns ratio, while BUCK and BOOST hold a fixed output voltage inside an input-voltage window.
 * create normalizes all values, and registryKey (the id plus a kind suffix) is the key
 * ElectricsRegistry stores the definition under. isOperating gates secondaryVoltage and both
 * current conversions, and effectiveRatio relates primary to secondary current so that volts times
 * amps match on both sides.
 */
package dev.nathan.feelectrics.config;

public record TransformerDefinition(
        String id,
        String displayName,
        Kind kind,
        double ratio,
        double maxPrimaryAmps,
        double maxSecondaryAmps,
        double minInputVoltage,
        double maxInputVoltage,
        double outputVoltage,
        HazardType overloadHazard,
        boolean registerBlock
) {
    public enum Kind {
        /** Fixed turns ratio; output scales with input. */
        RATIO,
        /** Buck: steps input down to a fixed output voltage. */
        BUCK,
        /** Boost: steps input up to a fixed output voltage. */
        BOOST
    }

    /**
     * A RATIO device leaves the input window, the output voltage and the secondary amp limit at
     * zero.
     */
    public static TransformerDefinition create(
            String id,
            String displayName,
            double ratio,
            double maxPrimaryAmps,
            HazardType overloadHazard,
            boolean registerBlock
    ) {
        return create(id, displayName, Kind.RATIO, ratio, maxPrimaryAmps, 0.0D, 0.0D, 0.0D, 0.0D, overloadHazard, registerBlock);
    }

    /**
     * Passes a ratio of 0, which create turns into 1.0. Regulated kinds never read that ratio
     * through effectiveRatio.
     */
    public static TransformerDefinition buck(
            String id,
            String displayName,
            double minInputVoltage,
            double maxInputVoltage,
            double outputVoltage,
            double maxPrimaryAmps,
            double maxSecondaryAmps,
            HazardType overloadHazard,
            boolean registerBlock
    ) {
        return create(id, displayName, Kind.BUCK, 0.0D, maxPrimaryAmps, maxSecondaryAmps,
                minInputVoltage, maxInputVoltage, outputVoltage, overloadHazard, registerBlock);
    }

    public static TransformerDefinition boost(
            String id,
            String displayName,
            double minInputVoltage,
            double maxInputVoltage,
            double outputVoltage,
            double maxPrimaryAmps,
            double maxSecondaryAmps,
            HazardType overloadHazard,
            boolean registerBlock
    ) {
        return create(id, displayName, Kind.BOOST, 0.0D, maxPrimaryAmps, maxSecondaryAmps,
                minInputVoltage, maxInputVoltage, outputVoltage, overloadHazard, registerBlock);
    }

    public static TransformerDefinition create(
            String id,
            String displayName,
            Kind kind,
            double ratio,
            double maxPrimaryAmps,
            double maxSecondaryAmps,
            double minInputVoltage,
            double maxInputVoltage,
            double outputVoltage,
            HazardType overloadHazard,
            boolean registerBlock
    ) {
        // A null kind becomes RATIO and a zero ratio becomes 1.0. A negative ratio is kept.
        Kind resolvedKind = kind == null ? Kind.RATIO : kind;
        double resolvedRatio = ratio == 0.0D ? 1.0D : ratio;
        double minIn = Math.max(0.0D, minInputVoltage);
        double maxIn = Math.max(minIn, maxInputVoltage);
        double outV = Math.max(0.0D, outputVoltage);
        // For regulated kinds only, this fills in missing window limits. A maximum below 1 V is
        // raised to max(minIn, outV). A non-positive minimum becomes outV for BUCK and 1 for
        // BOOST. For example, a buck built with (0, 0, 12) gets the window 12..12, and a boost
        // built with (0, 0, 48) gets 1..48.
        if (resolvedKind != Kind.RATIO) {
            if (maxIn < 1.0D) {
                maxIn = Math.max(minIn, outV);
            }
            if (minIn <= 0.0D && outV > 0.0D) {
                minIn = resolvedKind == Kind.BUCK ? outV : 1.0D;
            }
        }
        return new TransformerDefinition(
                id,
                displayName == null || displayName.isBlank() ? title(id, switch (resolvedKind) {
                    case RATIO -> "Transformer";
                    case BUCK -> "Buck Converter";
                    case BOOST -> "Boost Converter";
                }) : displayName,
                resolvedKind,
                resolvedRatio,
                Math.max(0.01D, maxPrimaryAmps),
                Math.max(0.0D, maxSecondaryAmps),
                minIn,
                maxIn,
                outV,
                overloadHazard == null ? HazardType.explosion(2.0F) : overloadHazard,
                registerBlock
        );
    }

    public boolean isRegulated() {
        return kind != Kind.RATIO;
    }

    /** Block id suffix for this device kind. */
    public String blockSuffix() {
        return switch (kind) {
            case RATIO -> "_transformer";
            case BUCK -> "_buck";
            case BOOST -> "_boost";
        };
    }

    /**
     * For example, id "hv" with kind BUCK gives "hv_buck", the key ElectricsRegistry.transformer
     * resolves.
     */
    public String registryKey() {
        return id() + blockSuffix();
    }

    public String deviceLabel() {
        return switch (kind) {
            case RATIO -> "Transformer";
            case BUCK -> "Buck";
            case BOOST -> "Boost";
        };
    }

    public boolean inputUndervoltage(double inputVoltage) {
        // Input at or below 0.5 V counts as a dead bus rather than undervoltage. The 1e-6 margin
        // prevents rounding from tripping the check exactly at the limit.
        return isRegulated() && inputVoltage > 0.5D && inputVoltage < minInputVoltage - 1.0e-6D;
    }

    public boolean inputOvervoltage(double inputVoltage) {
        // A maxInputVoltage of 0 turns the overvoltage check off.
        return isRegulated() && maxInputVoltage > 0.0D && inputVoltage > maxInputVoltage + 1.0e-6D;
    }

    public boolean isOperating(double inputVoltage) {
        // At or below 0.5 V no kind operates. RATIO devices have no input window beyond that.
        if (inputVoltage <= 0.5D) {
            return false;
        }
        if (!isRegulated()) {
            return true;
        }
        return !inputUndervoltage(inputVoltage) && !inputOvervoltage(inputVoltage);
    }

    /** Turns ratio for the current bus voltage (regulated kinds lock output voltage). */
    public double effectiveRatio(double inputVoltage) {
        // Regulated kinds return out / in, e.g. 12 V out from 48 V in gives 0.25. Below 0.5 V on
        // either side they return 1.0, which avoids dividing by zero.
        if (!isRegulated()) {
            return ratio;
        }
        if (inputVoltage < 0.5D || outputVoltage < 0.5D) {
            return 1.0D;
        }
        return outputVoltage / inputVoltage;
    }

    public double secondaryVoltage(double inputVoltage) {
        if (!isOperating(inputVoltage)) {
            return 0.0D;
        }
        if (isRegulated()) {
            return outputVoltage;
        }
        // For example, a ratio of 0.5 turns 120 V into 60 V.
        return inputVoltage * ratio;
    }

    public double secondaryAmps(double primaryAmps) {
        // Uses 0 V as the input, so BUCK and BOOST always give 0 here. Only RATIO devices get a
        // real value.
        return secondaryAmps(primaryAmps, 0.0D);
    }

    public double secondaryAmps(double primaryAmps, double inputVoltage) {
        if (primaryAmps <= 0.0D) {
            return 0.0D;
        }
        if (isRegulated() && !isOperating(inputVoltage)) {
            return 0.0D;
        }
        double ratioAbs = Math.abs(effectiveRatio(inputVoltage));
        if (ratioAbs < 1.0e-9D) {
            return 0.0D;
        }
        // Secondary current is primary current divided by the ratio. In the 48 V to 12 V buck, 2 A
        // in gives 2 / 0.25 = 8 A out. A ratio near zero returns 0 instead of an enormous current.
        return primaryAmps / ratioAbs;
    }

    public double primaryAmps(double secondaryAmps, double inputVoltage) {
        if (secondaryAmps <= 0.0D) {
            return 0.0D;
        }
        if (isRegulated() && !isOperating(inputVoltage)) {
            return 0.0D;
        }
        double ratioAbs = Math.abs(effectiveRatio(inputVoltage));
        // This is the inverse of secondaryAmps, e.g. 8 A × 0.25 = 2 A. Multiplying needs no
        // near-zero guard.
        return secondaryAmps * ratioAbs;
    }

    private static String title(String id, String fallback) {
        if (id == null || id.isEmpty()) {
            return fallback;
        }
        // Capitalizes only the first character and turns underscores into spaces.
        return Character.toUpperCase(id.charAt(0)) + id.substring(1).replace('_', ' ');
    }
}
