// Stand-in server (for the Bukkit server API): the scheduler. Sync tasks run on the server thread as ticks
// pass (StandInServer.tick); async tasks run on a pool of worker threads, delayed ones also by ticks.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workerCount = new AtomicInteger();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in Scheduler Thread - " + workerCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    StandInScheduler(@NotNull StandInServer server) {
        this.server = server;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Runs one tick on the calling (server) thread: the sync tasks that are due run, due async ones start. */
    void tick() {
        long tick = ++currentTick;
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peek().nextRun <= tick) {
                due.add(queue.poll());
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                task.runLogged();
            } else {
                startAsync(task);
            }
            if (task.period > 0 && !task.cancelled) {
                task.nextRun = tick + task.period;
                synchronized (queue) {
                    queue.add(task);
                }
            } else {
                task.done = true;
            }
        }
    }

    /** Whether a sync task is due by the next tick, or an async task is running. */
    boolean hasPendingWork() {
        if (asyncRunning.get() > 0) {
            return true;
        }
        synchronized (queue) {
            return queue.stream().anyMatch(task -> !task.cancelled && task.period <= 0 && task.nextRun <= currentTick + 1);
        }
    }

    /** Waits up to the time for the async tasks that are running to end; false when some still run. */
    boolean awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (asyncRunning.get() > 0) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    void shutdown() {
        synchronized (queue) {
            queue.forEach(task -> task.cancelled = true);
            queue.clear();
        }
        workers.shutdown();
        try {
            workers.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startAsync(Task task) {
        asyncRunning.incrementAndGet();
        try {
            workers.execute(() -> {
                try {
                    task.runLogged();
                } finally {
                    asyncRunning.decrementAndGet();
                }
            });
        } catch (RuntimeException e) {
            asyncRunning.decrementAndGet();
            throw e;
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (!plugin.isEnabled()) {
            // A Bukkit server throws IllegalPluginAccessException for a disabled plug-in, but this
            // stub throws IllegalStateException, so code that catches the former will not catch
            // this.
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, sync, period <= 0 ? -1 : period);
        if (!sync && delay <= 0) {
            task.done = period <= 0;
            if (period > 0) {
                task.nextRun = currentTick + period;
                synchronized (queue) {
                    queue.add(task);
                }
            }
            startAsync(task);
            return task;
        }
        task.nextRun = currentTick + Math.max(1, delay);
        synchronized (queue) {
            queue.add(task);
        }
        return task;
    }

    @Override
    public @NotNull BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public @NotNull BukkitTask runTaskLater(@NotNull Plugin plugin, @NotNull Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public @NotNull BukkitTask runTaskTimer(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period) {
        // Every period below 1 becomes 1 here. A Bukkit server also turns 0 into 1 but makes any
        // negative period a single run. For example, runTaskTimer(plugin, task, 5, -1) runs once
        // after 5 ticks on a Bukkit server, but here it runs every tick from that tick on.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public @NotNull BukkitTask runTaskAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public @NotNull BukkitTask runTaskLaterAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public @NotNull BukkitTask runTaskTimerAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period) {
        // As in runTaskTimer, a negative period makes this task repeat every tick here, where a
        // Bukkit server would run it once.
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public <T> @NotNull Future<T> callSyncMethod(@NotNull Plugin plugin, @NotNull Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (queue) {
            for (Task task : queue) {
                if (task.id == taskId) {
                    task.cancel();
                }
            }
        }
    }

    @Override
    public void cancelTasks(@NotNull Plugin plugin) {
        synchronized (queue) {
            for (Task task : queue) {
                if (task.owner == plugin) {
                    task.cancelled = true;
                }
            }
            queue.removeIf(task -> task.owner == plugin);
        }
    }

    @Override
    public boolean isQueued(int taskId) {
        synchronized (queue) {
            return queue.stream().anyMatch(task -> task.id == taskId && !task.cancelled);
        }
    }

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;
        private volatile boolean done;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        void runLogged() {
            try {
                runnable.run();
            } catch (Throwable error) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", error);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public @NotNull Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (queue) {
                queue.remove(this);
            }
        }

        @Override
        public String toString() {
            return "Task#" + id + (sync ? " sync" : " async") + (period > 0 ? " every " + period : "") + (done ? " done" : "");
        }
    }
}
