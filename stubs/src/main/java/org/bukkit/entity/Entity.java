// Stand-in for the Bukkit server API (org.bukkit.entity.Entity): anything that stands in a world apart from blocks.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Entity extends PersistentDataHolder {
    @NotNull UUID getUniqueId();

    @NotNull EntityType getType();

    @NotNull String getName();

    /** A copy of the entity's location. */
    @NotNull Location getLocation();

    @NotNull World getWorld();

    /** The horizontal face the entity looks towards. */
    @NotNull BlockFace getFacing();

    boolean teleport(@NotNull Location location);

    /** A player's teleport fires PlayerTeleportEvent with the cause. */
    boolean teleport(@NotNull Location location, @NotNull PlayerTeleportEvent.TeleportCause cause);

    @NotNull List<Entity> getNearbyEntities(double x, double y, double z);

    @NotNull List<Entity> getPassengers();

    boolean addPassenger(@NotNull Entity passenger);

    boolean removePassenger(@NotNull Entity passenger);

    @Nullable Entity getVehicle();

    boolean isInsideVehicle();

    boolean leaveVehicle();

    boolean hasMetadata(@NotNull String key);

    int getFireTicks();

    void setFireTicks(int ticks);

    void remove();

    boolean isDead();

    boolean isValid();
}
