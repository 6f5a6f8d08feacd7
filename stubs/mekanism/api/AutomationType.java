// Stand-in for Mekanism's AutomationType: who asks a container for a transfer.
package mekanism.api;

public enum AutomationType {
    /** Another block, through a handler or capability; containers may refuse it. */
    EXTERNAL,
    /** The block itself; never refused. */
    INTERNAL,
    /** A player's hand; never refused. */
    MANUAL
}
