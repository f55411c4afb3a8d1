/*
 * Adds a time stamp and a was-free flag to a chunk coordinate, plus region coordinates and time
 * ordering; subclasses supply the world and land names ChunkInfo requires.
 */
package me.selsarel.lands.impl.blockcoord.chunk;

import me.selsarel.lands.api.blockworks.ChunkCoordinate;

public abstract class ChunkCoordInfo extends ChunkCoordinate implements ChunkInfo {

    protected final long time;
    protected final boolean wasFree;

    public ChunkCoordInfo(int x, int z, long time, boolean wasFree) {
        super(x, z);

        this.time = time;
        this.wasFree = wasFree;
    }

    // region coordinates: one region spans 32x32 chunks
    public final int getRegionX() {
        // For example, chunk 70 >> 5 gives region 2, and chunk -1 gives region -1.
        return this.x >> 5;
    }

    public final int getRegionZ() {
        return this.z >> 5;
    }

    @Override
    public boolean isWasFree() {
        return wasFree;
    }

    public int compareTime(ChunkCoordInfo other) {
        // The arguments are swapped, so a later time sorts first, giving newest-first order when
        // used as a comparator.
        return Long.compare(other.getTime(), this.time);
    }

    @Override
    public String toString() {
        return "ChunkCoordInfo{x=" + x + ",z=" + z + ",time=" + time + ",wasFree=" + isWasFree() + "}";
    }

    @Override
    public long getTime() {
        return time;
    }
}
