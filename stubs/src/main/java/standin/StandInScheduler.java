// Stand-in Minecraft server host for VRXClans (standin.StandInScheduler): the tick loop's tasks, Bukkit and Folia style; not a real server.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks wait for their tick; tick() runs the due sync tasks on the calling (main) thread and hands due async tasks
 * to a pool. The Folia-named schedulers below put their tasks on the same queue; SchedulerAdapter finds their
 * methods by reflection, so these classes are public. As on Folia, the task handed back is of a non-public class.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> queue = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool;
    private volatile long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-async-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** A scheduled task, for Bukkit (BukkitTask) and Folia (the task handed to the consumer). */
    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Consumer<Task> body;
        private final boolean async;
        private final long period;
        private final StandInEntity entity;
        private final Runnable retired;
        private long due;
        private volatile boolean cancelled;

        Task(Plugin plugin, Consumer<Task> body, boolean async, long delay, long period, StandInEntity entity, Runnable retired) {
            this.plugin = plugin; this.body = body; this.async = async; this.period = period;
            this.entity = entity; this.retired = retired;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }

        private void run() {
            try {
                body.accept(this);
            } catch (Throwable t) {
                server.log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }
    }

    long currentTick() { return currentTick; }

    Task schedule(Plugin plugin, Consumer<Task> body, boolean async, long delay, long period, StandInEntity entity, Runnable retired) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, async, delay, period, entity, retired);
        synchronized (queue) { queue.add(task); }
        return task;
    }

    /** One tick: due sync tasks run here, due async tasks go to the pool; repeating tasks are queued again. */
    void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            queue.removeIf(t -> {
                if (t.cancelled) return true;
                if (t.due > currentTick) return false;
                due.add(t);
                return true;
            });
        }
        due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
        for (Task task : due) {
            if (task.cancelled || !task.plugin.isEnabled()) continue;
            if (task.entity != null && !task.entity.isValid()) {
                task.cancelled = true;
                if (task.retired != null) task.retired.run();
                continue;
            }
            if (task.async) pool.execute(task::run); else task.run();
            if (task.period > 0 && !task.cancelled) {
                task.due = currentTick + task.period;
                synchronized (queue) { queue.add(task); }
            }
        }
    }

    /** Async work that starts now, without waiting for a tick. */
    Task runNowAsync(Plugin plugin, Consumer<Task> body) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, true, 0, 0, null, null);
        pool.execute(() -> { if (!task.cancelled) task.run(); });
        return task;
    }

    void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            for (Task t : queue) if (t.plugin == plugin) t.cancelled = true;
        }
    }

    void shutdown() {
        synchronized (queue) { queue.clear(); }
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Consumer<Task> of(Runnable r) { return t -> r.run(); }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, of(task), false, 1, 0, null, null); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, of(task), false, delay, 0, null, null); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, of(task), false, delay, Math.max(1, period), null, null); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return runNowAsync(plugin, of(task)); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, of(task), true, delay, 0, null, null); }

    /** Folia's asynchronous scheduler. */
    public final class AsyncScheduler {
        public Task runNow(Plugin plugin, Consumer<Task> task) { return runNowAsync(plugin, task); }

        public Task runDelayed(Plugin plugin, Consumer<Task> task, long delay, TimeUnit unit) {
            long ticks = Math.max(1, (unit.toMillis(delay) + 49) / 50);
            return schedule(plugin, task, true, ticks, 0, null, null);
        }
    }

    /** Folia's global region scheduler; delays in ticks. */
    public final class GlobalRegionScheduler {
        public Task run(Plugin plugin, Consumer<Task> task) { return schedule(plugin, task, false, 1, 0, null, null); }
        public Task runDelayed(Plugin plugin, Consumer<Task> task, long delay) { return schedule(plugin, task, false, delay, 0, null, null); }
        public Task runAtFixedRate(Plugin plugin, Consumer<Task> task, long initialDelay, long period) {
            return schedule(plugin, task, false, initialDelay, Math.max(1, period), null, null);
        }
    }

    /** Folia's region scheduler; the stand-in has one region, so the location only has to be given. */
    public final class RegionScheduler {
        public Task run(Plugin plugin, Location location, Consumer<Task> task) { return schedule(plugin, task, false, 1, 0, null, null); }
        public Task runDelayed(Plugin plugin, Location location, Consumer<Task> task, long delay) {
            return schedule(plugin, task, false, delay, 0, null, null);
        }
    }

    /** Folia's per-entity scheduler: when the entity is gone the retired callback runs instead; null if it is gone already. */
    public final class EntityScheduler {
        private final StandInEntity entity;

        EntityScheduler(StandInEntity entity) { this.entity = entity; }

        public Task run(Plugin plugin, Consumer<Task> task, Runnable retired) { return runDelayed(plugin, task, retired, 1); }

        public Task runDelayed(Plugin plugin, Consumer<Task> task, Runnable retired, long delay) {
            return entity.isValid() ? schedule(plugin, task, false, delay, 0, entity, retired) : null;
        }

        public Task runAtFixedRate(Plugin plugin, Consumer<Task> task, Runnable retired, long initialDelay, long period) {
            return entity.isValid() ? schedule(plugin, task, false, initialDelay, Math.max(1, period), entity, retired) : null;
        }
    }
}
