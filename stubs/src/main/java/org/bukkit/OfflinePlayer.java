/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {

    UUID getUniqueId();

    /** Null when the server has never known this player's name. */
    String getName();

    boolean isOnline();
}
