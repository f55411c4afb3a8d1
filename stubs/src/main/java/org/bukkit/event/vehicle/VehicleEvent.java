// Stand-in for the server API: the base of the events that happen to a vehicle (minecart, boat).
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

public abstract class VehicleEvent extends Event {

    protected final Vehicle vehicle;

    protected VehicleEvent(@NotNull Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    @NotNull
    public final Vehicle getVehicle() {
        return vehicle;
    }
}
