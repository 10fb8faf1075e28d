package com.quanolix.lpgui.perm;

import org.bukkit.permissions.PermissionDefault;

/**
 * A single discovered permission node, with everything needed to display it
 * in the editor GUI.
 *
 * @param node         full dotted node, e.g. "essentials.fly"
 * @param defaultValue Bukkit's declared default for this permission
 * @param description  whatever descriptive text the plugin bundled with it
 *                     (often empty for simpler plugins)
 * @param manual       true if this was added via config rather than read from
 *                     a plugin's plugin.yml (surfaced differently in the GUI)
 */
public record DiscoveredPermission(
        String node,
        PermissionDefault defaultValue,
        String description,
        boolean manual) {
}
