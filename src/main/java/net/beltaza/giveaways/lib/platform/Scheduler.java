/*
 * Wraps the Bukkit scheduler in static methods that return a small cancellable Task, and records
 * at class load whether the server has Folia's region classes. Every scheduling method here runs
 * its work on the main thread through Bukkit's scheduler.
 */
package net.beltaza.giveaways.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Runs work on the server's scheduler, so the modules need not know which one it is. */
public final class Scheduler {

    /** Folia's region classes; their presence marks a Folia server. */
    private static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {
    }

    /** A scheduled task that can be stopped. */
    public static final class Task {

        private final BukkitTask task;

        private Task(final BukkitTask task) {
            this.task = task;
        }

        public void cancel() {
            task.cancel();
        }
    }

    /** Runs the work every {@code period} ticks, the first time after {@code delay} ticks. */
    public static Task timer(final Plugin plugin, final Runnable run, final long delay, final long period) {
        // Delays and periods are in ticks; at 20 ticks a second, delay 0 and period 20 run at once
        // and then every second.
        return new Task(Bukkit.getScheduler().runTaskTimer(plugin, run, delay, period));
    }

    /** Runs the work once, after {@code delay} ticks. */
    public static Task later(final Plugin plugin, final Runnable run, final long delay) {
        // The returned Task can stop the work before the delay runs out.
        return new Task(Bukkit.getScheduler().runTaskLater(plugin, run, delay));
    }

    /** Runs the work on the thread that owns the entity - the main thread, on its next tick. */
    public static Task atEntity(final Plugin plugin, final Entity entity, final Runnable run) {
        return new Task(Bukkit.getScheduler().runTask(plugin, run));
    }

    /** Runs the work on the server's global thread - the main thread, on its next tick. */
    public static Task global(final Plugin plugin, final Runnable run) {
        return new Task(Bukkit.getScheduler().runTask(plugin, run));
    }

    /** Whether the server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /**
     * Class.forName also initialises the class when it is found; only a missing class counts as
     * absent, other errors propagate.
     */
    private static boolean present(final String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        }
    }
}
