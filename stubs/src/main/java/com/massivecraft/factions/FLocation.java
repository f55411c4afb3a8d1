// Stand-in for FactionsUUID's API (com.massivecraft.factions.FLocation): a chunk, by world name and
// chunk x and z.
package com.massivecraft.factions;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class FLocation {

    private final String worldName;
    private final long x;
    private final long z;

    public FLocation(@NotNull String worldName, long x, long z) {
        this.worldName = worldName;
        this.x = x;
        this.z = z;
    }

    @NotNull
    public String getWorldName() {
        return worldName;
    }

    public long getX() {
        return x;
    }

    public long getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FLocation && ((FLocation) o).worldName.equals(worldName) && ((FLocation) o).x == x && ((FLocation) o).z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(worldName, x, z);
    }

    @Override
    public String toString() {
        return "[" + worldName + "," + x + "," + z + "]";
    }
}
