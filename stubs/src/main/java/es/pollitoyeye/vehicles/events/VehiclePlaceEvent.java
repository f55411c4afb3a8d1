// Stand-in for the Vehicles plug-in's API (es.pollitoyeye.vehicles.events.VehiclePlaceEvent):
// fired when a player places a vehicle; a cancelled event means it is not placed.
package es.pollitoyeye.vehicles.events;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class VehiclePlaceEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player owner;
    private final Location location;
    private boolean cancelled;

    public VehiclePlaceEvent(@NotNull Player owner, @NotNull Location location) {
        this.owner = owner;
        this.location = location;
    }

    /** The player who places the vehicle and owns it. */
    @NotNull
    public Player getOwner() {
        return owner;
    }

    @NotNull
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
