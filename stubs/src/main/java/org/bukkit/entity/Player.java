/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
}
