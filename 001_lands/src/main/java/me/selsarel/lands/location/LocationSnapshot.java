/*
 * Copies a location's world, coordinates, yaw and pitch into final fields, or takes world and
 * coordinates with a fixed rotation, and computes the hash once at construction. toLocation
 * rebuilds a Bukkit Location from these values on demand.
 */
package me.selsarel.lands.location;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Immutable copy of a location's world, coordinates and rotation.
 **/
public class LocationSnapshot {
	private final double x;
	private final double y;
	private final double z;
	private final float yaw;
	private final float pitch;
	private final World world;
	/**
	 * Computed once in each constructor; it stays valid because every field it covers is final.
	 */
	private final int hash;

	public LocationSnapshot(Location location) {
		world = location.getWorld();
		x = location.getX();
		y = location.getY();
		z = location.getZ();
		yaw = location.getYaw();
		pitch = location.getPitch();
		hash = Objects.hash(world, x, y, z, yaw, pitch);
	}

	public LocationSnapshot(World world, double x, double y, double z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		// Snapshots built from raw coordinates always face yaw 90 with pitch 0.
		this.yaw = 90;
		this.pitch = 0;
		hash = Objects.hash(world, x, y, z, yaw, pitch);
	}

	public float getYaw() {
		return yaw;
	}

	public float getPitch() {
		return pitch;
	}

	public World getWorld() {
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

	/**
	 * Returns a new Location on each call, so callers can change it without touching the snapshot.
	 */
	public Location toLocation() {
		return new Location(world, x, y, z, yaw, pitch);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LocationSnapshot)) {
			return false;
		}

		LocationSnapshot other = (LocationSnapshot) o;
		// The cached hash is compared first to reject most mismatches cheaply. Double.compare and
		// Float.compare treat NaN as equal to itself and 0.0 as unequal to -0.0, which matches
		// Objects.hash.
		return other.hash == this.hash && Objects.equals(world, other.world)
				&& Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0
				&& Double.compare(z, other.z) == 0 && Float.compare(yaw, other.yaw) == 0
				&& Float.compare(pitch, other.pitch) == 0;
	}
}
