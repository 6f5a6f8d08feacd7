// Stand-in for Minecraft's ChunkPos: a 16x16 column.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public BlockPos getWorldPosition() { return new BlockPos(x << 4, 0, z << 4); }
}
