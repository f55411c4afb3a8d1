/*
 * Tracks land ownership for one region of a world. A concurrent map ties chunk coordinates to land
 * containers, a list holds the lands registered to the region, and a timed cache keeps containers
 * found by scanning those lands. Lookups check the map first, then the cache, then ask each land
 * in turn. Every mutating call on the map must run on the server's main thread. After a chunk
 * removal, a saved land removal, or a cache sweep that leaves the cache empty, scheduleUnload asks
 * the owning world to drop this region's data if nothing is left in use.
 */
package me.selsarel.lands.land.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.selsarel.lands.common.util.cache.TimedCache;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.Lands;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChunkManager {
    private final Map<ChunkCoordinate, LandContainer> chunkBlocks; //containers by chunk coordinate
    private final Collection<ClaimedLand> lands; //lands in this region
    private final LandWorldImpl worldSource;
    /**
     * The cache reports its own sweeps. Once a sweep leaves it empty, the region may unload, but
     * only if isInUse is also false.
     */
    private final TimedCache<ChunkCoordinate, LandContainer> chunkCache = new TimedCache<>(Lands.getPlugin(), 300, 5000) {
        @Override
        protected void cleanUp() {
            super.cleanUp();

            if (size() == 0) {
                scheduleUnload();
            }
        }
    };
    public final int regionX;
    public final int regionZ;

    public TimedCache<ChunkCoordinate, LandContainer> getChunkCache() {
        return chunkCache;
    }

    public ChunkManager(LandWorldImpl landWorld, int regionX, int regionZ) {
        this.chunkBlocks = new ConcurrentHashMap<>();
        this.lands = new ArrayList<>();
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.worldSource = landWorld;
    }

    /**
     * Re-points every chunk held by oldContainer: chunks the new container also covers move to it,
     * and the rest are dropped. Removal goes through the entry-set iterator, so it is allowed in
     * the middle of the loop.
     */
    public final void replaceBlock(LandContainer oldContainer, LandContainer newContainer) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called sync");
        }

        var iterator = chunkBlocks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChunkCoordinate, LandContainer> entry = iterator.next();

            if (entry.getValue().equals(oldContainer)) {
                ChunkCoordinate coordinate = entry.getKey();

                if (newContainer.hasChunk(coordinate.x, coordinate.z)) {
                    entry.setValue(newContainer);
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Each land is registered at most once. The container is linked back to this region only on
     * that first registration.
     */
    public void registerLand(LandContainer container) {
        ClaimedLand land = container.getLandData();

        if (!lands.contains(land)) {
            lands.add(land);
            container.addRegion(this);
        }
    }

    /**
     * Does nothing unless the land was registered. Otherwise it registers the given container's
     * land in its place and links that container to this region.
     */
    public void removeLand(ClaimedLand land, LandContainer container) {
        if (lands.remove(land)) {
            registerLand(container);
        }
    }

    /**
     * With save false the land is unlinked but no unload check runs, so an idle region stays
     * loaded until some later check.
     */
    public void removeLandAndSave(ClaimedLand land, LandContainer container, boolean save) {
        if (lands.remove(land)) {
            container.removeRegion(this);

            if (save) {
                scheduleUnload();
            }
        }
    }

    /**
     * A region counts as in use while it holds any chunk entry or any registered land. Cache
     * contents do not count.
     */
    public boolean isInUse() {
        return !chunkBlocks.isEmpty() || !lands.isEmpty();
    }

    public int getBlockCount() {
        return chunkBlocks.size();
    }

    public final void scheduleUnload() {
        if (!isInUse()) {
            // The region data is removed by a scheduled task, not inline.
            LandsLogger.getScheduler().runTask(() -> worldSource.removeRegionData(regionX, regionZ));
        }
    }

    /**
     * Returns the first match from the map, then from the cache (only when load is true), then
     * from the registered lands in list order. A match from a land is cached only when load is
     * true. Returns null when nothing matches.
     */
    @Nullable
    public LandContainer getOrLoadBlock(int x, int z, boolean load) {
        ChunkCoordinate coordinate = new ChunkCoordinate(x, z);
        LandContainer landContainer = chunkBlocks.get(coordinate);

        if (landContainer != null) return landContainer;
        if (load && chunkCache.containsKey(coordinate)) return chunkCache.get(coordinate);

        for (ClaimedLand land : lands) {
            LandContainer result = land.getContainerAt(worldSource.getWorld(), x, z);

            if (result != null) {
                if (load) {
                    chunkCache.put(coordinate, result);
                }

                return result;
            }
        }

        return null;
    }

    @Nullable
    public LandContainer getBlock(int x, int z) {
        return chunkBlocks.get(new ChunkCoordinate(x, z));
    }

    public void removeBlock(int x, int z) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called sync");
        }

        chunkBlocks.remove(new ChunkCoordinate(x, z));
        // Dropping the last entry can leave the region unused, so an unload check follows.
        scheduleUnload();
    }

    public void putBlock(int x, int z, LandContainer containerPortal) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called sync");
        }

        chunkBlocks.put(new ChunkCoordinate(x, z), containerPortal);
    }

    /**
     * Drops every chunk entry whose land has the same getUlid() value as the given land, not
     * only that land's own entries. It then unregisters the land and checks for unload.
     */
    public void removeLandBlocks(@NotNull ClaimedLand land, LandContainer targetLand) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be called sync");
        }

        UlidValue worldId = land.getUlid();
        chunkBlocks.entrySet().removeIf(entry -> entry.getValue().getLandData().getUlid().equals(worldId));
        removeLandAndSave(land, targetLand, true);
    }

    /**
     * Sees only the explicit map, not cached or land-derived containers.
     */
    public boolean hasBlock(int x, int z) {
        return chunkBlocks.containsKey(new ChunkCoordinate(x, z));
    }
}
