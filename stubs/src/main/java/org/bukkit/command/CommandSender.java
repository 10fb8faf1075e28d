/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {

    String getName();
}
