// Stand-in for Towny's API (com.palmergames.bukkit.towny.object.WorldCoord): the position of a
// town block (a chunk-sized cell) in a world named by its world name.
package com.palmergames.bukkit.towny.object;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorldCoord {

    private final String worldName;
    private final int x;
    private final int z;

    public WorldCoord(@NotNull String worldName, int x, int z) {
        this.worldName = worldName;
        this.x = x;
        this.z = z;
    }

    @NotNull
    public String getWorldName() {
        return worldName;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /** The loaded world of that name, or null when it is not loaded. */
    @Nullable
    public World getBukkitWorld() {
        return Bukkit.getWorld(worldName);
    }
}
