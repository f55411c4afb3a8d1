package me.selsarel.lands.shared.sync.redis;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.core.sync.SyncService;
import me.selsarel.lands.framework.cache.distributed.persist.Persister;
import me.selsarel.lands.sync.event.EventKey;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the plug-in's changes to the other servers through Redis, and applies theirs.
 */
public interface RedisHandler extends SyncService {

    /**
     * Connects; the class loader is the plug-in's, which the client library is loaded with.
     */
    void connect(@NotNull ClassLoader classLoader);

    /**
     * Tells the other servers about a change; completes, once it is sent, with the number of
     * servers that received it.
     */
    @NotNull
    CompletableFuture<Long> publish(@NotNull EventKey key, @NotNull Object data);

    /**
     * Keeps the object in the cache the servers share, for the time its persister says.
     */
    @NotNull
    <T> CompletableFuture<Void> store(@NotNull Persister<T> persister, @NotNull T value);

    /**
     * The object of the id from the shared cache; completes with null when it is not there.
     */
    @NotNull
    <T> CompletableFuture<T> get(@NotNull Persister<T> persister, @NotNull String id);
}
