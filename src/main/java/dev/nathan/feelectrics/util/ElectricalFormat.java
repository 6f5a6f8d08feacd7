package dev.nathan.feelectrics.util;

import java.util.Locale;

/**
 * Formats electrical quantities with metric (SI) prefixes so gauges read cleanly.
 *
 * <p>Examples: 1_000 + "J" → "1 kJ"; 0.25 + "W" → "0.25 W"; 12_000 + "FE" → "12 kFE".
 * The value is scaled by the matching prefix and printed with at most a few decimals.
 */
public final class ElectricalFormat {
    // Ordered largest → smallest. A value uses the first (largest) prefix it reaches;
    // magnitudes below the smallest threshold fall through to the final (smallest) tier.
    private static final double[] THRESHOLDS = {1e9, 1e6, 1e3, 1e0, 1e-3, 1e-6, 1e-9};
    private static final String[] PREFIXES    = {"G", "M", "k", "", "m", "\u00b5", "n"};

    private ElectricalFormat() { }

    /** Plain numeric form without a unit or prefix: 0.5 → "0.5", 2.0 → "2". */
    public static String plain(double value) {
        if (!Double.isFinite(value)) return "—";
        if (Math.abs(value) < 1e-15) return "0";
        if (Math.abs(value - Math.rint(value)) < 1e-9 && Math.abs(value) < 1e12) {
            return Long.toString((long) Math.rint(value));
        }
        return trimZeros(String.format(Locale.ROOT, "%.4f", value));
    }

    /** SI-prefixed magnitude with no unit: 1_234 → "1.234 k". */
    public static String si(double value) {
        return format(value, null);
    }

    /** SI-prefixed value with a unit: 1_234 + "FE" → "1.234 kFE". */
    public static String si(double value, String unit) {
        return format(value, unit == null ? "" : unit);
    }

    private static String format(double value, String unit) {
        // A null unit means the unit-less form. An empty unit from si(value, unit) is trimmed
        // away, leaving "—".
        if (!Double.isFinite(value)) return unit == null ? "—" : ("— " + unit).trim();
        double abs = Math.abs(value);
        if (abs < 1e-15) return unit == null ? "0" : "0 " + unit;

        // Magnitudes from 1e-15 up to 1e-9 keep the nano prefix, so 2e-12 prints as "0.002 n".
        int tier = PREFIXES.length - 1; // smallest by default
        for (int i = 0; i < THRESHOLDS.length; i++) {
            if (abs >= THRESHOLDS[i]) {
                tier = i;
                break;
            }
        }
        // A magnitude in [0.01, 1000) is shown in plain units without a prefix.
        if (abs >= 0.01 && abs < 1000) tier = 3;
        // Dividing the signed value keeps negatives negative. For example, 0.005 lands in the
        // milli tier and prints as "5 m".
        double scaled = value / THRESHOLDS[tier];
        String prefix = PREFIXES[tier];

        String number = formatScaled(scaled);
        if (unit == null) {
            return prefix.isEmpty() ? number : number + " " + prefix;
        }
        return prefix.isEmpty() ? number + " " + unit : number + " " + prefix + unit;
    }

    private static String formatScaled(double scaled) {
        double abs = Math.abs(scaled);
        if (Math.abs(scaled - Math.rint(scaled)) < 1e-6 && abs < 1e12) {
            return Long.toString((long) Math.rint(scaled));
        }
        String s;
        // Fewer decimals as integer digits grow keeps about four significant figures: 123.456 →
        // "123.5", 12.3456 → "12.35", 1.23456 → "1.235".
        if (abs >= 100) {
            // Locale.ROOT keeps '.' as the decimal separator, which trimZeros depends on.
            s = String.format(Locale.ROOT, "%.1f", scaled);
        } else if (abs >= 10) {
            s = String.format(Locale.ROOT, "%.2f", scaled);
        } else {
            s = String.format(Locale.ROOT, "%.3f", scaled);
        }
        return trimZeros(s);
    }

    private static String trimZeros(String formatted) {
        // Without a decimal point the trailing zeros are integer digits, so "100" must stay "100"
        // and not become "1".
        if (formatted.indexOf('.') < 0) return formatted;
        int end = formatted.length();
        while (end > 0 && formatted.charAt(end - 1) == '0') end--;
        // Drops a dangling point left after stripping zeros, so "2.000" becomes "2".
        if (end > 0 && formatted.charAt(end - 1) == '.') end--;
        return formatted.substring(0, end);
    }
}
