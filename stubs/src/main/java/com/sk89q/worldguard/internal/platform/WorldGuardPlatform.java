// Stand-in for WorldGuard's API (com.sk89q.worldguard.internal.platform.WorldGuardPlatform): the
// server side of WorldGuard, which owns the region container.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public class WorldGuardPlatform {

    private final RegionContainer regionContainer = new RegionContainer();

    public RegionContainer getRegionContainer() {
        return regionContainer;
    }
}
