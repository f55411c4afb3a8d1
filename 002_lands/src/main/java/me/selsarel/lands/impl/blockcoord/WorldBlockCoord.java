/*
 * Holds a block position in a world with mutable X, Y and Z, and derives from it chunk
 * coordinates, a Location, a text form and a distance to a player.
 */
package me.selsarel.lands.impl.blockcoord;

import me.selsarel.lands.util.SpawnUtil;
import me.selsarel.lands.api.blockworks.BlockCoordinate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class WorldBlockCoord implements BlockCoordinate {

    protected final World world;
    public int blockX;
    public int blockY;
    public int blockZ;

    public WorldBlockCoord(World world, int x, int y, int z) {
        this.blockX = x;
        this.blockY = y;
        this.blockZ = z;
        this.world = world;
    }

    public WorldBlockCoord(Location location) {
        this(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * X comes from leftTop and Z from rightTop, with Y set to 0, so the result is one corner of
     * the rectangle the two points span.
     */
    public WorldBlockCoord(WorldBlockCoord leftTop, WorldBlockCoord rightTop) {
        this.blockX = leftTop.getX();
        this.blockZ = rightTop.getZ();
        this.blockY = 0;
        this.world = leftTop.getWorld();
    }

    @NotNull
    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return blockX;
    }

    public void setBlockX(int x) {
        this.blockX = x;
    }

    @Override
    public int getY() {
        return blockY;
    }

    /**
     * Returns this so calls can chain, unlike the X and Z setters.
     */
    public WorldBlockCoord setBlockY(int y) {
        this.blockY = y;
        return this;
    }

    @Override
    public int getZ() {
        return blockZ;
    }

    public void setBlockZ(int z) {
        this.blockZ = z;
    }

    @Override
    public int getChunkX() {
        // The arithmetic shift divides by 16 rounding down, so block 17 maps to chunk 1 and block
        // -1 to chunk -1.
        return blockX >> 4;
    }

    @Override
    public int getChunkZ() {
        return blockZ >> 4;
    }

    @Override
    public double getDistance(@NotNull Player player) {
        // The target uses the player's own block Y, so height almost drops out and the distance is
        // nearly horizontal.
        return SpawnUtil.distanceIfSameWorld(player.getLocation(), new Location(player.getLocation().getWorld(), blockX, player.getLocation().getBlockY(), blockZ));
    }

    @Override
    public Location toLocation() {
        return new Location(world, blockX, blockY, blockZ);
    }

    @Override
    public String toString() {
        // Gives text such as "10:64:-3".
        return getX() + ":" + getY() + ":" + getZ();
    }
}
