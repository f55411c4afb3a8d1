// Stand-in for the Bukkit server API (org.bukkit.Location): a position with facing in a world.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.util.NumberConversions;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(@Nullable World world, double x, double y, double z) {
        this(world, x, y, z, 0F, 0F);
    }

    public Location(@Nullable World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public @Nullable World getWorld() {
        return world;
    }

    public void setWorld(@Nullable World world) {
        this.world = world;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public int getBlockX() {
        return NumberConversions.floor(x);
    }

    public int getBlockY() {
        return NumberConversions.floor(y);
    }

    public int getBlockZ() {
        return NumberConversions.floor(z);
    }

    public @NotNull Block getBlock() {
        return requireWorld().getBlockAt(this);
    }

    public @NotNull Chunk getChunk() {
        return requireWorld().getChunkAt(this);
    }

    public @NotNull Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    /**
     * No world check here, and none in subtract(Location) below; Bukkit's Location throws
     * IllegalArgumentException when the two locations are in different worlds.
     */
    public @NotNull Location add(@NotNull Location other) {
        return add(other.x, other.y, other.z);
    }

    public @NotNull Location add(@NotNull Vector vector) {
        return add(vector.getX(), vector.getY(), vector.getZ());
    }

    public @NotNull Location subtract(double x, double y, double z) {
        return add(-x, -y, -z);
    }

    public @NotNull Location subtract(@NotNull Location other) {
        return add(-other.x, -other.y, -other.z);
    }

    public double distanceSquared(@NotNull Location other) {
        // Two locations that both have no world pass this check and get a distance; Bukkit's
        // Location throws IllegalArgumentException when either world is null.
        if (other.world != world && (other.world == null || world == null || !other.world.getName().equals(world.getName()))) {
            throw new IllegalArgumentException("Cannot measure distance between " + name(world) + " and " + name(other.world));
        }
        return NumberConversions.square(x - other.x) + NumberConversions.square(y - other.y) + NumberConversions.square(z - other.z);
    }

    public double distance(@NotNull Location other) {
        return Math.sqrt(distanceSquared(other));
    }

    public @NotNull Vector toVector() {
        return new Vector(x, y, z);
    }

    private World requireWorld() {
        // Bukkit's Location would fail getBlock and getChunk with a NullPointerException for a
        // null world, not with this IllegalArgumentException.
        if (world == null) {
            throw new IllegalArgumentException("Location has no world");
        }
        return world;
    }

    private static String name(World world) {
        return world == null ? "no world" : world.getName();
    }

    @Override
    public @NotNull Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Location)) {
            return false;
        }
        Location other = (Location) o;
        return Objects.equals(world, other.world) && Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0
                && Double.compare(z, other.z) == 0 && Float.compare(yaw, other.yaw) == 0 && Float.compare(pitch, other.pitch) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + name(world) + ",x=" + x + ",y=" + y + ",z=" + z + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
