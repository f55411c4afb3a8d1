// Stand-in for WorldGuard's API (com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion):
// a region that is the box between two corners.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

import org.jetbrains.annotations.NotNull;

public class ProtectedCuboidRegion extends ProtectedRegion {

    public ProtectedCuboidRegion(@NotNull String id, @NotNull BlockVector3 pt1, @NotNull BlockVector3 pt2) {
        super(id, pt1.getMinimum(pt2), pt1.getMaximum(pt2));
    }

    @NotNull
    @Override
    public RegionType getType() {
        return RegionType.CUBOID;
    }
}
