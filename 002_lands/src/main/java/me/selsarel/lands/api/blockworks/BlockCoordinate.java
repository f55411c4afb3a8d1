package me.selsarel.lands.api.blockworks;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A block in a world.
 */
public interface BlockCoordinate {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    int getChunkX();

    int getChunkZ();

    /**
     * The distance from the player to this block.
     */
    double getDistance(Player player);

    Location toLocation();
}
