package me.selsarel.lands.framework.holder.world;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.common.holder.base.HolderBase;

import org.jetbrains.annotations.NotNull;

/**
 * A claim world as the storage and the other servers see it.
 */
public interface LandWorldAccess extends HolderBase {

    /**
     * Reads the world's stored state again.
     */
    @NotNull
    CompletableFuture<Void> reloadAsync();

    /**
     * Saves the world if it changed, then sends it to the other servers.
     */
    @NotNull
    CompletableFuture<Void> saveAndPublishToRedis();
}
