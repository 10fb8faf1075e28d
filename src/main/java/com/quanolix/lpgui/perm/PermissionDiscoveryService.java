package com.quanolix.lpgui.perm;

import com.quanolix.lpgui.config.PluginConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;

/**
 * Discovers permission nodes from loaded plugins' own plugin.yml declarations
 * (via Bukkit's PluginDescriptionFile.getPermissions()) and merges in any
 * manual additions from config.
 */
public final class PermissionDiscoveryService {

    private final PluginConfig config;

    public PermissionDiscoveryService(PluginConfig config) {
        this.config = config;
    }

    /**
     * Fresh scan of every currently loaded, non-ignored plugin.
     *
     * @return a map of plugin name to its discovered permission nodes, sorted
     *         by plugin name. Plugins with zero declared permissions (and
     *         zero manual additions) are omitted entirely.
     */
    public Map<String, List<DiscoveredPermission>> discoverAll() {
        // Keys compare case-insensitively, so iteration order is plugin name ignoring case.
        Map<String, List<DiscoveredPermission>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String name = plugin.getName();
            if (config.isPluginIgnored(name)) {
                continue;
            }
            List<DiscoveredPermission> perms = discoverForPlugin(plugin);
            if (!perms.isEmpty()) {
                result.put(name, perms);
            }
        }
        return result;
    }

    /**
     * Discover a single plugin by name. Returns empty if the plugin isn't
     * currently loaded or declares nothing.
     */
    public List<DiscoveredPermission> discoverForPlugin(String pluginName) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        // The ignore list is not applied here; a lookup by name returns the plugin's nodes even if
        // discoverAll would skip it. This empty result is immutable.
        return plugin == null ? List.of() : discoverForPlugin(plugin);
    }

    public List<DiscoveredPermission> discoverForPlugin(Plugin plugin) {
        Map<String, DiscoveredPermission> byNode = new LinkedHashMap<>();

        for (Permission perm : plugin.getDescription().getPermissions()) {
            // Keys are lowercased so nodes that differ only in case collapse to one entry. Among
            // declared permissions, the later one wins because put overwrites. The displayed node
            // keeps the casing of the entry that won.
            byNode.put(perm.getName().toLowerCase(Locale.ROOT), new DiscoveredPermission(
                    perm.getName(),
                    perm.getDefault(),
                    perm.getDescription() == null ? "" : perm.getDescription(),
                    false));
        }

        // Manual additions never override anything already discovered from
        // the plugin's own plugin.yml - those are authoritative.
        for (String manualNode : config.getManualAdditions(plugin.getName())) {
            // Manual nodes default to OP and are flagged manual so the GUI can tell them apart.
            byNode.putIfAbsent(manualNode.toLowerCase(Locale.ROOT), new DiscoveredPermission(
                    manualNode,
                    PermissionDefault.OP,
                    "(manually added)",
                    true));
        }

        List<DiscoveredPermission> sorted = new ArrayList<>(byNode.values());
        // The final order is by node ignoring case, not declaration order. The LinkedHashMap only
        // matters for which duplicate survives.
        sorted.sort(Comparator.comparing(DiscoveredPermission::node, String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    /**
     * All loaded plugin names, including ignored ones (discoverAll() itself
     * applies the ignore list), sorted case-insensitively.
     */
    public List<String> getAllPluginNames() {
        List<String> names = new ArrayList<>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            names.add(plugin.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
