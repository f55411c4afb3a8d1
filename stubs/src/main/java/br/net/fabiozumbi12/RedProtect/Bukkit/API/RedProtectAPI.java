// Stand-in for RedProtect's API (br.net.fabiozumbi12.RedProtect.Bukkit.API.RedProtectAPI): the
// regions RedProtect keeps, in every world.
package br.net.fabiozumbi12.RedProtect.Bukkit.API;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import br.net.fabiozumbi12.RedProtect.Bukkit.Region;

import org.jetbrains.annotations.NotNull;

public class RedProtectAPI {

    private final Set<Region> regions = Collections.synchronizedSet(new LinkedHashSet<>());

    /** A snapshot of all regions. */
    @NotNull
    public Set<Region> getAllRegions() {
        synchronized (regions) {
            return new LinkedHashSet<>(regions);
        }
    }

    /** Adds a region, as a player claiming one would. */
    public void addRegion(@NotNull Region region) {
        regions.add(region);
    }
}
