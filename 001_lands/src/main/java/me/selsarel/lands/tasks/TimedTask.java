package me.selsarel.lands.tasks;

import java.util.concurrent.TimeUnit;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.scheduling.delay.conversion.DelayConverter;
import me.selsarel.lands.api.framework.scheduling.task.Task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Repeats on the plugin scheduler. Delay and period pass through DelayConverter and are given in
 * seconds. Started tasks are tracked by the task manager.
 */
public abstract class TimedTask implements Comparable, Runnable, Procedure {

    private final long delay;
    private final long period;
    private Task task;

    public TimedTask(long delay, long period) {
        this.delay = delay;
        this.period = period;
    }

    /**
     * Orders by delay. Tasks of equal delay are told apart by identity, so the task manager's set
     * keeps every started task.
     */
    public int compareDelay(@NotNull TimedTask task) {
        int result = Long.compare(delay, task.delay);
        return result != 0 ? result : Integer.compare(System.identityHashCode(this), System.identityHashCode(task));
    }

    /**
     * The task is registered after it is scheduled, so TaskManager.shutdown can stop it.
     */
    public void start() {
        this.task = LandsLogger.getInstance().getScheduler().runTaskTimer(
                this,
                DelayConverter.toDelay(getDelay()),
                DelayConverter.toDelay(getPeriod()),
                TimeUnit.SECONDS);
        LandsLogger.getInstance().getTaskManager().register(this);
    }

    @Override
    public void handleError(Throwable t, @Nullable String msg) {
        if (msg == null) {
            msg = t.getMessage();
        }

        LandsLogger.getInstance().logError("[Tasks] Error: " + msg);
        t.printStackTrace();
    }

    @Override
    public long getDelay() {
        return this.delay;
    }

    @Override
    public long getPeriod() {
        return this.period;
    }

    @Override
    public void stop() {
        try {
            onShutdown();
        } catch (Throwable throwable) {
            LandsLogger.getInstance().logException("Failed to call shutdown task for procedure.", throwable);
        }

        // task is null if start() was never called. The catch swallows that and any failure to
        // cancel, so unregistering still happens.
        try {
            task.cancel();
        } catch (Throwable ignored) {
        }

        LandsLogger.getInstance().getTaskManager().unregister(this);
    }

    @Override
    public void onShutdown() {
    }

    /**
     * This is the ordering used by the task manager's sorted set. The argument must be a
     * TimedTask, or the cast throws.
     */
    @Override
    public int compareTo(@NotNull Object another) {
        return compareDelay((TimedTask) another);
    }
}
