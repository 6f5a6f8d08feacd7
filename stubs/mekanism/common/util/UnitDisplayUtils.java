// Stand-in for Mekanism's UnitDisplayUtils: energy units and their worth in joules.
package mekanism.common.util;

public final class UnitDisplayUtils {
    private UnitDisplayUtils() {}

    public enum EnergyUnit {
        FORGE_ENERGY(2.5);

        private final double joulesPerUnit;

        EnergyUnit(double joulesPerUnit) { this.joulesPerUnit = joulesPerUnit; }

        /** Joules in this many units, rounded down. */
        public long convertFrom(long amount) { return (long) (amount * joulesPerUnit); }

        /** Units in this many joules, rounded down and capped at Integer.MAX_VALUE. */
        public int convertToAsInt(long joules) { return (int) Math.min(Integer.MAX_VALUE, (long) (joules / joulesPerUnit)); }
    }
}
