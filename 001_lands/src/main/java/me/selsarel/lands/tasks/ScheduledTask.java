/*
 * Runs a task at a fixed rate on the task manager's shared scheduled executor, with delay and
 * period in milliseconds. start may be called only once until stop. stop runs onShutdown, then
 * cancels the schedule without interrupting a run in progress and clears the future. After that,
 * getTimeUntilNextRun reports the first delay again.
 */
package me.selsarel.lands.tasks;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.common.LandsLogger;

import org.jetbrains.annotations.Nullable;

public abstract class ScheduledTask implements Runnable, Procedure {

    // in milliseconds
    private final long delay;
    private final long period;

    /**
     * Null before start and after stop.
     */
    public ScheduledFuture<?> future;

    public ScheduledTask(long delay, long period) {
        this.delay = delay;
        this.period = period;
    }

    public void start() {
        if (this.future != null) {
            // A second start would schedule the task twice.
            throw new IllegalStateException("Task already started");
        }

        this.future = LandsLogger.getInstance().getTaskManager().getExecutor().
                scheduleAtFixedRate(this, getDelay(), getPeriod(), TimeUnit.MILLISECONDS);
    }

    @Override
    public long getDelay() {
        return this.delay;
    }

    @Override
    public long getPeriod() {
        return this.period;
    }

    /**
     * The time until the next run; before the start, the first delay.
     */
    public long getTimeUntilNextRun(TimeUnit unit) {
        ScheduledFuture<?> scheduled = this.future;
        if (scheduled == null) {
            return unit.convert(this.delay, TimeUnit.MILLISECONDS);
        }

        // A scheduled run that is late has a negative delay, which is reported as 0.
        return Math.max(0L, scheduled.getDelay(unit));
    }

    @Override
    public void handleError(Throwable t, @Nullable String msg) {
        if (msg == null) {
            msg = t.getMessage();
        }

        LandsLogger.logError("[Tasks] Error: " + msg);
        t.printStackTrace();
    }

    @Override
    public void stop() {
        try {
            onShutdown();
        } catch (Throwable throwable) {
            LandsLogger.logException("Failed to call shutdown task for procedure.", throwable);
        }

        if (this.future != null) {
            // false lets a run already in progress finish.
            this.future.cancel(false);
            this.future = null;
        }
    }

    @Override
    public void onShutdown() {
    }
}
