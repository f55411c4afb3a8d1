// Stand-in for Residence's API (com.bekvon.bukkit.residence.protection.CuboidArea): the box of
// blocks between two corners in one world, both included.
package com.bekvon.bukkit.residence.protection;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public class CuboidArea {

    private final Location lowLocation;
    private final Location highLocation;

    /** The corners must be in the same world; each coordinate is sorted into low and high. */
    public CuboidArea(@NotNull Location first, @NotNull Location second) {
        this.lowLocation = new Location(first.getWorld(), Math.min(first.getBlockX(), second.getBlockX()),
                Math.min(first.getBlockY(), second.getBlockY()), Math.min(first.getBlockZ(), second.getBlockZ()));
        this.highLocation = new Location(first.getWorld(), Math.max(first.getBlockX(), second.getBlockX()),
                Math.max(first.getBlockY(), second.getBlockY()), Math.max(first.getBlockZ(), second.getBlockZ()));
    }

    @NotNull
    public World getWorld() {
        return lowLocation.getWorld();
    }

    @NotNull
    public Location getLowLocation() {
        return lowLocation;
    }

    @NotNull
    public Location getHighLocation() {
        return highLocation;
    }

    /** The chunks the box touches. */
    @NotNull
    public List<ResidenceManager.ChunkRef> getChunks() {
        List<ResidenceManager.ChunkRef> chunks = new ArrayList<>();

        for (int x = lowLocation.getBlockX() >> 4; x <= highLocation.getBlockX() >> 4; x++) {
            for (int z = lowLocation.getBlockZ() >> 4; z <= highLocation.getBlockZ() >> 4; z++) {
                chunks.add(new ResidenceManager.ChunkRef(x, z));
            }
        }

        return chunks;
    }
}
