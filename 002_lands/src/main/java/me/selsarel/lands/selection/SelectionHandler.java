/*
 * Receives the chunks a selection collects, as int arrays, and exposes its world and a location
 * containment test.
 */
package me.selsarel.lands.selection;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public interface SelectionHandler {
    public void addChunks(Collection<int[]> chunks);

    @NotNull
    public World getWorld();

    public boolean contains(Location location);
}
