// Stand-in for the server API: a vehicle has been created (placed from an item or dispensed).
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class VehicleCreateEvent extends VehicleEvent {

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

    public VehicleCreateEvent(@NotNull Vehicle vehicle) {
        super(vehicle);
    }
}
