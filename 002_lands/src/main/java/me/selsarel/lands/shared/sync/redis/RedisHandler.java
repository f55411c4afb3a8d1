package me.selsarel.lands.shared.sync.redis;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.core.sync.SyncService;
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
     * Tells the other servers about a change; completes once it is sent.
     */
    @NotNull
    CompletableFuture<Void> publish(@NotNull EventKey key, @NotNull Object data);
}
