package me.selsarel.lands.api.framework.blockutil.impl;

import com.google.gson.JsonObject;

import java.util.Objects;

import me.selsarel.lands.api.framework.blockutil.UnloadedPosition;
import me.selsarel.lands.common.LandsLogger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A place that is kept by names: the server of the network and the world it is in. The world need
 * not be loaded, nor be on this server.
 */
public class OfflineBlockCoordinate implements UnloadedPosition {

    private final String serverName;
    private final String worldName;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public OfflineBlockCoordinate(@NotNull String serverName, @NotNull String worldName, double x, double y, double z, float yaw, float pitch) {
        this.serverName = serverName;
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public OfflineBlockCoordinate(@NotNull String serverName, @NotNull String worldName, double x, double y, double z) {
        this(serverName, worldName, x, y, z, 0F, 0F);
    }

    /**
     * A place on this server.
     */
    public OfflineBlockCoordinate(@NotNull Location location) {
        this(currentServer(), Objects.requireNonNull(location.getWorld(), "world").getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * A place on this server.
     */
    public OfflineBlockCoordinate(@NotNull Position position) {
        this(currentServer(), position.getWorld().getName(), position.getX(), position.getY(), position.getZ(), position.getYaw(), position.getPitch());
    }

    private static String currentServer() {
        return LandsLogger.getServerWrapper().getServerName();
    }

    /**
     * Reads a coordinate written by {@link #toJsonObject()}.
     */
    public static @NotNull OfflineBlockCoordinate fromJson(@NotNull JsonObject object) {
        return new OfflineBlockCoordinate(object.get("server").getAsString(), object.get("world").getAsString(),
                object.get("x").getAsDouble(), object.get("y").getAsDouble(), object.get("z").getAsDouble(),
                object.has("yaw") ? object.get("yaw").getAsFloat() : 0F, object.has("pitch") ? object.get("pitch").getAsFloat() : 0F);
    }

    public @NotNull JsonObject toJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("server", serverName);
        object.addProperty("world", worldName);
        object.addProperty("x", x);
        object.addProperty("y", y);
        object.addProperty("z", z);
        object.addProperty("yaw", yaw);
        object.addProperty("pitch", pitch);
        return object;
    }

    public @NotNull String getServerName() {
        return serverName;
    }

    /**
     * Whether the place is on this server, so that a player can be taken there without changing
     * servers.
     */
    public boolean isTargetServer() {
        return serverName.equals(currentServer());
    }

    @Override
    public @NotNull String getWorldName() {
        return worldName;
    }

    /**
     * Whether the world is loaded on this server.
     */
    public boolean hasWorld() {
        return getWorld() != null;
    }

    /**
     * The world, if it is loaded on this server.
     */
    public @Nullable World getWorld() {
        return isTargetServer() ? Bukkit.getWorld(worldName) : null;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public int getBlockX() {
        return (int) Math.floor(x);
    }

    @Override
    public int getBlockY() {
        return (int) Math.floor(y);
    }

    @Override
    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    /**
     * Whether the world is loaded here and the chunk of the place with it.
     */
    public boolean isChunkLoaded() {
        World world = getWorld();
        return world != null && world.isChunkLoaded(getChunkX(), getChunkZ());
    }

    /**
     * The place as a location, or null if its world is not loaded on this server.
     */
    public @Nullable Location toLocation() {
        World world = getWorld();
        return world == null ? null : new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Whether this place lies in the given block of the world on the named server.
     */
    public boolean equals(@NotNull String serverName, @Nullable World world, int blockX, int blockY, int blockZ) {
        return world != null && this.serverName.equals(serverName) && this.worldName.equals(world.getName())
                && (int) Math.floor(x) == blockX && (int) Math.floor(y) == blockY && (int) Math.floor(z) == blockZ;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OfflineBlockCoordinate)) {
            return false;
        }
        OfflineBlockCoordinate other = (OfflineBlockCoordinate) o;
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0 && Double.compare(z, other.z) == 0
                && serverName.equals(other.serverName) && worldName.equals(other.worldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverName, worldName, x, y, z);
    }

    @Override
    public @NotNull String toString() {
        return "OfflineBlockCoordinate{server=" + serverName + ",world=" + worldName + ",x=" + x + ",y=" + y + ",z=" + z + "}";
    }
}
