// Stand-in for Minecraft's MutableComponent: text with a style; a translatable key resolves from the lang files.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;

    MutableComponent(String literal, String key) {
        this.literal = literal;
        this.key = key;
    }

    /** The stand-in prints plain text, so the style is not kept. */
    public MutableComponent withStyle(ChatFormatting style) { return this; }

    @Override public String getString() { return literal != null ? literal : Language.getOrDefault(key); }

    @Override public String toString() { return getString(); }
}
