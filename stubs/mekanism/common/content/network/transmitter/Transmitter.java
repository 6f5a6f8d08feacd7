// Stand-in for Mekanism's Transmitter: the transmitting part of a transmitter block entity.
package mekanism.common.content.network.transmitter;

import mekanism.common.lib.transmitter.ConnectionType;
import mekanism.common.tile.transmitter.TileEntityTransmitter;
import net.minecraft.core.Direction;

public abstract class Transmitter {
    private final TileEntityTransmitter transmitterTile;

    protected Transmitter(TileEntityTransmitter transmitterTile) { this.transmitterTile = transmitterTile; }

    public TileEntityTransmitter getTransmitterTile() { return transmitterTile; }

    public abstract ConnectionType getConnectionType(Direction side);
}
