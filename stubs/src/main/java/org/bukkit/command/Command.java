/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.command;

/** A command; the server runs {@link #execute} when a sender types it. */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
