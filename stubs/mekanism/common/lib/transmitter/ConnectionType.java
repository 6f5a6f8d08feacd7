// Stand-in for Mekanism's ConnectionType: how a transmitter connects on one side.
package mekanism.common.lib.transmitter;

public enum ConnectionType {
    NORMAL, NONE
}
