/*
 * A chunk record tied to a ChunkAreaIndex rather than a live land, which takes its world and land
 * names from that index as plain strings.
 */
package me.selsarel.lands.impl.blockcoord.chunk;

import me.selsarel.lands.area.model.ChunkAreaIndex;

import org.jetbrains.annotations.NotNull;

public class NamedLandChunkCoord extends ChunkCoordInfo {

    private final ChunkAreaIndex land;

    public NamedLandChunkCoord(ChunkAreaIndex land, int x, int z, long time, boolean wasFree) {
        super(x, z, time, wasFree);
        this.land = land;
    }

    public ChunkAreaIndex getLand() {
        return land;
    }

    @NotNull
    @Override
    public String getWorldName() {
        // Returns the stored world name as is, without looking up a Bukkit world.
        return this.land.getWorld();
    }

    @NotNull
    @Override
    public String getLandName() {
        return this.land.getName();
    }
}
