/*
 * Shows chunk borders for a fixed set of chunk coordinates. One constructor merges several
 * collections into a new set, so duplicates collapse. The other keeps the given set itself, so
 * later changes to that set show up. A chunk gets border points only if it is claimed and its
 * coordinate is in the set. Ownership checks also count only coordinates in the set, so outlines
 * follow the set rather than the whole land. The limit is fixed at 10 and the order at 200.
 */
package me.selsarel.lands.visualization;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.selection.AbstractSelection;

import org.bukkit.World;

public class SimpleVisualization extends ChunkBorderVisualization {

    private final Set<LandChunkCoord> positions;

    public SimpleVisualization(final LandPlayerBase player, final Collection<Collection<LandChunkCoord>> chunks) {
        super(player, true, null);
        this.positions = new HashSet<>();

        for (final Collection<LandChunkCoord> coords : chunks) {
            positions.addAll(coords);
        }
    }

    public SimpleVisualization(final LandPlayerBase player, final Set<LandChunkCoord> chunks) {
        super(player, true, null);
        this.positions = chunks;
    }

    @Override
    public int getOrder() {
        return 200;
    }

    @Override
    public int getLimit() {
        return 10;
    }

    @Override
    public boolean isChunkLoaded(final LandWorldImpl handle, final int chunkX, final int chunkZ) {
        // This is true only when the set holds a coordinate equal to a new ChunkCoordinate(chunkX,
        // chunkZ).
        return positions.contains(new ChunkCoordinate(chunkX, chunkZ));
    }

    @Override
    public AbstractSelection.Mode getType() {
        return AbstractSelection.Mode.SIMPLE;
    }

    @Override
    protected void addChunk(final int x, final int z) {
        final World world = manager.getPlayer().getWorld();
        final LandWorldImpl land = Lands.getPlugin().getDatabase().getLandWorld(world);
        // Without land data for the player's world, no border points are added.
        if (land == null) {
            return;
        }

        final LandContainer chunk = land.getChunk(x, z);
        if (chunk == null) {
            return;
        }

        final LandChunkCoord coord = chunk.getChunk(x, z);
        // Claimed chunks outside the set get no border.
        if (!positions.contains(coord)) {
            return;
        }

        addBorderPoints(chunk, x, z);
    }

    @Override
    protected boolean isChunkOwned(final LandContainer container,
                                   final int chunkX,
                                   final int chunkZ) {
        final LandChunkCoord coord = container.getChunk(chunkX, chunkZ);
        // A null coordinate counts as not owned.
        return coord != null && positions.contains(coord);
    }
}
