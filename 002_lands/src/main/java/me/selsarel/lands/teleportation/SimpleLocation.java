/*
 * Immutable position that stores its world by name, plus the server name read when the object is
 * built, so it can be hashed and compared without holding a world object. toLocation looks the
 * world up again on each call and returns null when no world of that name is loaded. Equality
 * covers coordinates, server and world, but never yaw or pitch.
 */
package me.selsarel.lands.teleportation;

import java.util.Objects;

import me.selsarel.lands.common.LandsLogger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleLocation {
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    /**
     * Field initializers run before the constructor body, so this is already set when the hash is
     * computed.
     */
    private final String serverId = LandsLogger.getInstance().getServerName();
    private final String worldName;
    private final int hash;

    /**
     * The given location's yaw and pitch are dropped in favour of the fixed values set below.
     */
    public SimpleLocation(Location location) {
        this(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    public SimpleLocation(@NotNull World world, double x, double y, double z) {
        this.worldName = world.getName();
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = 90;
        this.pitch = 0; //0 degrees
        // Computed once; every field it reads is final, so the cached value never goes stale.
        this.hash = Objects.hash(x, y, z, serverId, worldName);
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    @Nullable
    public World getWorld() {
        return Bukkit.getWorld(worldName);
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

    public Location toLocation() {
        World world = getWorld();
        return world == null ? null : new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SimpleLocation)) {
            return false;
        } else {
            SimpleLocation other = (SimpleLocation) obj;
            // Matching hashes are checked first as a cheap reject; Double.compare treats 0.0 and
            // -0.0 as different and NaN as equal to itself.
            return other.hash == this.hash
                    && Double.compare(other.x, this.x) == 0
                    && Double.compare(other.y, this.y) == 0
                    && Double.compare(other.z, this.z) == 0
                    && Objects.equals(other.serverId, this.serverId)
                    && Objects.equals(other.worldName, this.worldName);
        }
    }
}
