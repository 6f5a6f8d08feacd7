/*
 * Holds one cable type's limits and look as a record, and its create factory fills in defaults
 * before building it.
 */
package dev.nathan.feelectrics.config;

public record CableDefinition(
        String id,
        String displayName,
        String color,
        double maxAmps,
        double resistancePerBlock,
        HazardType overloadHazard,
        double shockDamage,
        boolean registerBlock) {
    public static CableDefinition create(String id, String displayName, String color, double maxAmps,
            double resistancePerBlock, HazardType overloadHazard, double shockDamage,
            boolean registerBlock) {
        // A blank color defaults to "#B87333" and a null hazard to an explosion of 1.5. Resistance
        // and shock damage are floored at 0 and maxAmps at 0.01.
        return new CableDefinition(id, displayName == null || displayName.isBlank() ? title(id) : displayName, color == null || color.isBlank() ? "#B87333" : color, Math.max(0.01D, maxAmps), Math.max(0.0D, resistancePerBlock), overloadHazard == null ? HazardType.explosion(1.5F) : overloadHazard, Math.max(0.0D, shockDamage), registerBlock);
    }

    private static String title(String raw) {
        if (raw == null || raw.isEmpty())
            return "Cable";
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1).replace('_', ' ');
    }
}
