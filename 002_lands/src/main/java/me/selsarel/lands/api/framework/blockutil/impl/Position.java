/*
 * Keeps an exact place and a view direction in a loaded world, given part by part or taken from a
 * Location, and turns it back into a Location with all six values.
 */
package me.selsarel.lands.api.framework.blockutil.impl;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/**
 * A place in a loaded world, with the direction to look in.
 */
public class Position {

    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Position(@NotNull World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Position(@NotNull Location location) {
        // A location without a world makes requireNonNull throw, with "world" as its message.
        this(Objects.requireNonNull(location.getWorld(), "world"), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    public @NotNull World getWorld() {
        return world;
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

    public int getBlockX() {
        // Flooring keeps negative places in the right block: x = -0.5 gives block -1, where a
        // plain int cast would give 0.
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public @NotNull Location toLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
