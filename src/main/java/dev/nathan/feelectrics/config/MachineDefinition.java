/*
 * Holds a consuming block's acceptable voltage window, its current draw and its overvoltage
 * hazard. create normalizes the raw values, and ampsNeeded computes the draw at a given voltage.
 */
package dev.nathan.feelectrics.config;

import net.minecraft.resources.ResourceLocation;

public record MachineDefinition(
        ResourceLocation blockId,
        double minVoltage,
        double maxVoltage,
        double drawAmps,
        boolean ampsFromFeDemand,
        HazardType overvoltageHazard
) {
    public static MachineDefinition create(
            ResourceLocation blockId,
            double minVoltage,
            double maxVoltage,
            double drawAmps,
            boolean ampsFromFeDemand,
            HazardType overvoltageHazard
    ) {
        double min = Math.max(0.0D, minVoltage);
        // The minimum is floored at 0 and the maximum is raised to at least the minimum. For
        // example, a min of 50 and a max of 20 give the window 50..50.
        double max = Math.max(min, maxVoltage);
        return new MachineDefinition(
                blockId,
                min,
                max,
                Math.max(0.01D, drawAmps),
                ampsFromFeDemand,
                overvoltageHazard == null ? HazardType.explosion(2.0F) : overvoltageHazard
        );
    }

    /**
     * In FE-demand mode the draw is feDemand / voltage, floored at 0.01. For example, 240 FE at
     * 120 V gives 2 A, and zero demand gives 0.01. At or below 0.01 V the draw is 0, which avoids
     * dividing by a near-zero voltage.
     */
    public double ampsNeeded(double voltage, int feDemand) {
        if (ampsFromFeDemand) {
            if (voltage <= 0.01D) {
                return 0.0D;
            }
            return Math.max(0.01D, feDemand / voltage);
        }
        return drawAmps;
    }
}
