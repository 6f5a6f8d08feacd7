// Stand-in for KubeJS's start-up: loads plugins named in kubejs.plugins.txt and runs the startup scripts with Rhino.
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public final class KubeJS {
    private KubeJS() {
    }

    /** Called once by the launcher before any mod is constructed. */
    public static void startup(Path gameDir) {
        EventGroupRegistry events = new EventGroupRegistry();
        BindingRegistry bindings = new BindingRegistry();
        for (KubeJSPlugin plugin : loadPlugins()) {
            try {
                plugin.registerEvents(events);
                plugin.registerBindings(bindings);
            } catch (RuntimeException e) {
                printError("plugin " + plugin.getClass().getName(), e);
            }
        }

        try (Context cx = enter()) {
            ScriptableObject scope = cx.initStandardObjects();
            for (EventGroup group : events.groups()) {
                Scriptable groupObject = cx.newObject(scope);
                for (Map.Entry<String, EventHandler> entry : group.handlers().entrySet()) {
                    String name = entry.getKey();
                    EventHandler handler = entry.getValue();
                    ScriptableObject.putProperty(groupObject, name, new LambdaFunction(scope, name, 1, (c, s, thisObj, args) -> {
                        if (args.length == 0 || !(args[0] instanceof Function listener)) {
                            throw Context.reportRuntimeError(group.name() + "." + name + " expects a function");
                        }
                        handler.listen(listener);
                        return Undefined.instance;
                    }));
                }
                ScriptableObject.putProperty(scope, group.name(), groupObject);
            }
            for (Map.Entry<String, Object> entry : bindings.bindings().entrySet()) {
                Object value = entry.getValue();
                ScriptableObject.putProperty(scope, entry.getKey(),
                        value instanceof Class<?> type ? new NativeJavaClass(scope, type) : Context.javaToJS(value, scope));
            }

            for (Path script : startupScripts(gameDir.resolve("kubejs").resolve("startup_scripts"))) {
                try (Reader reader = Files.newBufferedReader(script, StandardCharsets.UTF_8)) {
                    cx.evaluateReader(scope, reader, script.getFileName().toString(), 1, null);
                } catch (IOException | RuntimeException e) {
                    printError("startup script " + script.getFileName(), e);
                }
            }
        }
    }

    /** Enters a Rhino Context set up the same way for script loading and for later event posts. */
    public static Context enter() {
        Context cx = ContextFactory.getGlobal().enterContext();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }

    public static void printError(String where, Exception e) {
        System.err.println("[KubeJS] Error in " + where + ": " + (e instanceof RhinoException ? e.getMessage() : e));
    }

    private static List<KubeJSPlugin> loadPlugins() {
        ClassLoader loader = KubeJS.class.getClassLoader();
        Set<String> names = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(loader.getResources("kubejs.plugins.txt"))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    reader.lines().map(String::trim).filter(line -> !line.isEmpty()).forEach(names::add);
                }
            }
        } catch (IOException e) {
            printError("kubejs.plugins.txt", e);
        }
        List<KubeJSPlugin> plugins = new ArrayList<>();
        for (String name : names) {
            try {
                plugins.add((KubeJSPlugin) Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                System.err.println("[KubeJS] Could not load plugin " + name + ": " + e);
            }
        }
        return plugins;
    }

    private static List<Path> startupScripts(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Only .js files placed directly in startup_scripts are read here, in path order; this
            // stub does not descend into subfolders, unlike KubeJS, which also loads scripts from
            // subdirectories.
            return files.filter(p -> p.getFileName().toString().endsWith(".js") && Files.isRegularFile(p)).sorted().toList();
        } catch (IOException e) {
            printError("startup_scripts", e);
            return List.of();
        }
    }
}
