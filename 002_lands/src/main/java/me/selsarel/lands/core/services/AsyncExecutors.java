package me.selsarel.lands.core.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import me.selsarel.lands.common.LandsLogger;

import org.jetbrains.annotations.NotNull;

/**
 * The thread pool for work off the main thread (storage, lookups, expiration). The core sets it
 * up with its thread count; until then, and after a shutdown, a pool of one thread is used.
 */
public final class AsyncExecutors {

    private static volatile ExecutorService executor;

    private AsyncExecutors() {
    }

    /**
     * Replaces the pool with one of the given number of threads, named after the plug-in.
     */
    public static synchronized void setup(@NotNull String name, int threads) {
        ExecutorService previous = executor;
        executor = create(name, Math.max(1, threads));

        if (previous != null) {
            previous.shutdown();
        }
    }

    private static ExecutorService create(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, name + "-async-" + count.incrementAndGet());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> LandsLogger.error("Uncaught error in " + t.getName(), e));
            return thread;
        };

        return Executors.newFixedThreadPool(threads, factory);
    }

    @NotNull
    public static ExecutorService getExecutor() {
        ExecutorService current = executor;

        if (current == null || current.isShutdown()) {
            synchronized (AsyncExecutors.class) {
                if (executor == null || executor.isShutdown()) {
                    executor = create("lands", 1);
                }

                current = executor;
            }
        }

        return current;
    }

    /**
     * Stops taking work and waits up to five seconds for the running work.
     */
    public static synchronized void shutdown() {
        ExecutorService current = executor;

        if (current == null) {
            return;
        }

        current.shutdown();

        try {
            if (!current.awaitTermination(5, TimeUnit.SECONDS)) {
                LandsLogger.warning("Async tasks did not finish within 5 seconds.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
