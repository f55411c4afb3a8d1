/*
 * Holds the chunks belonging to one named area in one world, keyed by chunk coordinate, and
 * rebuilds that index from a stored row. load creates the index first and then fills the same map
 * it handed to the constructor, because each NamedLandChunkCoord needs the finished index as its
 * parent. The stored area total is kept separately from the chunk map and is never recomputed from
 * it.
 */
package me.selsarel.lands.area.model;

import com.google.gson.JsonArray;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.framework.persistence.serialize.row.result.ResultRow;
import me.selsarel.lands.framework.persistence.serialize.row.result.source.LoadSource;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.blockcoord.chunk.NamedLandChunkCoord;

import org.jetbrains.annotations.NotNull;

public class ChunkAreaIndex {

    @NotNull
    private final Map<ChunkCoordinate, NamedLandChunkCoord> chunks;
    private final UlidValue tenant;
    private final String world;
    private final ClaimedLand owner;
    private final String name;
    private final int areaCount;

    public ChunkAreaIndex(@NotNull ClaimedLand owner, @NotNull UlidValue tenant, @NotNull String name, @NotNull String world,
            @NotNull Map<ChunkCoordinate, NamedLandChunkCoord> chunks, int areaCount) {
        this.chunks = chunks;
        this.tenant = tenant;
        this.owner = owner;
        this.name = name;
        this.areaCount = areaCount;
        this.world = world;
    }

    public UlidValue getTenant() {
        return tenant;
    }

    public ClaimedLand getOwner() {
        return owner;
    }

    public String getWorld() {
        return world;
    }

    public String getName() {
        return name;
    }

    public Collection<NamedLandChunkCoord> getAreas() {
        return chunks.values();
    }

    /**
     * With ignoreFree, only chunks whose isWasFree is false are counted; for example, five chunks
     * with two flagged free give 3, and without the flag give 5.
     */
    public int countAreas(boolean ignoreFree) {
        if (ignoreFree) {
            return (int) chunks.entrySet().stream().filter(entry -> !entry.getValue().isWasFree()).count();
        }

        return chunks.size();
    }

    /**
     * Returns the total read at load time, which can differ from the number of loaded chunks.
     */
    public int getAreaCount() {
        return areaCount;
    }

    @NotNull
    public static ChunkAreaIndex load(ClaimedLand owner, UlidValue tenant, String name, String world, ResultRow data) {
        final Map<ChunkCoordinate, NamedLandChunkCoord> map = new HashMap<>();

        final int size;
        // Rows loaded from Redis carry the full areas array, so the count is that array's length;
        // any other source stores the count directly under "areas_amount".
        if (data.getSource() == LoadSource.REDIS) {
            size = data.getJsonArray("areas").size();
        } else {
            size = data.getInt("areas_amount");
        }

        final ChunkAreaIndex index = new ChunkAreaIndex(owner, tenant, name, world, map, size);
        final JsonArray chunks = data.getJsonArray("chunks");

        // A row without a chunks array gives an index with no chunks, but it still keeps the area
        // count read above.
        if (chunks != null) {
            // each entry is stored as "x:z:value" with an optional ":1" flag
            chunks.forEach(e -> {
                final String[] parts = e.getAsString().split(":");

                final int x = Integer.parseInt(parts[0]);
                final int z = Integer.parseInt(parts[1]);

                // For example, "3:-2:1500:1" becomes coordinate (3, -2) with value 1500 and flag
                // true, while "3:-2:1500" gives flag false. A repeated x:z pair replaces the
                // earlier entry.
                map.put(new ChunkCoordinate(x, z), new NamedLandChunkCoord(index, x, z, Long.parseLong(parts[2]), parts.length > 3 && parts[3].equals("1")));
            });
        }

        return index;
    }
}
