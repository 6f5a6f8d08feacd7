/*
 * Holds a combiner's name, current limit and overload hazard. Its create factory supplies a name
 * from the id, a 0.01 amp floor and a default explosion of 2.0.
 */
package dev.nathan.feelectrics.config;

public record CombinerDefinition(
        String id,
        String displayName,
        double maxAmps,
        HazardType overloadHazard,
        boolean registerBlock) {
    public static CombinerDefinition create(String id, String displayName, double maxAmps,
            HazardType overloadHazard, boolean registerBlock) {
        return new CombinerDefinition(id, displayName == null || displayName.isBlank() ? title(id) : displayName,
                Math.max(0.01D, maxAmps),
                overloadHazard == null ? HazardType.explosion(2.0F) : overloadHazard, registerBlock);
    }

    private static String title(String raw) {
        if (raw == null || raw.isEmpty())
            return "Combiner";
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1).replace('_', ' ');
    }
}
