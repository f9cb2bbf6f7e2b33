// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Runs each event's handlers in priority order, LOWEST to MONITOR, skipping those that ignore
 * cancelled events once it is cancelled. A handler that throws is reported and the rest still run.
 */
public class PluginManager {

    private final List<Handler> handlers = new ArrayList<>();
    private final Set<Plugin> enabled = new LinkedHashSet<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, info, plugin));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                System.err.println("could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        enabled.add(plugin);
        plugin.onEnable();
    }

    /** Runs onDisable once and drops the plug-in's handlers. */
    public void disablePlugin(Plugin plugin) {
        if (enabled.remove(plugin)) {
            handlers.removeIf(handler -> handler.plugin() == plugin);
            plugin.onDisable();
        }
    }

    public List<Plugin> getPlugins() {
        return List.copyOf(enabled);
    }

    private record Handler(Listener listener, Method method, EventHandler info, Plugin plugin) {
    }
}
