package com.quanolix.lpgui.config;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's settings in config.yml: plug-ins hidden from the permission browser, permission
 * bases that take a number, and nodes added by hand per plug-in. Every change is saved at once.
 * Names and nodes compare ignoring case.
 */
public final class PluginConfig {

    private static final String HIDDEN_PLUGINS = "hidden-plugins";
    private static final String LIMIT_PERMISSIONS = "limit-permissions";
    private static final String MANUAL_PERMISSIONS = "manual-permissions";

    private final JavaPlugin plugin;

    public PluginConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    private FileConfiguration config() {
        return plugin.getConfig();
    }

    public boolean isPluginIgnored(String pluginName) {
        return containsIgnoreCase(config().getStringList(HIDDEN_PLUGINS), pluginName);
    }

    public void setPluginIgnored(String pluginName, boolean ignored) {
        List<String> hidden = config().getStringList(HIDDEN_PLUGINS);
        hidden.removeIf(name -> name.equalsIgnoreCase(pluginName));
        if (ignored) {
            hidden.add(pluginName);
        }
        config().set(HIDDEN_PLUGINS, hidden);
        plugin.saveConfig();
    }

    public List<String> getManualAdditions(String pluginName) {
        return config().getStringList(MANUAL_PERMISSIONS + "." + pluginName);
    }

    public void addManualPermission(String pluginName, String node) {
        List<String> nodes = getManualAdditions(pluginName);
        if (!containsIgnoreCase(nodes, node)) {
            nodes.add(node);
            config().set(MANUAL_PERMISSIONS + "." + pluginName, nodes);
            plugin.saveConfig();
        }
    }

    /** True when the node is one of the configured limit bases, e.g. "homes.limit". */
    public boolean isLimitPermission(String node) {
        return containsIgnoreCase(config().getStringList(LIMIT_PERMISSIONS), node);
    }

    private static boolean containsIgnoreCase(List<String> values, String value) {
        return values.stream().anyMatch(v -> v.equalsIgnoreCase(value));
    }
}
