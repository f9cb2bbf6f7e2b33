// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.bukkit.plugin.Plugin;

/**
 * Tasks wait until runAll, which the server calls after each console line: it runs them in order
 * of their tick, then of handing in, async ones as well, advancing the tick to each delayed one.
 */
public class BukkitScheduler {

    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong(Task::tick).thenComparingLong(Task::order));
    private long tick;
    private long handedIn;

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        queue.add(new Task(tick + delay, handedIn++, task));
    }

    public void runAll() {
        for (Task task = queue.poll(); task != null; task = queue.poll()) {
            tick = Math.max(tick, task.tick());
            try {
                task.run().run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private record Task(long tick, long order, Runnable run) {
    }
}
