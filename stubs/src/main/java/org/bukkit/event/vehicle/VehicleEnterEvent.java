// Stand-in for the server API: an entity is about to get into a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the vehicle, the entity getting in and a cancel flag that handlers set, as Bukkit's event
 * does.
 */
public class VehicleEnterEvent extends VehicleEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Entity entered;
    private boolean cancelled;

    public VehicleEnterEvent(@NotNull Vehicle vehicle, @NotNull Entity entered) {
        super(vehicle);
        this.entered = entered;
    }

    /**
     * The entity getting in.
     */
    @NotNull
    public Entity getEntered() {
        return entered;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
