package me.selsarel.lands.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import me.selsarel.lands.common.LandsLogger;

import org.jetbrains.annotations.NotNull;

/**
 * Waiting for futures.
 */
public final class Futures {

    private Futures() {
    }

    /**
     * Waits at most the given time for the future; returns whether it completed normally in time.
     * A failure or a timeout is logged, and the caller goes on.
     */
    public static boolean await(@NotNull CompletableFuture<?> future, long timeout, @NotNull TimeUnit unit) {
        try {
            future.get(timeout, unit);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            LandsLogger.error("A task that was waited for failed.", e.getCause());
            return false;
        } catch (TimeoutException e) {
            LandsLogger.warning("A task did not complete within " + timeout + " " + unit.name().toLowerCase() + ".");
            return false;
        }
    }
}
