package me.selsarel.lands.api.blockworks;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The coordinates of a chunk: block coordinates shifted right by 4.
 */
public class ChunkCoordinate {

    public final int x;
    public final int z;

    public ChunkCoordinate(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /**
     * The x of the chunk's first block.
     */
    public int getBlockX() {
        return x << 4;
    }

    /**
     * The z of the chunk's first block.
     */
    public int getBlockZ() {
        return z << 4;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChunkCoordinate)) {
            return false;
        }
        ChunkCoordinate other = (ChunkCoordinate) o;
        return x == other.x && z == other.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, z);
    }

    @Override
    public @NotNull String toString() {
        return "ChunkCoordinate{x=" + x + ",z=" + z + "}";
    }
}
