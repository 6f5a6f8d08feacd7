// Stand-in for KubeJS's KubeEvent: the object passed to script handlers.
package dev.latvian.mods.kubejs.event;

public interface KubeEvent {
    /** Called once every handler has run. */
    default void afterPosted(EventResult result) {
    }
}
