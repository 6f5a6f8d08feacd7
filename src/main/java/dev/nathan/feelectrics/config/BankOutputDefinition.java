/*
 * Holds one battery bank output's settings as an immutable record. The create factory fills in
 * defaults and clamps the limits before building it, and parseWiring turns free text into a wiring
 * mode.
 */
package dev.nathan.feelectrics.config;

public record BankOutputDefinition(
        String id,
        String displayName,
        WiringMode wiring,
        int maxBatteries,
        double maxAmps,
        HazardType overloadHazard,
        boolean registerBlock) {
    public static BankOutputDefinition create(String id, String displayName, WiringMode wiring,
            int maxBatteries, double maxAmps, HazardType overloadHazard, boolean registerBlock) {
        // A null or blank name becomes title(id), a null wiring becomes AUTO, and a null hazard
        // becomes an explosion of 2.0. Limits are raised to a floor: maxBatteries 0 becomes 1, and
        // maxAmps 0 becomes 0.01.
        return new BankOutputDefinition(id, displayName == null || displayName.isBlank() ? title(id) : displayName, wiring == null ? WiringMode.AUTO : wiring, Math.max(1, maxBatteries), Math.max(0.01D, maxAmps), overloadHazard == null ? HazardType.explosion(2.0F) : overloadHazard, registerBlock);
    }

    public static WiringMode parseWiring(String value) {
        if (value == null || value.isBlank())
            return WiringMode.AUTO;
        // Input is trimmed and lowercased, so " Series " gives SERIES. Unknown words fall back to
        // AUTO, as blank input does.
        return switch (value.trim().toLowerCase()) {
            case "series", "serial", "s" -> WiringMode.SERIES;
            case "parallel", "par", "p" -> WiringMode.PARALLEL;
            default -> WiringMode.AUTO;
        };
    }

    private static String title(String raw) {
        if (raw == null || raw.isEmpty())
            return "Bank Output";
        // Only the first character is upper-cased and underscores become spaces, so "lead_bank"
        // becomes "Lead bank".
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1).replace('_', ' ');
    }

    public enum WiringMode {
        AUTO, PARALLEL, SERIES
    }
}
