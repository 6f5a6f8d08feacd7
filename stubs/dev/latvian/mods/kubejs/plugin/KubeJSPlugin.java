// Stand-in for KubeJS's KubeJSPlugin: what a mod implements to add event groups and script bindings.
package dev.latvian.mods.kubejs.plugin;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.script.BindingRegistry;

public interface KubeJSPlugin {
    default void registerEvents(EventGroupRegistry registry) {
    }

    default void registerBindings(BindingRegistry registry) {
    }
}
