// Stand-in for Residence's API (com.bekvon.bukkit.residence.protection.ClaimedResidence): a named
// residence of one owner, made of one or more cuboid areas in its world.
package com.bekvon.bukkit.residence.protection;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClaimedResidence {

    private final String name;
    private final UUID ownerUUID;
    private final String world;
    private final List<CuboidArea> areas = new CopyOnWriteArrayList<>();
    private Location teleportLocation;

    public ClaimedResidence(@NotNull String name, @NotNull UUID ownerUUID, @NotNull String world) {
        this.name = name;
        this.ownerUUID = ownerUUID;
        this.world = world;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    /** The name of the residence's world. */
    @NotNull
    public String getWorld() {
        return world;
    }

    @NotNull
    public CuboidArea[] getAreaArray() {
        return areas.toArray(new CuboidArea[0]);
    }

    public void addArea(@NotNull CuboidArea area) {
        areas.add(area);
    }

    public void setTpLoc(@Nullable Location location) {
        this.teleportLocation = location;
    }

    /**
     * Where players are sent to the residence: its set location, else the middle of its first
     * area, else null. The player does not change the answer.
     */
    @Nullable
    public Location getTeleportLocation(@Nullable Player player) {
        if (teleportLocation != null) {
            return teleportLocation;
        }

        if (areas.isEmpty()) {
            return null;
        }

        Location low = areas.get(0).getLowLocation();
        Location high = areas.get(0).getHighLocation();
        return new Location(low.getWorld(), (low.getX() + high.getX()) / 2 + 0.5, (low.getY() + high.getY()) / 2,
                (low.getZ() + high.getZ()) / 2 + 0.5);
    }
}
