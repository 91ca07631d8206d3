/* Stand-in server for tests and manual runs of plug-ins. Not the real server. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The scheduler: tasks run on the thread that calls {@link #tick()}, in the order they were scheduled. */
final class Ticker implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long now;
    private int ids;

    Ticker(StandInServer server) { this.server = server; }

    /** One scheduled task; period 0 means it runs once. */
    private static final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable run;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable run, long due, long period) {
            this.id = id;
            this.owner = owner;
            this.run = run;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public Plugin getOwner() { return owner; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() { cancelled = true; }
    }

    /** Tasks for a disabled plug-in come back cancelled and never run. */
    private synchronized Task add(Plugin plugin, Runnable run, long delay, long period) {
        Task t = new Task(++ids, plugin, run, now + Math.max(1, delay), period);
        // Scheduling for a disabled plug-in quietly returns a cancelled task here, unlike Bukkit's
        // own scheduler, which throws IllegalPluginAccessException, so a test cannot see that
        // exception through this stub.
        if (plugin.isEnabled()) tasks.add(t);
        else t.cancelled = true;
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> {
            if (t.owner == plugin) t.cancel();
            return t.owner == plugin;
        });
    }

    /** Advances one tick and runs the tasks that are due; a failing task is logged. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            now++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.due <= now) due.add(t);
            }
            tasks.removeIf(t -> t.due <= now && t.period == 0);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.due += t.period;
            try {
                t.run.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
            }
        }
    }
}
