// Stand-in for WorldGuard's API (com.sk89q.worldguard.protection.regions.RegionType): the shape
// of a region.
package com.sk89q.worldguard.protection.regions;

public enum RegionType {
    CUBOID,
    POLYGON,
    /** The region that covers a whole world and has no area of its own. */
    GLOBAL
}
