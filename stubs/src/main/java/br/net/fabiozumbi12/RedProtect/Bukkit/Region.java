// Stand-in for RedProtect's API (br.net.fabiozumbi12.RedProtect.Bukkit.Region): a region of one
// world, the columns between its lowest and highest x and z, with its leaders and members.
package br.net.fabiozumbi12.RedProtect.Bukkit;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Region {

    private final String name;
    private final String world;
    private final int minX;
    private final int maxX;
    private final int minZ;
    private final int maxZ;
    private final Set<PlayerRegion> leaders = new LinkedHashSet<>();
    private final Set<PlayerRegion> members = new LinkedHashSet<>();
    @Nullable
    private Location tpPoint;

    public Region(@NotNull String name, @NotNull String world, int x1, int z1, int x2, int z2) {
        this.name = name;
        this.world = world;
        this.minX = Math.min(x1, x2);
        this.maxX = Math.max(x1, x2);
        this.minZ = Math.min(z1, z2);
        this.maxZ = Math.max(z1, z2);
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** The name of the region's world. */
    @NotNull
    public String getWorld() {
        return world;
    }

    public int getMinMbrX() {
        return minX;
    }

    public int getMaxMbrX() {
        return maxX;
    }

    public int getMinMbrZ() {
        return minZ;
    }

    public int getMaxMbrZ() {
        return maxZ;
    }

    /** The owners of the region. */
    @NotNull
    public Set<PlayerRegion> getLeaders() {
        return Collections.unmodifiableSet(leaders);
    }

    @NotNull
    public Set<PlayerRegion> getMembers() {
        return Collections.unmodifiableSet(members);
    }

    public void addLeader(@NotNull PlayerRegion player) {
        leaders.add(player);
    }

    public void addMember(@NotNull PlayerRegion player) {
        members.add(player);
    }

    /** Where players are teleported to in the region, or null when none was set. */
    @Nullable
    public Location getTPPoint() {
        return tpPoint == null ? null : tpPoint.clone();
    }

    public void setTPPoint(@Nullable Location location) {
        this.tpPoint = location == null ? null : location.clone();
    }
}
