// Stand-in for Minecraft's ServerLevel: the overworld of the stand-in game, with chunk unloading
// and loading (block entities saved to tags and made anew).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /**
     * Saved tags live only in memory; Minecraft writes unloaded chunks to region files on disk.
     */
    private final Map<ChunkPos, Map<BlockPos, CompoundTag>> saved = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }

    /** Posts ChunkEvent.Unload, then saves and removes each block entity of the column. */
    public void unloadChunk(ChunkPos pos) {
        if (unloaded.contains(pos)) return;
        LevelChunk chunk = chunks.computeIfAbsent(pos, p -> new LevelChunk(this, p));
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        Map<BlockPos, CompoundTag> tags = new HashMap<>();
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            tags.put(be.getBlockPos(), be.saveWithoutMetadata(HolderLookup.Provider.EMPTY));
            be.setRemoved();
        }
        chunk.getBlockEntities().clear();
        saved.put(pos, tags);
        unloaded.add(pos);
    }

    /** Makes the saved block entities anew (loadAdditional, then onLoad) and posts ChunkEvent.Load. */
    public void loadChunk(ChunkPos pos) {
        if (!unloaded.remove(pos)) return;
        LevelChunk chunk = new LevelChunk(this, pos);
        chunks.put(pos, chunk);
        saved.getOrDefault(pos, Map.of()).forEach((bePos, tag) -> {
            BlockState state = getBlockState(bePos);
            if (!(state.getBlock() instanceof EntityBlock block)) return;
            BlockEntity be = block.newBlockEntity(bePos, state);
            if (be == null) return;
            be.setLevel(this);
            be.loadWithComponents(tag, HolderLookup.Provider.EMPTY);
            chunk.getBlockEntities().put(bePos, be);
            be.onLoad();
        });
        saved.remove(pos);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
    }
}
