/*
 * Each run method takes one of two paths, chosen by the folia flag that the constructor sets once.
 * Without Folia, work goes straight to the BukkitScheduler, and the entity and location arguments
 * are ignored. With Folia, the scheduler object is fetched by method name, and the call is then
 * found by name and parameter count through invokeByName. The Runnable is wrapped as a Consumer,
 * and the returned task object is wrapped as a TaskHandle. Every method gives back a TaskHandle,
 * so callers can cancel the same way on either platform.
 */
package vrx.economy.vRXClans;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Async-safe scheduler facade for Paper, Spigot-compatible Bukkit servers, and Folia.
 *
 * <p>Folia exposes multiple region-specific schedulers instead of the main-thread
 * BukkitScheduler. This adapter sends async work to the async scheduler, global work to the
 * global region scheduler, and entity or block-region work to the Folia scheduler that owns
 * that data.</p>
 */
public final class SchedulerAdapter {
    private final Plugin plugin;
    private final boolean folia;

    public SchedulerAdapter(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.folia = detectFolia();
    }

    public boolean isFolia() {
        return folia;
    }

    public TaskHandle runAsync(Runnable task) {
        if (!folia) {
            BukkitTask bukkitTask = Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
            return bukkitTask::cancel;
        }
        Object asyncScheduler = invokeNoArgs(Bukkit.getServer(), "getAsyncScheduler");
        Object scheduled = invokeByName(asyncScheduler, "runNow", 2, plugin, consumer(task));
        return reflectiveHandle(scheduled);
    }

