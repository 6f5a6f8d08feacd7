/*
 * Keeps ExternalCableTracker's per-level sets of external-cable positions in step with the server
 * world. It also invalidates ElectricNetworkManager when blocks that affect electric networks
 * change. Chunk loads add cables found among block entities, and placements add placed cables.
 * Chunk unloads and breaks remove them. Every 200 ticks, each level prunes positions that are no
 * longer loaded or no longer hold an external cable. Every handler ignores client levels. Nothing
 * here reacts until init has registered the listeners.
 */
package dev.nathan.feelectrics.network;

import dev.nathan.feelectrics.config.ElectricsRegistry;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class ExternalCableEvents {
    private ExternalCableEvents() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(ExternalCableEvents::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(ExternalCableEvents::onChunkUnload);
        NeoForge.EVENT_BUS.addListener(ExternalCableEvents::onBlockPlace);
        NeoForge.EVENT_BUS.addListener(ExternalCableEvents::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(ExternalCableEvents::onLevelTick);
    }

    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        // Nothing is tracked when no external cables are configured, so pruning is skipped.
        if (ElectricsRegistry.externalCables().isEmpty()) return;

        // Each level is pruned every 200 of its own game ticks.
        if (sl.getGameTime() % 200 == 0) {
            pruneStale(sl);
        }
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        if (ElectricsRegistry.externalCables().isEmpty()) return;

        // Invalidates only if the chunk held at least one external cable. The chunk's world origin
        // is passed as the position.
        if (scanChunk(level, chunk)) {
            ElectricNetworkManager.invalidate(level, chunk.getPos().getWorldPosition());
        }
    }

    /**
     * Only block entities are scanned, so an external cable block without a block entity is never
     * added here.
     */
    private static boolean scanChunk(Level level, LevelChunk chunk) {
        boolean changed = false;
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            BlockState state = be.getBlockState();
            if (!ElectricsRegistry.isExternalCable(state.getBlock())) continue;
            ExternalCableTracker.add(level, be.getBlockPos());
            changed = true;
        }
        return changed;
    }

    private static void pruneStale(ServerLevel level) {
        Set<BlockPos> loaded = ExternalCableTracker.loaded(level);
        if (loaded.isEmpty()) return;

        boolean changed = false;
        // Iterates a snapshot, because remove changes the live set behind the unmodifiable view.
        for (BlockPos pos : Set.copyOf(loaded)) {
            if (!level.isLoaded(pos) || !ElectricsRegistry.isExternalCable(level.getBlockState(pos).getBlock())) {
                ExternalCableTracker.remove(level, pos);
                changed = true;
            }
        }
        if (changed) {
            // BlockPos.ZERO is passed because removed cables may lie anywhere in the level.
            ElectricNetworkManager.invalidate(level, BlockPos.ZERO);
        }
    }

    private static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;

        Set<BlockPos> loaded = ExternalCableTracker.loaded(level);
        if (loaded.isEmpty()) return;

        boolean changed = false;
        // Tracked positions are matched against this chunk's block-entity positions.
        for (BlockPos pos : chunk.getBlockEntities().keySet()) {
            if (loaded.contains(pos)) {
                ExternalCableTracker.remove(level, pos);
                changed = true;
            }
        }
        if (changed) {
            ElectricNetworkManager.invalidate(level, chunk.getPos().getWorldPosition());
        }
    }

    private static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
        Block block = event.getPlacedBlock().getBlock();
        ResourceLocation id = block.builtInRegistryHolder().key().location();

        if (ElectricsRegistry.isExternalCable(block)) {
            ExternalCableTracker.add(level, event.getPos());
        }
        // Placing any cable, known machine, generator or battery invalidates the network at that
        // position, whether or not it is an external cable.
        if (ElectricsRegistry.isAnyCable(block)
                || ElectricsRegistry.isKnownMachine(id)
                || ElectricsRegistry.isKnownGenerator(id)
                || ElectricsRegistry.isKnownBattery(id)) {
            ElectricNetworkManager.invalidate(level, event.getPos());
        }
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
        Block block = event.getState().getBlock();

        if (ElectricsRegistry.isExternalCable(block)) {
            ExternalCableTracker.remove(level, event.getPos());
        }
        // Breaking only invalidates for cables. Breaking a machine, generator or battery does not
        // invalidate here.
        if (ElectricsRegistry.isAnyCable(block)) {
            ElectricNetworkManager.invalidate(level, event.getPos());
        }
    }
}
