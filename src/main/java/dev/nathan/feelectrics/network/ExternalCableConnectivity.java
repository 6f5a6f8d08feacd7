package dev.nathan.feelectrics.network;

import mekanism.common.lib.transmitter.ConnectionType;
import mekanism.common.tile.transmitter.TileEntityTransmitter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Shared connectivity rules for external (configured) cables.
 *
 * Connectivity is checked in a priority order:
 * 1) If the block entity is a Mekanism transmitter, use its connection type.
 * 2) Otherwise use vanilla pipe-style direction properties.
 * 3) Otherwise use a boolean or enum property named after the side.
 * 4) Otherwise assume the cable connects.
 */
public final class ExternalCableConnectivity {
    private ExternalCableConnectivity() {
    }

    /**
     * state is read as given and is not fetched from getter, so it should be the state at pos.
     */
    public static boolean connects(BlockGetter getter, BlockPos pos, BlockState state, Direction side) {
        BlockEntity be = getter.getBlockEntity(pos);
        // Any connection type other than NONE counts as connected.
        if (be instanceof TileEntityTransmitter transmitter) {
            return transmitter.getTransmitter().getConnectionType(side) != ConnectionType.NONE;
        }

        // Pipe-style cables store side connectivity as blockstate booleans.
        BooleanProperty prop = PipeBlock.PROPERTY_BY_DIRECTION.get(side);
        if (prop != null && state.hasProperty(prop)) {
            return state.getValue(prop);
        }

        // Side-named property: boolean, or enum where any value other than "none"/"false" counts as connected.
        var props = state.getBlock().getStateDefinition().getProperty(side.getSerializedName());
        if (props instanceof BooleanProperty bp && state.hasProperty(bp)) {
            return state.getValue(bp);
        }
        if (props instanceof EnumProperty ep && state.hasProperty(ep)) {
            Object v = state.getValue(ep);
            if (v == null) return false;
            // Enum values without a serialized name fall back to toString. The comparison ignores
            // case.
            String s = v instanceof StringRepresentable sr ? sr.getSerializedName() : String.valueOf(v);
            return !"none".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s);
        }

        // Fallback: when we can't introspect the cable's connectivity model, assume it can connect.
        return true;
    }
}
