// Stand-in for WorldGuard's API (com.sk89q.worldguard.protection.managers.RegionManager): the
// regions of one world, keyed by region id.
package com.sk89q.worldguard.protection.managers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import org.jetbrains.annotations.NotNull;

public class RegionManager {

    private final String name;
    private final Map<String, ProtectedRegion> regions = Collections.synchronizedMap(new LinkedHashMap<>());

    public RegionManager(@NotNull String name) {
        this.name = name;
    }

    /** The name of the world these regions are in. */
    @NotNull
    public String getName() {
        return name;
    }

    /** A snapshot of the regions by id. */
    @NotNull
    public Map<String, ProtectedRegion> getRegions() {
        synchronized (regions) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(regions));
        }
    }

    /** Adds the region, replacing one with the same id. */
    public void addRegion(@NotNull ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

}
