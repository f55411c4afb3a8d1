package me.selsarel.lands.framework.storage.holder;

import com.google.gson.JsonElement;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Data of a land that is stored apart from the land's own row (e.g. its claims in one world) and
 * sent to the other servers.
 */
public interface StorageHolder {

    /**
     * The key the data is stored and sent under, unique within its land.
     */
    @NotNull
    String getStorageKey();

    /**
     * The ULID of the land the data belongs to, as text.
     */
    @NotNull
    String getLandUuid();

    /**
     * The data as JSON, as it is sent to the other servers.
     */
    @NotNull
    JsonElement toJson();

    /**
     * Sends the current state to the other servers.
     */
    @NotNull
    CompletableFuture<Void> publishToRedis();

    /**
     * Saves the data if it changed, then sends it to the other servers.
     */
    @NotNull
    CompletableFuture<Void> saveAndPublishToRedis();
}
