/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return root.isEmpty() ? "" : new Yaml(options).dump(root);
    }

    @Override
    public void loadFromString(String contents) {
        root.clear();
        Object loaded = new Yaml().load(contents);
        if (loaded instanceof Map<?, ?> map) {
            map.forEach((key, value) -> root.put(String.valueOf(key), value));
        }
    }

    /** The file's settings; empty when it is missing or can't be read (the error is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | RuntimeException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        return config;
    }
}