    public TaskHandle runAsyncDelayed(Runnable task, long delay, TimeUnit unit) {
        if (!folia) {
            // Converts wall time to ticks at 50 ms per tick, with a minimum of 1. For example, 30
            // seconds becomes 600 ticks, and 20 ms becomes 1 tick rather than 0.
            long ticks = Math.max(1L, unit.toMillis(delay) / 50L);
            BukkitTask bukkitTask = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, ticks);
            return bukkitTask::cancel;
        }
        Object asyncScheduler = invokeNoArgs(Bukkit.getServer(), "getAsyncScheduler");
        // On Folia, the delay and unit are passed through unchanged, with no tick conversion.
        Object scheduled = invokeByName(asyncScheduler, "runDelayed", 4, plugin, consumer(task), delay, unit);
        return reflectiveHandle(scheduled);
    }

    public TaskHandle runGlobal(Runnable task) {
        if (!folia) {
            BukkitTask bukkitTask = Bukkit.getScheduler().runTask(plugin, task);
            return bukkitTask::cancel;
        }
        Object scheduler = invokeNoArgs(Bukkit.getServer(), "getGlobalRegionScheduler");
        Object scheduled = invokeByName(scheduler, "run", 2, plugin, consumer(task));
        return reflectiveHandle(scheduled);
    }

    public TaskHandle runGlobalDelayed(Runnable task, long delayTicks) {
        if (!folia) {
            BukkitTask bukkitTask = Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
            return bukkitTask::cancel;
        }
        Object scheduler = invokeNoArgs(Bukkit.getServer(), "getGlobalRegionScheduler");
        // Delays and periods sent to Folia are clamped to at least one tick, so a zero delay still
        // schedules.
        Object scheduled = invokeByName(scheduler, "runDelayed", 3, plugin, consumer(task), Math.max(1L, delayTicks));
        return reflectiveHandle(scheduled);
    }

    public TaskHandle runGlobalTimer(Runnable task, long initialDelayTicks, long periodTicks) {
        if (!folia) {
            BukkitTask bukkitTask = Bukkit.getScheduler().runTaskTimer(plugin, task, initialDelayTicks, periodTicks);
            return bukkitTask::cancel;
        }
        Object scheduler = invokeNoArgs(Bukkit.getServer(), "getGlobalRegionScheduler");
        Object scheduled = invokeByName(scheduler, "runAtFixedRate", 4, plugin,
                consumer(task), Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
        return reflectiveHandle(scheduled);
    }

    public TaskHandle runEntity(Entity entity, Runnable task) {
        if (!folia) {
            BukkitTask bukkitTask = Bukkit.getScheduler().runTask(plugin, task);
            return bukkitTask::cancel;
        }
        Object scheduler = invokeNoArgs(entity, "getScheduler");
        // The null third argument is Folia's retired callback, so nothing extra runs if the entity
        // is removed first. In that case Folia returns no task, and reflectiveHandle turns that
        // into a no-op handle.
        Object scheduled = invokeByName(scheduler, "run", 3, plugin, consumer(task), null);
        return reflectiveHandle(scheduled);
    }

    public TaskHandle runEntityDelayed(Entity entity, Runnable task, long delayTicks) {
        if (!folia) {
            BukkitTask bukkitTask = Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
            return bukkitTask::cancel;
        }
        Object scheduler = invokeNoArgs(entity, "getScheduler");
        Object scheduled = invokeByName(scheduler, "runDelayed", 4, plugin, consumer(task), null, Math.max(1L, delayTicks));
        return reflectiveHandle(scheduled);
    }

    public TaskHandle runEntityTimer(Entity entity, Runnable task, long initialDelayTicks, long periodTicks) {
        if (!folia) {
            BukkitTask bukkitTask = Bukkit.getScheduler().runTaskTimer(plugin, task, initialDelayTicks, periodTicks);
            return bukkitTask::cancel;
        }
        Object scheduler = invokeNoArgs(entity, "getScheduler");
        Object scheduled = invokeByName(scheduler, "runAtFixedRate", 5, plugin,
                consumer(task), null, Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
        return reflectiveHandle(scheduled);
    }

    public TaskHandle runRegion(Location location, Runnable task) {
        if (!folia) {
            BukkitTask bukkitTask = Bukkit.getScheduler().runTask(plugin, task);
            return bukkitTask::cancel;
        }
        Object scheduler = invokeNoArgs(Bukkit.getServer(), "getRegionScheduler");
        Object scheduled = invokeByName(scheduler, "run", 3, plugin, location, consumer(task));
        return reflectiveHandle(scheduled);
    }

    public TaskHandle runRegionDelayed(Location location, Runnable task, long delayTicks) {
        if (!folia) {
            BukkitTask bukkitTask = Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
            return bukkitTask::cancel;
        }
        Object scheduler = invokeNoArgs(Bukkit.getServer(), "getRegionScheduler");
        Object scheduled = invokeByName(scheduler, "runDelayed", 4, plugin, location, consumer(task), Math.max(1L, delayTicks));
        return reflectiveHandle(scheduled);
    }

    public void teleport(Player player, Location destination, Runnable afterSuccess) {
        if (!folia) {
            // Teleports synchronously, and runs the callback only if the teleport reports success.
            if (player.teleport(destination) && afterSuccess != null) afterSuccess.run();
            return;
        }
        try {
            Method teleportAsync = player.getClass().getMethod("teleportAsync", Location.class);
            // Folia moves entities asynchronously and returns a future. The callback is sent back
            // through the entity's scheduler because the future may complete on another thread.
            Object future = teleportAsync.invoke(player, destination);
            if (future instanceof CompletionStage<?> stage && afterSuccess != null) {
                stage.thenAccept(result -> {
                    if (Boolean.TRUE.equals(result)) runEntity(player, afterSuccess);
                });
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia teleportAsync API unavailable", e);
        }
    }

    private static Consumer<Object> consumer(Runnable task) {
        // Folia hands the scheduled task to the consumer. It is ignored here.
        return ignored -> task.run();
    }

    private static TaskHandle reflectiveHandle(Object scheduledTask) {
        if (scheduledTask == null) return () -> {};
        // The cancel method is looked up each time the handle is used. Reflection failures are
        // swallowed, so cancelling is best effort.
        return () -> {
            try {
                Method cancel = scheduledTask.getClass().getMethod("cancel");
                // Folia's task classes are not public, so the method is made accessible first.
                cancel.setAccessible(true);
                cancel.invoke(scheduledTask);
            } catch (ReflectiveOperationException ignored) {
            }
        };
    }

    private static boolean detectFolia() {
        try {
            // Passing false loads the class without initialising it. Only its presence matters.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer", false, SchedulerAdapter.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static Object invokeNoArgs(Object target, String name) {
        return invokeByName(target, name, 0);
    }

    private static Object invokeByName(Object target, String name, int parameterCount, Object... args) {
        if (target == null) throw new IllegalStateException("Cannot invoke " + name + " on null target");
        // The first public method with a matching name and parameter count that invokes without an
        // exception wins. An IllegalArgumentException caused by mismatched argument types moves on
        // to the next overload. An exception thrown inside the called method also arrives as a
        // ReflectiveOperationException, so it ends in the error below.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != parameterCount) continue;
            try {
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                // Try the next overload but keep the class name in the final error.
            }
        }
        throw new IllegalStateException("Compatible scheduler method not found: " + target.getClass().getName() + "#" + name + "/" + parameterCount);
    }

    /**
     * Having a single method lets bukkitTask::cancel and lambdas both serve as handles.
     */
    public interface TaskHandle {
        void cancel();
    }
}
