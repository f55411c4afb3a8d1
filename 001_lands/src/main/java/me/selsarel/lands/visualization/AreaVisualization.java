/*
 * Draws chunk borders around a fixed set of chunk positions, given either as one set or as several
 * groups merged into one. Each border request resolves the claimed world of the player's current
 * world and its container at the chunk, and calls addChunkBorders only when that container's chunk
 * is in the set. isChunkLoaded and isSameClaim also answer by membership in the set, so every
 * chunk in it counts as one claim.
 */
package me.selsarel.lands.visualization;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.World;

public class AreaVisualization extends ChunkBorderVisualization {
    private final Set<ChunkPos2> chunks;


    /**
     * Copies every group's positions into a new HashSet, so a chunk listed in two groups is stored
     * once.
     */
    public AreaVisualization(PlayerLandData user, Collection<Collection<ChunkPos2>> groups) {
        super(user, true, null);
        this.chunks = new HashSet<>();
        groups.forEach(this.chunks::addAll);
    }

    /**
     * Keeps the caller's set itself without copying, so later changes made by the caller are seen
     * here.
     */
    public AreaVisualization(PlayerLandData user, Set<ChunkPos2> chunks) {
        super(user, true, null);
        this.chunks = chunks;
    }


    @Override
    public int getMaxHeight() {
        return 200;
    }

    @Override
    public int getSize() {
        return 10;
    }

    @Override
    public boolean isChunkLoaded(ClaimedWorld world, int x, int z) {
        // False when the given world has no container at the chunk, even if the position is in the
        // set.
        LandContainer container = world.getContainer(x, z);
        return container != null && this.chunks.contains(container.getChunk(x, z));
    }

    @Override
    public VisualizationType getType() {
        return VisualizationType.SIMPLE;
    }

    @Override
    protected void computeBorder(int x, int z) {
        // The claimed world is looked up again on each call, so it follows the player into another
        // world; no border is added if that world, its container or the set membership is missing.
        World world = this.user.getPlayer().getWorld();
        ClaimedWorld claimedWorld = Lands.getPlugin().getDatabase().getClaimedWorld(world);

        if (claimedWorld == null) {
            return;
        }

        LandContainer container = claimedWorld.getContainer(x, z);

        if (container == null) {
            return;
        }

        final ChunkPos2 chunk = container.getChunk(x, z);

        if (!this.chunks.contains(chunk)) {
            return;
        }

        addChunkBorders(container, x, z);
    }

    @Override
    protected boolean isSameClaim(LandContainer container, int x, int z) {
        // A null chunk from the container counts as outside the set.
        final ChunkPos2 chunk = container.getChunk(x, z);
        return chunk != null && this.chunks.contains(chunk);
    }
}
