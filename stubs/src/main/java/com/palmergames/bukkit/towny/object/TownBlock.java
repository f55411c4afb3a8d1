// Stand-in for Towny's API (com.palmergames.bukkit.towny.object.TownBlock): one claimed cell of a
// town; with the default cell size of 16 its x and z are those of a chunk.
package com.palmergames.bukkit.towny.object;

import org.jetbrains.annotations.NotNull;

public class TownBlock {

    private final WorldCoord worldCoord;

    public TownBlock(@NotNull String worldName, int x, int z) {
        this.worldCoord = new WorldCoord(worldName, x, z);
    }

    public int getX() {
        return worldCoord.getX();
    }

    public int getZ() {
        return worldCoord.getZ();
    }

    @NotNull
    public WorldCoord getWorldCoord() {
        return worldCoord;
    }
}
