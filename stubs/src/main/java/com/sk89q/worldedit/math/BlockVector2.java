// Stand-in for WorldEdit's API (com.sk89q.worldedit.math.BlockVector2): an immutable pair of x and
// z, used for block columns and for chunk positions.
package com.sk89q.worldedit.math;

public final class BlockVector2 {

    private final int x;
    private final int z;

    private BlockVector2(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public static BlockVector2 at(int x, int z) {
        return new BlockVector2(x, z);
    }

    public int getBlockX() {
        return x;
    }

    public int getBlockZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockVector2 && ((BlockVector2) o).x == x && ((BlockVector2) o).z == z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + z + ")";
    }
}
