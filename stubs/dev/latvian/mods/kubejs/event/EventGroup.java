// Stand-in for KubeJS's EventGroup: a named script global whose members are event handlers.
package dev.latvian.mods.kubejs.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class EventGroup {
    private final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    /** The event type is not checked by this stand-in. */
    public EventHandler startup(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        EventHandler handler = new EventHandler();
        handlers.put(name, handler);
        return handler;
    }

    public String name() {
        return name;
    }

    public Map<String, EventHandler> handlers() {
        return handlers;
    }
}
