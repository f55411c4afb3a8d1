/*
 * Owns the five-thread scheduled executor that ScheduledTask uses, and a sorted set of started
 * TimedTasks. shutdown stops the executor first, then stops each registered TimedTask.
 */
package me.selsarel.lands.tasks;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import me.selsarel.lands.common.LandsLogger;

public class TaskManager {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);
    /**
     * Sorted by TimedTask.compareTo; equal delays are split by identity hash, so distinct tasks
     * are all kept.
     */
    private final ConcurrentSkipListSet<TimedTask> tasks = new ConcurrentSkipListSet<>();

    public ScheduledExecutorService getExecutor() {
        return this.executor;
    }

    public void register(TimedTask task) {
        this.tasks.add(task);
    }

    public void unregister(TimedTask task) {
        this.tasks.remove(task);
    }

    public void shutdown() {
        try {
            this.executor.shutdown();
        } catch (Throwable throwable) {
            LandsLogger.getInstance().logException("Failed to shutdown async tasks.", throwable);
        }

        try {
            // Iterates over a copy because each stop unregisters its task; a failing stop is
            // ignored so the rest still stop.
            new ArrayList<>(this.tasks).forEach(task -> {
                try {
                    task.stop();
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable throwable) {
            LandsLogger.getInstance().logException("Failed to shutdown sync tasks.", throwable);
        }
    }
}
