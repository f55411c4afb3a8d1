package me.selsarel.lands.integration.hooks;

import es.pollitoyeye.vehicles.events.VehiclePickupEvent;
import es.pollitoyeye.vehicles.events.VehiclePlaceEvent;

import java.util.UUID;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.listeners.LandsListener;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class VehicleListener extends LandsListener implements Listener {

    /**
     * Cancels the event when the VEHICLE_USE flag denies the player at this location.
     */
    private void checkVehicleUse(Cancellable event, PlayerLandData player, Location location) {
        if (!plugin.checkFlag(player, location, null, Flags.VEHICLE_USE, true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVehiclePickup(VehiclePickupEvent event) {
        AbstractArea area = plugin.getAreaAt(event.getBlockLocation());
        // Acts only inside an area whose owner entry is not trusted; elsewhere the vehicle
        // plugin's own decision stands. An owner string that is not a UUID makes UUID.fromString
        // throw.
        if (area != null && !area.isTrusted(UUID.fromString(event.getOwner()))) {
            // Let the player pick up the vehicle if the area allows vehicle use.
            PlayerLandData player = plugin.getPlayerData(event.getPlayer());
            // Never cancels here; it only grants an override when the flag allows use.
            if (area.checkFlag(player, Flags.VEHICLE_USE, null, false)) {
                event.setOverridePermission(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVehiclePlace(VehiclePlaceEvent event) {
        // The flag is checked for the vehicle's owner at the place location.
        checkVehicleUse(event, plugin.getPlayerData(event.getOwner()), event.getLocation());
    }
}
