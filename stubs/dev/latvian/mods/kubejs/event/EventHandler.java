// Stand-in for KubeJS's EventHandler: holds the script functions listening to one event and posts to them.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.KubeJS;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class EventHandler {
    private final List<Function> listeners = new ArrayList<>();

    EventHandler() {
    }

    /** Called from scripts, e.g. FeElectricsEvents.define(event => ...). */
    public void listen(Function listener) {
        listeners.add(listener);
    }

    /** Runs each script listener in order (an error is printed and the rest still run), then afterPosted. */
    public EventResult post(KubeEvent event) {
        if (!listeners.isEmpty()) {
            try (Context cx = KubeJS.enter()) {
                for (Function listener : listeners) {
                    Scriptable scope = ScriptableObject.getTopLevelScope(listener);
                    try {
                        listener.call(cx, scope, scope, new Object[] {Context.javaToJS(event, scope)});
                    } catch (RuntimeException e) {
                        KubeJS.printError("event handler", e);
                    }
                }
            }
        }
        EventResult result = EventResult.PASS;
        event.afterPosted(result);
        return result;
    }
}
