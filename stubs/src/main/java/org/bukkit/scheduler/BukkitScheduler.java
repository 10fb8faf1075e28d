/* Stand-in for Paper's API (paper-api can't be had here): only the members this project calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs the task on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task off the main thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
