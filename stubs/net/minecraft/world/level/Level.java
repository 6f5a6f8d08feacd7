// Stand-in for Minecraft's Level: blocks kept in a map (air where unset), block entities per chunk,
// living entities in a list. Explosions, lightning, drops, destroyed blocks and hits are printed,
// nothing more is simulated.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.storage.loot.LootParams;
import net.neoforged.neoforge.capabilities.BlockCapability;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.withDefaultNamespace("dimension"), ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    protected final Set<ChunkPos> unloaded = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    @Override public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    public DamageSources damageSources() { return damageSources; }
    @Nullable public MinecraftServer getServer() { return null; }

    public boolean isLoaded(BlockPos pos) { return !unloaded.contains(new ChunkPos(pos)); }

    @Override
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (!isLoaded(pos)) return null;
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk == null ? null : chunk.getBlockEntities().get(pos);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return chunks.computeIfAbsent(new ChunkPos(pos), p -> new LevelChunk(this, p));
    }

    /**
     * Calls the old block's onRemove, stores the state, makes the block entity, calls the new
     * block's onPlace, then each neighbour's updateShape and neighborChanged.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        old.getBlock().onRemove(old, this, pos, state, false);
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        BlockEntity existing = getBlockEntity(pos);
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock && isLoaded(pos)) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) addBlockEntity(created);
        }
        state.getBlock().onPlace(state, this, pos, old, false);
        if (!getBlockState(pos).equals(state)) return true;
        for (Direction dir : Direction.values()) {
            BlockPos neighborPos = pos.relative(dir);
            BlockState neighbor = getBlockState(neighborPos);
            BlockState shaped = neighbor.updateShape(dir.getOpposite(), state, this, neighborPos, pos);
            if (!shaped.equals(neighbor)) setBlock(neighborPos, shaped, flags);
        }
        for (Direction dir : Direction.values()) neighborChanged(pos.relative(dir), state.getBlock(), pos);
        return true;
    }

    /** Removes the block, printing it, and pops its drops when asked. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        System.out.println("Destroyed " + state.getBlock().builtInRegistryHolder().key().location() + " at " + pos.toShortString());
        if (drop && this instanceof ServerLevel server) {
            for (ItemStack stack : state.getBlock().dropsOf(state, new LootParams.Builder(server))) Block.popResource(this, pos, stack);
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public void neighborChanged(BlockPos pos, Block from, BlockPos fromPos) {
        BlockState state = getBlockState(pos);
        state.getBlock().neighborChanged(state, this, pos, from, fromPos, false);
    }

    /** Gives the block entity its level, files it in its chunk and calls onLoad. */
    public void addBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        getChunkAt(be.getBlockPos()).getBlockEntities().put(be.getBlockPos(), be);
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        BlockEntity be = chunk == null ? null : chunk.getBlockEntities().remove(pos);
        if (be != null) be.setRemoved();
    }

    /** The stand-in caches no capabilities, so there is nothing to drop. */
    public void invalidateCapabilities(BlockPos pos) {}

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity be, @Nullable C context) {
        return capability.getCapability(this, pos, state, be, context);
    }

    /** Runs the tickers of the block entities in loaded chunks and advances the game time. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (Map.Entry<ChunkPos, LevelChunk> e : chunks.entrySet()) {
            if (!unloaded.contains(e.getKey())) all.addAll(e.getValue().getBlockEntities().values());
        }
        for (BlockEntity be : all) {
            if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof EntityBlock block)) continue;
            BlockEntityTicker ticker = block.getTicker(this, be.getBlockState(), be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
        }
        gameTime++;
    }

    /** Lightning bolts and dropped items are printed; living entities join the level. */
    public boolean addFreshEntity(Entity entity) {
        // Nothing more follows here, unlike Minecraft, where the bolt damages nearby entities and
        // may start fires.
        if (entity instanceof LightningBolt) {
            System.out.printf("Lightning bolt strikes at %.1f %.1f %.1f%n", entity.getX(), entity.getY(), entity.getZ());
        } else if (entity instanceof LivingEntity) {
            entities.add(entity);
        } else {
            System.out.println("Dropped " + entity.describe());
        }
        return true;
    }

    /**
     * Only living entities are kept in this list, so dropped items and bolts are never found,
     * unlike in Minecraft.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        entities.removeIf(e -> !e.isAlive());
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) out.add(type.cast(e));
        }
        return out;
    }

    /**
     * Only prints; unlike Minecraft, no blocks break and no entities are hurt.
     */
    public void explode(@Nullable Entity source, double x, double y, double z, float power, ExplosionInteraction interaction) {
        System.out.printf("Explosion at %.1f %.1f %.1f with power %.1f%n", x, y, z, power);
    }

    /**
     * Empty here; Minecraft plays the sound to nearby players.
     */
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
