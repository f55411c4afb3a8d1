// Stand-in for ClaimChunk's API (com.cjburkey.claimchunk.chunk.ChunkPos): a chunk, by world name
// and chunk x and z.
package com.cjburkey.claimchunk.chunk;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class ChunkPos {

    private final String world;
    private final int x;
    private final int z;

    public ChunkPos(@NotNull String world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @NotNull
    public String getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos && ((ChunkPos) o).world.equals(world) && ((ChunkPos) o).x == x && ((ChunkPos) o).z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, z);
    }

    @Override
    public String toString() {
        return world + ";" + x + ";" + z;
    }
}
