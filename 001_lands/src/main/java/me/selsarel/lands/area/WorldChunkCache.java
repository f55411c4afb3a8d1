/*
 * Holds the land containers that a ClaimedWorld keeps under this object's own x and z, and asks
 * the world to unload that entry once nothing is left. Containers sit in a table keyed by chunk x
 * and z, which is written only on the primary thread. Registered lands answer lookups that the
 * table cannot. The table becoming empty, a listener being removed or a cache cleanup that finds
 * nothing each lead to an empty check. That check schedules world.unloadChunk only when both the
 * table and the listener list are empty.
 */
package me.selsarel.lands.area;

import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.Collection;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.cache.expiring.ExpiringCache;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.Nullable;

public class WorldChunkCache {
    public final int x, z;
    private final HashBasedTable<Integer, Integer, LandContainer> chunks = HashBasedTable.create();
    private final Collection<ClaimedLand> listeners = new ArrayList<>();
    /**
     * After each cleanup pass, a size() of zero triggers the empty check, which still needs both
     * the table and the listener list to be empty before it unloads anything.
     */
    private final ExpiringCache<ChunkCoordinate, LandContainer> cache = new ExpiringCache<>(Lands.getPlugin(), 300, 5000) {
        @Override
        protected void cleanup() {
            super.cleanup();

            if (size() == 0) {
                unloadIfEmpty();
            }
        }
    };
    private final ClaimedWorld world;

    public ExpiringCache<ChunkCoordinate, LandContainer> getCache() {
        return cache;
    }

    public void addListener(ClaimedLand land) {
        // A land that is already registered is not added twice, so each land is asked at most once
        // per lookup.
        if (!listeners.contains(land)) {
            listeners.add(land);
        }
    }

    public void removeListener(ClaimedLand land) {
        // Only an actual removal leads to the empty check.
        if (listeners.remove(land)) {
            unloadIfEmpty();
        }
    }

    public boolean hasData() {
        // Either stored containers or a registered land keep this object from unloading.
        return !chunks.isEmpty() || !listeners.isEmpty();
    }

    public WorldChunkCache(ClaimedWorld world, int x, int z) {
        this.x = x;
        this.z = z;
        this.world = world;
    }

    public HashBasedTable<Integer, Integer, LandContainer> getChunks() {
        return chunks;
    }

    public int size() {
        return chunks.size();
    }

    private void unloadIfEmpty() {
        if (!hasData()) {
            // Unloading goes through the scheduler's runTask instead of running inline.
            LandsLog.getScheduler().runTask(() -> {
                world.unloadChunk(x, z);
            });
        }
    }

    @Nullable
    public LandContainer getChunk(int x, int z, boolean create) {
        // The parameters x and z shadow the fields here and are the chunk coordinates. A stored
        // container wins first; otherwise the listener lands are asked in registration order, and
        // the first non-null container is returned.
        final LandContainer cachedChunk = chunks.get(x, z);
        if (cachedChunk != null) {
            return cachedChunk;
        }

        for (ClaimedLand claimedLand : listeners) {
            final LandContainer container = claimedLand.getContainerAt(world.world, x, z);
            if (container != null) {
                // With create set, the container found goes into the expiring cache under its
                // ChunkCoordinate, not into the chunks table.
                if (create) {
                    cache.put(new ChunkCoordinate(x, z), container);
                }

                return container;
            }
        }

        return null;
    }

    @Nullable
    public LandContainer getCachedChunk(int x, int z) {
        return chunks.get(x, z);
    }

    public void removeChunk(int x, int z) {
        // Throws IllegalStateException when not on the primary thread; after the removal, this
        // object may schedule its own unload.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called sync");
        }

        chunks.remove(x, z);
        unloadIfEmpty();
    }

    public void putChunk(int x, int z, LandContainer chunk) {
        // Same primary-thread check; adding a container never triggers an unload.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called sync");
        }

        chunks.put(x, z, chunk);
    }

    public boolean hasChunk(int x, int z) {
        return chunks.contains(x, z);
    }
}
