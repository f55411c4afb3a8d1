package me.selsarel.lands.api.framework.holder;

import java.util.concurrent.CompletableFuture;

/**
 * A stored object whose changes can be written to storage.
 */
public interface Changeable {

    /**
     * Writes the object to storage.
     */
    CompletableFuture<Void> save();

    /**
     * Writes the object to storage and tells the other servers of the network about the change.
     */
    CompletableFuture<Void> saveAndPublishToRedis();
}
