/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads plug-ins from jars (or class folders) through a class loader of their own, and enables them. */
public final class JavaPluginLoader {

    private final Server server;
    private final File pluginsFolder;

    /** Each plug-in's data folder is {@code pluginsFolder/NAME}. */
    public JavaPluginLoader(Server server, File pluginsFolder) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
    }

    public JavaPlugin loadPlugin(File file) throws InvalidDescriptionException, IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new InvalidDescriptionException("No plugin.yml in " + file);
        }
        try (InputStream in = descriptor.openStream()) {
            return loadPlugin(new PluginDescriptionFile(in), loader);
        }
    }

    /** Creates the description's main class from the given loader. */
    public JavaPlugin loadPlugin(PluginDescriptionFile description, ClassLoader loader) throws InvalidDescriptionException {
        JavaPlugin plugin;
        try {
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InvalidDescriptionException(e, "Cannot create main class " + description.getMain());
        }
        plugin.init(server, description, new File(pluginsFolder, description.getName()), loader);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        // Bukkit also fires a PluginEnableEvent; this stub fires no event.
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        // Bukkit also logs the disabling, fires a PluginDisableEvent and closes the plug-in's
        // class loader; this stub does none of these.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
    }
}
