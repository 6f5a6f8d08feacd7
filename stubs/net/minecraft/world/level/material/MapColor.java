// Stand-in for Minecraft's MapColor: colours a block shows on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor METAL = new MapColor(), COLOR_ORANGE = new MapColor(), COLOR_BLACK = new MapColor(),
            COLOR_BLUE = new MapColor(), COLOR_CYAN = new MapColor();
}
