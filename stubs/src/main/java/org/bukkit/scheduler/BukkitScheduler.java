// Stand-in for the Bukkit server API (org.bukkit.scheduler.BukkitScheduler): tasks run as server ticks pass (20 a second).
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public interface BukkitScheduler {
    /** Runs on the server thread at the next tick. */
    @NotNull BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task);

    /** Runs on the server thread after delay ticks. */
    @NotNull BukkitTask runTaskLater(@NotNull Plugin plugin, @NotNull Runnable task, long delay);

    /** Runs on the server thread after delay ticks, then every period ticks until cancelled. */
    @NotNull BukkitTask runTaskTimer(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period);

    /** Runs on a worker thread at once. */
    @NotNull BukkitTask runTaskAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task);

    @NotNull BukkitTask runTaskLaterAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task, long delay);

    @NotNull BukkitTask runTaskTimerAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period);

    /** Calls the method on the server thread at the next tick. */
    <T> @NotNull Future<T> callSyncMethod(@NotNull Plugin plugin, @NotNull Callable<T> task);

    void cancelTask(int taskId);

    void cancelTasks(@NotNull Plugin plugin);

    boolean isQueued(int taskId);
}
