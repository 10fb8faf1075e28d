/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
