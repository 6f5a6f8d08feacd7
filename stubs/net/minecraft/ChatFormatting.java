// Stand-in for Minecraft's ChatFormatting: text colours.
package net.minecraft;

public enum ChatFormatting { BLACK, DARK_GRAY, GRAY, GOLD, GREEN, RED, YELLOW, AQUA, WHITE }
