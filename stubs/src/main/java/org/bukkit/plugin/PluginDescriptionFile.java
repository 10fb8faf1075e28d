/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** What a plug-in's plugin.yml declares: name, version, main class, dependencies, commands and permissions. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private List<String> depend = List.of();
    private Map<String, Map<String, Object>> commands = Map.of();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            map = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new InvalidDescriptionException("plugin.yml needs a name and a main class");
        }
        // Taken as written; Bukkit rejects names with characters other than letters, digits,
        // space, dot, underscore and dash, and turns spaces into underscores.
        this.name = map.get("name").toString();
        // A missing version becomes the text "null" here, whereas Bukkit rejects the file.
        this.version = String.valueOf(map.get("version"));
        this.main = map.get("main").toString();
        if (map.get("depend") instanceof List<?> list) {
            depend = list.stream().map(String::valueOf).toList();
        }
        if (map.get("commands") instanceof Map<?, ?> commandMap) {
            commands = new LinkedHashMap<>();
            commandMap.forEach((command, properties) -> commands.put(command.toString(),
                    properties instanceof Map<?, ?> p ? stringKeys(p) : Map.of()));
        }
        if (map.get("permissions") instanceof Map<?, ?> permissionMap) {
            permissionMap.forEach((node, properties) -> {
                Map<String, Object> p = properties instanceof Map<?, ?> m ? stringKeys(m) : Map.of();
                Object defaultValue = p.get("default");
                // An unknown default falls back to op here, unlike Bukkit, which throws; children
                // are not read.
                permissions.add(new Permission(node.toString(), (String) p.get("description"),
                        defaultValue == null ? null : PermissionDefault.getByName(defaultValue.toString())));
            });
        }
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key.toString(), value));
        return result;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
