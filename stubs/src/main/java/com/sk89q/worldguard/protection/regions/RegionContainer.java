// Stand-in for WorldGuard's API (com.sk89q.worldguard.protection.regions.RegionContainer): holds
// one region manager per world, in memory.
package com.sk89q.worldguard.protection.regions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.managers.RegionManager;

import org.jetbrains.annotations.NotNull;

public class RegionContainer {

    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    /** The region manager of the world with this name; it is made when first asked for. */
    @NotNull
    public RegionManager get(@NotNull String worldName) {
        return managers.computeIfAbsent(worldName, RegionManager::new);
    }

    /** The region managers of every world that has one. */
    @NotNull
    public List<RegionManager> getLoaded() {
        return new ArrayList<>(managers.values());
    }
}
