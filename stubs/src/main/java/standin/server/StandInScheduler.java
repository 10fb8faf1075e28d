/* Stand-in for the Paper server (the host), which can't be had here. */
package standin.server;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Queues main-thread and "async" tasks alike; the server runs them all, in order, after each typed
 * line, so what they print comes out in a fixed order.
 */
final class StandInScheduler implements BukkitScheduler {

    private record Task(Plugin getOwner, Runnable action) implements BukkitTask {
    }

    private final Deque<Task> queue = new ArrayDeque<>();
    private final Logger logger;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        Task scheduled = new Task(plugin, task);
        queue.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return runTask(plugin, task);
    }

    /** Runs tasks until none is left, tasks they schedule included. */
    void runAll() {
        for (Task task = queue.poll(); task != null; task = queue.poll()) {
            try {
                task.action().run();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Plugin " + task.getOwner().getName() + " generated an exception while executing task", e);
            }
        }
    }

    void clear() {
        queue.clear();
    }
}
