// Stand-in for Minecraft's LevelAccessor: what events hand out as their level.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
    boolean isClientSide();
}
