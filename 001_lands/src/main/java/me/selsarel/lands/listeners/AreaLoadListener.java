/*
 * Keeps each world's land chunk index in step with chunk loads. Each load is handed to a single
 * background thread. That thread skips worlds with no land data or that are not configured for
 * claims, then looks up the land container for the chunk's coordinates. If one is found, adding it
 * to the index is scheduled back onto the server thread. Any failure in the background task is
 * logged and not rethrown.
 */
package me.selsarel.lands.listeners;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

public class AreaLoadListener extends AbstractSignListener implements Listener {

    /**
     * One worker thread per listener instance, so chunk-load tasks run one at a time, in the order
     * they were submitted, off the server thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * MONITOR runs after the other handlers; the event itself is never changed here.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        CompletableFuture.runAsync(() -> {
            LandWorldImpl holder = LandsManager.getWorld(event.getWorld());
            if (holder == null) return;

            if (!LandsConfig.isClaimWorld(event.getWorld())) return;

            Chunk c = event.getChunk();
            int chunkX = c.getX();
            int chunkZ = c.getZ();

            // A null result means no container for this chunk, so nothing is scheduled.
            LandContainer container = holder.getChunkAt(chunkX, chunkZ, false);

            if (container != null) {
                // The world's chunk index is changed on the server thread only.
                LandsLogger.getScheduler().runTask(() -> holder.addChunk(container, chunkX, chunkZ, true, null));
            }
        }, executor).exceptionally(t -> {
            // Catches anything thrown by the task; returning null lets the future complete
            // normally.
            LandsLogger.error("Failed to handle area load.", t);
            return null;
        });
    }
}
