package me.selsarel.lands.common.network.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

    /**
     * The state that is published, as JSON.
     */
    @NotNull
    JsonObject toJson();

    @NotNull
    JsonElement toJsonElement();

    /**
     * The number of kinds of data the published state is made of.
     */
    int getTypeCount();

    /**
     * Sends the current state to the other servers.
     */
    @NotNull
    CompletableFuture<Void> publishToRedis();
}
