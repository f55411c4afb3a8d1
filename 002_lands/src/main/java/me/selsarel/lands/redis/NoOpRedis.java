/*
 * Implements the Redis handler with no connection: every method returns at once, and each future
 * is already completed, so callers can wait on or chain after it without blocking.
 */
package me.selsarel.lands.redis;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.cache.distributed.persist.Persister;
import me.selsarel.lands.shared.sync.redis.RedisHandler;
import me.selsarel.lands.sync.event.EventKey;

import org.jetbrains.annotations.NotNull;

/**
 * Used when Redis is off: this server is alone, so there is nobody to tell about changes.
 */
public class NoOpRedis implements RedisHandler {

    @Override
    public void connect(@NotNull ClassLoader classLoader) {
    }

    @Override
    public @NotNull CompletableFuture<Long> publish(@NotNull EventKey key, @NotNull Object data) {
        // Completes immediately with 0, so a caller waiting on a publish continues at once.
        return CompletableFuture.completedFuture(0L);
    }

    @Override
    public <T> @NotNull CompletableFuture<Void> store(@NotNull Persister<T> persister, @NotNull T value) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public <T> @NotNull CompletableFuture<T> get(@NotNull Persister<T> persister, @NotNull String id) {
        // Completes with null for every id, so callers must handle a missing value.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void shutdown() {
    }
}
