/*
 * Holds a battery block's voltage window, stored voltage, current limits and overvoltage reaction
 * as a record. The create factory normalizes these values, and chemistry maps chemistry or
 * protection keywords to an overvoltage behavior.
 */
package dev.nathan.feelectrics.config;

import net.minecraft.resources.ResourceLocation;

public record BatteryDefinition(
        ResourceLocation blockId,
        double minVoltage,
        double maxVoltage,
        double storedVoltage,
        double chargeAmps,
        double dischargeAmps,
        OvervoltageBehavior overvoltageBehavior,
        HazardType overvoltageHazard) {
    public static BatteryDefinition create(
            ResourceLocation blockId,
            double minVoltage,
            double maxVoltage,
            double storedVoltage,
            double chargeAmps,
            double dischargeAmps,
            OvervoltageBehavior overvoltageBehavior,
            HazardType overvoltageHazard) {
        double min = Math.max(0.0D, minVoltage);
        // The minimum is floored at 0 and the maximum never drops below it. For example, min -3
        // and max 12 give 0 and 12, while min 10 and max 5 give 10 and 10.
        double max = Math.max(min, maxVoltage);
        // A stored voltage of zero or less means the battery starts full at max. A positive value
        // is kept as given and is not clamped to the window.
        double stored = storedVoltage > 0.0D ? storedVoltage : max;
        return new BatteryDefinition(blockId, min, max, stored, Math.max(0.01D, chargeAmps), Math.max(0.01D, dischargeAmps), overvoltageBehavior == null ? OvervoltageBehavior.REJECT : overvoltageBehavior, overvoltageHazard == null ? HazardType.explosion(2.0F) : overvoltageHazard);
    }

    public static OvervoltageBehavior chemistry(String value) {
        if (value == null || value.isBlank())
            return OvervoltageBehavior.REJECT;
        // Hyphens and spaces become underscores, so "Li-Ion" matches "li_ion". Nothing is trimmed,
        // so a leading space turns into an underscore and the value falls to the default.
        return switch (value.toLowerCase().replace('-', '_').replace(' ', '_')) {
            case "lithium", "liion", "li_ion", "lipo", "li_po", "li" -> OvervoltageBehavior.DESTROY;
            case "sodium", "na", "na_ion" -> OvervoltageBehavior.DESTROY;
            case "nickel", "nimh", "ni_mh", "nicad", "ni_cd", "ni" -> OvervoltageBehavior.TOLERATE;
            case "lead", "lead_acid", "sla" -> OvervoltageBehavior.TOLERATE;
            case "fragile", "unprotected" -> OvervoltageBehavior.DESTROY;
            case "hardy", "robust" -> OvervoltageBehavior.TOLERATE;
            case "protect", "protected", "bms" -> OvervoltageBehavior.REJECT;
            // Unrecognized names get REJECT, the same as null or blank input.
            default -> OvervoltageBehavior.REJECT;
        };
    }

    public enum OvervoltageBehavior {
        TOLERATE, REJECT, DESTROY
    }
}
