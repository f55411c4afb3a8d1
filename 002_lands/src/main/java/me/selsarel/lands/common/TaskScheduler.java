package me.selsarel.lands.common;

import java.util.concurrent.TimeUnit;

import me.selsarel.lands.api.framework.scheduling.task.Task;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The plug-in's scheduler, on the server's {@link BukkitScheduler}. Times are given with a
 * {@link TimeUnit} and turned into ticks of 50 ms. Tasks bound to an entity or a location run on
 * the main thread; a task bound to an entity that is gone when it is due runs its {@code retired}
 * callback instead.
 */
public class TaskScheduler {

    private static final long MILLIS_PER_TICK = 50L;

    private final Plugin plugin;

    public TaskScheduler(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    private BukkitScheduler bukkit() {
        return plugin.getServer().getScheduler();
    }

    /**
     * Converts a time to ticks, rounding down; e.g. 120 ms gives 2 ticks.
     */
    public static long toTicks(long time, @NotNull TimeUnit unit) {
        return Math.max(0L, unit.toMillis(time) / MILLIS_PER_TICK);
    }

    // A repeating task runs at most once per tick.
    private static long toPeriod(long time, TimeUnit unit) {
        return Math.max(1L, toTicks(time, unit));
    }

    public Task runTask(@NotNull Runnable task) {
        return wrap(bukkit().runTask(plugin, task));
    }

    public Task runTaskAsynchronously(@NotNull Runnable task) {
        return wrap(bukkit().runTaskAsynchronously(plugin, task));
    }

    public Task runTaskLater(@NotNull Runnable task, long delay, @NotNull TimeUnit unit) {
        return wrap(bukkit().runTaskLater(plugin, task, toTicks(delay, unit)));
    }

    public Task runTaskLaterAsynchronously(@NotNull Runnable task, long delay, @NotNull TimeUnit unit) {
        return wrap(bukkit().runTaskLaterAsynchronously(plugin, task, toTicks(delay, unit)));
    }

    public Task runTaskTimer(@NotNull Runnable task, long delay, long period, @NotNull TimeUnit unit) {
        return wrap(bukkit().runTaskTimer(plugin, task, toTicks(delay, unit), toPeriod(period, unit)));
    }

    public Task runTaskTimerAsynchronously(@NotNull Runnable task, long delay, long period, @NotNull TimeUnit unit) {
        return wrap(bukkit().runTaskTimerAsynchronously(plugin, task, toTicks(delay, unit), toPeriod(period, unit)));
    }

    public Task runTaskAtEntity(@NotNull Entity entity, @NotNull Runnable task, @Nullable Runnable retired) {
        return runTask(atEntity(entity, task, retired));
    }

    public Task runTaskAtEntityLater(@NotNull Entity entity, @NotNull Runnable task, @Nullable Runnable retired, long delay, @NotNull TimeUnit unit) {
        return runTaskLater(atEntity(entity, task, retired), delay, unit);
    }

    /**
     * Repeats while the entity exists; once it is gone, the task stops after running
     * {@code retired}.
     */
    public Task runTaskTimerAtEntity(@NotNull Entity entity, @NotNull Runnable task, @Nullable Runnable retired, long delay, long period, @NotNull TimeUnit unit) {
        BukkitTaskHandle[] handle = new BukkitTaskHandle[1];
        handle[0] = wrap(bukkit().runTaskTimer(plugin, () -> {
            if (entity.isValid()) {
                task.run();
            } else {
                handle[0].cancel();
                if (retired != null) {
                    retired.run();
                }
            }
        }, toTicks(delay, unit), toPeriod(period, unit)));
        return handle[0];
    }

    public Task runTaskAtLocation(@NotNull Location location, @NotNull Runnable task) {
        return runTask(task);
    }

    public Task runTaskAtLocationLater(@NotNull Location location, @NotNull Runnable task, long delay, @NotNull TimeUnit unit) {
        return runTaskLater(task, delay, unit);
    }

    /**
     * The location in the middle of a chunk, to bind a task to that chunk's region.
     */
    @NotNull
    public static Location chunkLocation(@NotNull World world, int chunkX, int chunkZ) {
        return new Location(world, (chunkX << 4) + 8, world.getMinHeight(), (chunkZ << 4) + 8);
    }

    private static Runnable atEntity(Entity entity, Runnable task, @Nullable Runnable retired) {
        return () -> {
            if (entity.isValid()) {
                task.run();
            } else if (retired != null) {
                retired.run();
            }
        };
    }

    private static BukkitTaskHandle wrap(BukkitTask task) {
        return new BukkitTaskHandle(task);
    }

    /**
     * A scheduled task of the server, seen through the plug-in's task type.
     */
    public static class BukkitTaskHandle implements Task {

        private final BukkitTask task;

        public BukkitTaskHandle(@NotNull BukkitTask task) {
            this.task = task;
        }

        public void cancel() {
            task.cancel();
        }

        public boolean isCancelled() {
            return task.isCancelled();
        }

        public int getTaskId() {
            return task.getTaskId();
        }
    }
}
