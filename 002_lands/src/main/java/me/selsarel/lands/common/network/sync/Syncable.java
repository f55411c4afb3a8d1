package me.selsarel.lands.common.network.sync;

import com.google.gson.JsonElement;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * An object whose state is published to the other servers of a network.
 */
public interface Syncable {

    /**
     * The kind of object, e.g. "player".
     */
    @NotNull
    String getTypeName();

    /**
     * The key of this object among those of its kind.
     */
    @NotNull
    String getIdentifier();

    @NotNull
    JsonElement toJsonElement();

    /**
     * Sends the current state to the other servers.
     */
    @NotNull
    CompletableFuture<Void> publishToRedis();
}
