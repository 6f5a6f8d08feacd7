/*
 * Carries out an overload hazard at a block position on the server. Depending on the hazard's kind
 * it spreads fire, causes an explosion, strikes lightning or runs a datapack function.
 * destroyWithHazard runs those effects first. Then, if a block is still there, it drops that
 * block's item, breaks it, and plays an extinguish sound. Calls on the client side do nothing.
 */
package dev.nathan.feelectrics.hazard;

import dev.nathan.feelectrics.FeElectricsMod;
import dev.nathan.feelectrics.config.HazardType;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Cable meltdown handling.
 */
public final class OverloadHandler {
    private OverloadHandler() {}

    /** Applies the hazard's effects at the position without removing the block. */
    public static void applyEffects(Level level, BlockPos pos, HazardType hazard, String reason) {
        if (level.isClientSide || hazard == null) {
            return;
        }

        if (level instanceof ServerLevel serverLevel) {
            FeElectricsMod.LOGGER.debug("Overload at {} ({})", pos, reason);
            switch (hazard.kind()) {
                case FIRE -> {
                    // The range is a 3×3×2 region of 18 positions, covering the block's own layer
                    // and the layer above. immutable() is needed because betweenClosed hands back
                    // a reused mutable position.
                    for (BlockPos inRangePos : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 1, 1))) {
                        BlockPos firePos = inRangePos.immutable();
                        // Fire replaces only air, and only where fire could survive, so existing
                        // blocks are never overwritten.
                        if (serverLevel.getBlockState(firePos).isAir()
                                && Blocks.FIRE.defaultBlockState().canSurvive(serverLevel, firePos)) {
                            serverLevel.setBlock(firePos, Blocks.FIRE.defaultBlockState(), 3);
                        }
                    }
                    serverLevel.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 1.0f, 1.0f);
                }
                case EXPLOSION -> {
                    // A power of zero or less falls back to 2.0.
                    float power = hazard.power() > 0 ? hazard.power() : 2.0f;
                    serverLevel.explode(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, power, Level.ExplosionInteraction.BLOCK);
                }
                case LIGHTNING -> {
                    // The entity factory can return null, and in that case no bolt is spawned.
                    LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(serverLevel);
                    if (bolt != null) {
                        bolt.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                        serverLevel.addFreshEntity(bolt);
                    }
                }
                case FUNCTION -> runFunction(serverLevel, pos, hazard.functionId());
                // Any other kind applies no effect.
                default -> {
                }
            }
        }
    }

    /** Applies the hazard's effects, then removes the block and drops its item. */
    public static void destroyWithHazard(Level level, BlockPos pos, HazardType hazard, String reason) {
        // This guard also skips removing the block on the client. A null hazard, by contrast,
        // skips only the effects, and the block is still broken.
        if (level.isClientSide) {
            return;
        }

        applyEffects(level, pos, hazard, reason);

        // If the effects already cleared the block, for example through an explosion, nothing is
        // dropped here.
        if (!level.getBlockState(pos).isAir()) {
            var item = level.getBlockState(pos).getBlock().asItem();
            if (item != Items.AIR) {
                Block.popResource(level, pos, new ItemStack(item));
            }
            // Passing false to destroyBlock suppresses its own drops, so the only drop is the
            // single item popped above.
            level.destroyBlock(pos, false);
        }

        level.playSound(null, pos, SoundEvents.GENERIC_EXTINGUISH_FIRE, SoundSource.BLOCKS, 1.0f, 0.8f);
    }

    private static void runFunction(ServerLevel level, BlockPos pos, ResourceLocation functionId) {
        // A null function id makes the FUNCTION hazard do nothing. An id that does not resolve
        // only logs a warning.
        if (functionId == null) {
            return;
        }
        var server = level.getServer();
        var function = server.getFunctions().get(functionId);
        if (function.isEmpty()) {
            FeElectricsMod.LOGGER.warn("Missing overload mcfunction {}", functionId);
            return;
        }
        // The function runs as the server at the block's centre, with permission level 2 and its
        // command output suppressed.
        var source = server.createCommandSourceStack()
                .withLevel(level)
                .withPosition(pos.getCenter())
                .withPermission(2)
                .withSuppressedOutput();
        server.getFunctions().execute(function.get(), source);
    }
}
