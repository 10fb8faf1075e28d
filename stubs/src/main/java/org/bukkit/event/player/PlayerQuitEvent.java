/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
    }
}
