/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {

    /** Every loaded plug-in, enabled or not. */
    Plugin[] getPlugins();

    /** The loaded plug-in with this name, or null. */
    Plugin getPlugin(String name);

    /** Registers every {@code @EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to its handlers, from LOWEST to MONITOR priority. */
    void callEvent(Event event);

    /** A permission declared by a loaded plug-in, or null. */
    Permission getPermission(String name);
}
