/*
 * Holds the electrical rules for a cable block from another mod. create normalizes raw config
 * values, and asCableDefinition converts the record into the mod's CableDefinition so that
 * ElectricsRegistry.cableRulesFor can treat both kinds of cable alike.
 */
package dev.nathan.feelectrics.config;

import net.minecraft.resources.ResourceLocation;

/**
 * A cable block from outside this mod, registered in {@link ElectricsRegistry#externalCables()}
 * rather than {@link ElectricsRegistry#cables()}.
 */
public record ExternalCableDefinition(
        ResourceLocation blockId,
        double maxAmps,
        double resistancePerBlock,
        HazardType overloadHazard,
        double shockDamage,
        int maxBufferFe
) {
    public static ExternalCableDefinition create(
            ResourceLocation blockId,
            double maxAmps,
            double resistancePerBlock,
            HazardType overloadHazard,
            double shockDamage
    ) {
        // Passing 0 as the buffer makes the full overload derive it from the ampacity.
        return create(blockId, maxAmps, resistancePerBlock, overloadHazard, shockDamage, 0);
    }

    public static ExternalCableDefinition create(
            ResourceLocation blockId,
            double maxAmps,
            double resistancePerBlock,
            HazardType overloadHazard,
            double shockDamage,
            int maxBufferFe
    ) {
        // The ampacity floor of 0.01 keeps the ampacity, and the buffer scaled from it, above
        // zero. For example, 0 A becomes 0.01 A.
        double safeAmps = Math.max(0.01D, maxAmps);
        // A buffer of zero or less selects the default size, and Math.max(1, …) below still guards
        // the result.
        int buffer = maxBufferFe > 0 ? maxBufferFe : defaultBufferFe(safeAmps);
        // A null hazard defaults to an explosion of power 1.5. Resistance and shock damage are
        // floored at zero.
        return new ExternalCableDefinition(
                blockId,
                safeAmps,
                Math.max(0.0D, resistancePerBlock),
                overloadHazard == null ? HazardType.explosion(1.5F) : overloadHazard,
                Math.max(0.0D, shockDamage),
                Math.max(1, buffer)
        );
    }

    /** Default buffer size scaled from max ampacity, at least 256 FE. */
    public static int defaultBufferFe(double maxAmps) {
        // The buffer is 480 FE per amp, rounded up. For example, 2 A gives 960 FE, while 0.5 A
        // gives 240, which is raised to 256.
        return Math.max(256, (int) Math.ceil(Math.max(0.01D, maxAmps) * 480.0D));
    }

    /**
     * Passes the block id's path and its full string form, a fixed grey colour string and false.
     * maxBufferFe is not carried into the result.
     */
    public CableDefinition asCableDefinition() {
        return CableDefinition.create(
                blockId.getPath(),
                blockId.toString(),
                "#888888",
                maxAmps,
                resistancePerBlock,
                overloadHazard,
                shockDamage,
                false
        );
    }
}
