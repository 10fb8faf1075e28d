/* Stand-in for the Paper server (the host), which can't be had here. */
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** The loaded plug-ins and their event handlers. */
final class StandInPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Logger logger;

    StandInPluginManager(Logger logger) {
        this.logger = logger;
    }

    void add(Plugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public methods, inherited ones included, so a non-public
        // @EventHandler method is never registered here, whereas Bukkit also looks through the
        // listener class's declared methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
    }

    /** Handlers of enabled plug-ins, by priority, then in the order they were registered. */
    @Override
    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream()
                .filter(h -> h.plugin().isEnabled() && h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.settings().priority()))
                .toList();
        for (Handler handler : matching) {
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public Permission getPermission(String name) {
        return plugins.stream().flatMap(p -> p.getDescription().getPermissions().stream())
                .filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
