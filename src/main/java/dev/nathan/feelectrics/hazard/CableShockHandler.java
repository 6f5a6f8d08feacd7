/*
 * Deals shock damage to living entities near the open ends of live cables, both the mod's own
 * cable block entities and external cable blocks whose state comes from ExternalCableTracker. Each
 * tick method first requires a live cable carrying at least 1 volt and a positive base damage,
 * then scales that damage by voltage. For each of the six faces that counts as an open end it
 * builds a small box just past that face and hurts every living entity inside with lightning
 * damage. Native cables ask their block whether a face is open; external cables decide from the
 * neighbouring block.
 */
package dev.nathan.feelectrics.hazard;

import dev.nathan.feelectrics.block.ElectricCableBlock;
import dev.nathan.feelectrics.block.ElectricCableBlockEntity;
import dev.nathan.feelectrics.block.TransformerBlock;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.config.ExternalCableDefinition;
import dev.nathan.feelectrics.network.ExternalCableTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Electric shock on open cable ends when they carry voltage.
 */
public final class CableShockHandler {
    private CableShockHandler() {}

    public static void tickNativeCable(ServerLevel level, ElectricCableBlockEntity cable) {
        if (!cable.isLive() || cable.voltage() < 1.0) {
            return;
        }

        // A cable with no definition falls back to the configured default shock damage (2.0 unless
        // set). A configured value of zero or less turns shocks off.
        double baseDamage = cable.definition() != null ? cable.definition().shockDamage() : ElectricsRegistry.defaultShockDamage();
        if (baseDamage <= 0) {
            return;
        }

        BlockPos cablePos = cable.getBlockPos();
        BlockState state = cable.getBlockState();
        // The block-state check also gives the ElectricCableBlock needed for the per-face open-end
        // test; any other block gets no shocks.
        if (!(state.getBlock() instanceof ElectricCableBlock cableBlock)) {
            return;
        }

        // The scale factor is voltage/120, capped at 4. For example, base 2.0 at 240 V gives 2.0 ×
        // 2 = 4.0, at 60 V gives 1.0, and at 600 V is capped at 2.0 × 4 = 8.0.
        float damage = (float) (baseDamage * Math.min(4.0, cable.voltage() / 120.0));

        for (Direction direction : Direction.values()) {
            if (!cableBlock.isOpenEnd(state, direction)) {
                continue;
            }
            shockBox(level, openEndBox(cablePos, direction), damage);
        }
    }

    public static void tickExternalCable(ServerLevel level, BlockPos cablePos) {
        ExternalCableTracker.RuntimeState state = ExternalCableTracker.get(level, cablePos);
        if (!state.isLive() || state.voltage() < 1.0) {
            return;
        }

        Block block = level.getBlockState(cablePos).getBlock();
        ExternalCableDefinition external = ElectricsRegistry.externalCable(block);
        // An external cable with no registered definition, or with zero or negative shock damage,
        // never shocks.
        if (external == null || external.shockDamage() <= 0) {
            return;
        }

        // Uses the same voltage scaling as native cables, capped at four times the definition's
        // shock damage.
        float damage = (float) (external.shockDamage() * Math.min(4.0, state.voltage() / 120.0));

        for (Direction direction : Direction.values()) {
            if (!isOpenExternalEnd(level, cablePos, direction)) {
                continue;
            }
            shockBox(level, openEndBox(cablePos, direction), damage);
        }
    }

    /**
     * A face is open only when the neighbour is not a cable, not a transformer, and exposes no
     * energy storage toward the cable. So a face next to air or an ordinary block is open.
     */
    private static boolean isOpenExternalEnd(Level level, BlockPos cablePos, Direction direction) {
        BlockPos neighborPos = cablePos.relative(direction);
        BlockState neighborState = level.getBlockState(neighborPos);
        Block neighbor = neighborState.getBlock();

        if (ElectricsRegistry.isAnyCable(neighbor) || neighbor instanceof TransformerBlock) {
            return false;
        }

        // The capability is queried on the neighbour's face that touches the cable, which is the
        // opposite of the direction being tested.
        IEnergyStorage energy = Capabilities.EnergyStorage.BLOCK.getCapability(
                level,
                neighborPos,
                neighborState,
                level.getBlockEntity(neighborPos),
                direction.getOpposite()
        );
        return energy == null;
    }

    /**
     * Every living entity overlapping the box takes the full damage, with no falloff. The damage
     * source is the lightning-bolt source.
     */
    private static void shockBox(ServerLevel level, AABB box, float damage) {
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box)) {
            entity.hurt(level.damageSources().lightningBolt(), damage);
        }
    }

    /**
     * Each box is 0.5 wide, centred on the cable's axis. It reaches 0.2 into the cable block and
     * 0.4 past the face. For UP it spans y + 0.8 to y + 1.4.
     */
    private static AABB openEndBox(BlockPos pos, Direction direction) {
        double min = 0.25;
        double max = 0.75;
        double minX = pos.getX() + min;
        double minY = pos.getY() + min;
        double minZ = pos.getZ() + min;
        double maxX = pos.getX() + max;
        double maxY = pos.getY() + max;
        double maxZ = pos.getZ() + max;

        // The switch covers all six Direction values, so it needs no default.
        return switch (direction) {
            case DOWN -> new AABB(minX, pos.getY() - 0.4, minZ, maxX, pos.getY() + 0.2, maxZ);
            case UP -> new AABB(minX, pos.getY() + 0.8, minZ, maxX, pos.getY() + 1.4, maxZ);
            case NORTH -> new AABB(minX, minY, pos.getZ() - 0.4, maxX, maxY, pos.getZ() + 0.2);
            case SOUTH -> new AABB(minX, minY, pos.getZ() + 0.8, maxX, maxY, pos.getZ() + 1.4);
            case WEST -> new AABB(pos.getX() - 0.4, minY, minZ, pos.getX() + 0.2, maxY, maxZ);
            case EAST -> new AABB(pos.getX() + 0.8, minY, minZ, pos.getX() + 1.4, maxY, maxZ);
        };
    }
}
