/*
 * Holds a block as a world and three integer coordinates, built from a Location by its block
 * coordinates, and turns it back into the Block or a Location. It is written to JSON by world name
 * and can be read back only while that world is loaded. Equality compares the coordinates and the
 * world, while hashing uses the world's name.
 */
package me.selsarel.lands.api.framework.blockutil.impl;

import com.google.gson.JsonObject;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A block in a loaded world.
 */
public class BlockPosition {

    public final World world;
    public final int x;
    public final int y;
    public final int z;

    public BlockPosition(@NotNull World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPosition(@NotNull Location location) {
        // Location.getWorld() can be null, and requireNonNull then throws with "world" as its
        // message. getBlockX floors, so x = -0.5 becomes -1.
        this(Objects.requireNonNull(location.getWorld(), "world"), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public static @NotNull BlockPosition of(@NotNull World world, int x, int y, int z) {
        return new BlockPosition(world, x, y, z);
    }

    /**
     * Reads a position written by {@link #toJson()}; null if its world is not loaded.
     */
    public static @Nullable BlockPosition fromJson(@NotNull JsonObject object) {
        // The world is looked up by name among the loaded worlds. The object needs the four keys
        // that toJson writes.
        World world = Bukkit.getWorld(object.get("world").getAsString());
        if (world == null) {
            return null;
        }
        return new BlockPosition(world, object.get("x").getAsInt(), object.get("y").getAsInt(), object.get("z").getAsInt());
    }

    public @NotNull JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("world", world.getName());
        object.addProperty("x", x);
        object.addProperty("y", y);
        object.addProperty("z", z);
        return object;
    }

    public @NotNull World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public boolean isChunkLoaded() {
        // Shifting right by 4 divides by the chunk width of 16 and rounds down, so x = 17 lands in
        // chunk 1 and x = -1 in chunk -1, where plain division would give chunk 0.
        return world.isChunkLoaded(x >> 4, z >> 4);
    }

    public @NotNull Block getBlock() {
        return world.getBlockAt(x, y, z);
    }

    public @NotNull Location toLocation() {
        // The location lies at the block's lowest corner, not its centre, and its yaw and pitch
        // are 0.
        return new Location(world, x, y, z);
    }

    /**
     * Whether this is the block at x, y, z (of the same world).
     */
    public boolean equals(int x, int y, int z) {
        // The world is not compared here, so a block at the same coordinates in another world also
        // matches.
        return this.x == x && this.y == y && this.z == z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BlockPosition)) {
            return false;
        }
        BlockPosition other = (BlockPosition) o;
        return x == other.x && y == other.y && z == other.z && world.equals(other.world);
    }

    @Override
    public int hashCode() {
        // Hashes by the world's name rather than the World object, together with the three
        // coordinates.
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public @NotNull String toString() {
        return "BlockPosition{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + "}";
    }
}
