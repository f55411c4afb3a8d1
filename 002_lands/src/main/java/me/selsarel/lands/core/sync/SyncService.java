package me.selsarel.lands.core.sync;

/**
 * Keeps the servers that share the plug-in's data in step; the core stops it on shutdown.
 */
public interface SyncService {

    /**
     * Whether changes reach other servers.
     */
    boolean isConnected();

    void shutdown();
}
