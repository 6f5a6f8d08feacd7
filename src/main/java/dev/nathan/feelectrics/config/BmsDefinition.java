/*
 * Describes a battery management unit: its input ceiling, charge voltage, battery count and
 * current limit. The create factory clamps these values, and regulatedOutput caps an incoming
 * voltage at the charge voltage.
 */
package dev.nathan.feelectrics.config;

public record BmsDefinition(
        String id,
        String displayName,
        double maxInputVoltage,
        double chargeVoltage,
        int maxBatteries,
        double maxAmps,
        HazardType overloadHazard,
        boolean registerBlock) {
    public static BmsDefinition create(String id, String displayName, double maxInputVoltage,
            double chargeVoltage, int maxBatteries, double maxAmps, HazardType overloadHazard,
            boolean registerBlock) {
        double input = Math.max(1.0D, maxInputVoltage);
        // The charge voltage is kept between 1 and the input ceiling. With an input of 14, a
        // charge of 20 becomes 14 and a charge of 0.5 becomes 1.
        double charge = Math.max(1.0D, Math.min(chargeVoltage, input));
        return new BmsDefinition(id, displayName == null || displayName.isBlank() ? title(id) : displayName, input, charge, Math.max(1, maxBatteries), Math.max(0.01D, maxAmps), overloadHazard == null ? HazardType.explosion(2.0F) : overloadHazard, registerBlock);
    }

    public double regulatedOutput(double inputVoltage) {
        // With a charge voltage of 14.4, an input of 12 returns 12, an input of 20 returns 14.4,
        // and 0 or a negative input returns 0.
        return inputVoltage <= 0.0D ? 0.0D : Math.min(inputVoltage, chargeVoltage);
    }

    private static String title(String raw) {
        if (raw == null || raw.isEmpty())
            return "BMS";
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1).replace('_', ' ');
    }
}
