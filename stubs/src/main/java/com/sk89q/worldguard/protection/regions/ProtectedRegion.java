// Stand-in for WorldGuard's API (com.sk89q.worldguard.protection.regions.ProtectedRegion): a
// named area of a world with its owners and members.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;

import org.jetbrains.annotations.NotNull;

public abstract class ProtectedRegion {

    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;
    private final DefaultDomain owners = new DefaultDomain();
    private final DefaultDomain members = new DefaultDomain();

    protected ProtectedRegion(@NotNull String id, @NotNull BlockVector3 min, @NotNull BlockVector3 max) {
        this.id = id;
        this.min = min;
        this.max = max;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public abstract RegionType getType();

    /** The lowest corner of the region's bounding box. */
    @NotNull
    public BlockVector3 getMinimumPoint() {
        return min;
    }

    /** The highest corner of the region's bounding box. */
    @NotNull
    public BlockVector3 getMaximumPoint() {
        return max;
    }

    @NotNull
    public DefaultDomain getOwners() {
        return owners;
    }

    @NotNull
    public DefaultDomain getMembers() {
        return members;
    }
}
