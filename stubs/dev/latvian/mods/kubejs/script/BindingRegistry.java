// Stand-in for KubeJS's BindingRegistry: named values that scripts see as globals.
package dev.latvian.mods.kubejs.script;

import java.util.LinkedHashMap;
import java.util.Map;

public class BindingRegistry {
    private final Map<String, Object> bindings = new LinkedHashMap<>();

    /** A Class value exposes its static members. */
    public void add(String name, Object value) {
        bindings.put(name, value);
    }

    public Map<String, Object> bindings() {
        return bindings;
    }
}
