/*
 * Describes what happens when a device is overloaded: the kind, a power value set by the fire and
 * explosion factories, and a function id used only by FUNCTION. The factories build each kind, and
 * parse maps a config string onto one of them. Any input parse cannot recognise becomes BREAK.
 */
package dev.nathan.feelectrics.config;

import net.minecraft.resources.ResourceLocation;

public record HazardType(Kind kind, float power, ResourceLocation functionId) {
    public enum Kind {
        NONE,
        BREAK,
        FIRE,
        EXPLOSION,
        LIGHTNING,
        FUNCTION
    }

    public static HazardType none() {
        return new HazardType(Kind.NONE, 0.0F, null);
    }

    public static HazardType breakOnly() {
        return new HazardType(Kind.BREAK, 0.0F, null);
    }

    public static HazardType fire(float power) {
        return new HazardType(Kind.FIRE, power, null);
    }

    public static HazardType explosion(float power) {
        return new HazardType(Kind.EXPLOSION, power, null);
    }

    public static HazardType lightning() {
        return new HazardType(Kind.LIGHTNING, 0.0F, null);
    }

    public static HazardType function(ResourceLocation functionId) {
        return new HazardType(Kind.FUNCTION, 0.0F, functionId);
    }

    /**
     * The checks run in order, and the first match wins.
     */
    public static HazardType parse(String raw, float defaultPower) {
        // Null input, blank input and "none" in any letter case all give NONE.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("none")) {
            return none();
        }

        // Lower-cases with the default locale. Only the keyword comparisons use this copy.
        String normalized = raw.toLowerCase();
        if (normalized.equals("break") || normalized.equals("break_only")) {
            return breakOnly();
        }
        if (normalized.equals("fire")) {
            // A power of zero or less falls back to 4 for fire. Explosions fall back to 2 in the
            // same way.
            return fire(defaultPower > 0.0F ? defaultPower : 4.0F);
        }
        if (normalized.equals("explosion") || normalized.equals("explode")) {
            return explosion(defaultPower > 0.0F ? defaultPower : 2.0F);
        }
        if (normalized.equals("lightning")) {
            return lightning();
        }
        if (normalized.startsWith("function:") || normalized.startsWith("mcfunction:")) {
            // The prefix is matched case-insensitively, but the id comes from the raw text after
            // the first colon. For example, "Function:pack:boom" yields "pack:boom". An unparsable
            // id falls back to BREAK.
            String rawId = raw.substring(raw.indexOf(':') + 1);
            ResourceLocation id = ResourceLocation.tryParse(rawId);
            return id != null ? function(id) : breakOnly();
        }

        ResourceLocation direct = ResourceLocation.tryParse(raw);
        // The colon test restricts this branch to explicitly namespaced ids like "pack:boom".
        // Without it, a bare word such as "sparks" would also parse as an id.
        if (direct != null && raw.contains(":") && !normalized.equals("break") && !normalized.equals("fire")) {
            return function(direct);
        }

        // Any other text, such as "sparks", becomes BREAK.
        return breakOnly();
    }
}
