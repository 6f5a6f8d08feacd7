// Stand-in for Minecraft's LevelChunk: one column's block entities.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk implements ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
}
