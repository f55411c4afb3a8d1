// Stand-in for WorldGuard's API (com.sk89q.worldguard.protection.regions.GlobalProtectedRegion):
// the region that stands for a whole world. Its corners are the origin; it has no area.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

import org.jetbrains.annotations.NotNull;

public class GlobalProtectedRegion extends ProtectedRegion {

    public GlobalProtectedRegion(@NotNull String id) {
        super(id, BlockVector3.at(0, 0, 0), BlockVector3.at(0, 0, 0));
    }

    @NotNull
    @Override
    public RegionType getType() {
        return RegionType.GLOBAL;
    }
}
