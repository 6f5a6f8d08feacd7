// Stand-in for Minecraft's Language: the translations of the loaded resource packs' lang files.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static final Map<String, String> TABLE = new HashMap<>();

    private Language() {}

    public static void putAll(Map<String, String> entries) { TABLE.putAll(entries); }

    public static String getOrDefault(String key) { return TABLE.getOrDefault(key, key); }
}
