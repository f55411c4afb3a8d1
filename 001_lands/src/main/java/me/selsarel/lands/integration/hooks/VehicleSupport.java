/*
 * Applies the VEHICLE_USE role flag to a vehicles plugin's place and pickup events. Placing is
 * cancelled when the vehicle's owner lacks the flag at the location. Picking up a vehicle in an
 * area that does not trust its owner is allowed through a permission override when the picking
 * player has the flag.
 */
package me.selsarel.lands.integration.hooks;

import es.pollitoyeye.vehicles.events.VehiclePickupEvent;
import es.pollitoyeye.vehicles.events.VehiclePlaceEvent;

import java.util.UUID;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.listeners.AbstractSignListener;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class VehicleSupport extends AbstractSignListener implements Listener {

    private void checkVehicleUse(Cancellable event, LandPlayerBase player, Location location) {
        if (!landManager.checkRoleFlag(player, location, null, Flags.VEHICLE_USE, true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVehiclePickup(VehiclePickupEvent event) {
        AbstractArea area = landManager.getAreaAt(event.getBlockLocation());
        // In wilderness, where the area is null, or when the owner is trusted, the event is left
        // untouched. UUID.fromString throws if the owner string is not a UUID.
        if (area != null && !area.isTrusted(UUID.fromString(event.getOwner()))) {
            // Let the player pick up the vehicle if the area allows vehicle use.
            LandPlayerBase player = landManager.getLandPlayer(event.getPlayer());
            if (area.hasRoleFlag(player, Flags.VEHICLE_USE, null, false)) {
                // This handler only grants an override and never cancels a pickup.
                event.setOverridePermission(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVehiclePlace(VehiclePlaceEvent event) {
        // The check is made for the vehicle's owner, not for any other player.
        checkVehicleUse(event, landManager.getLandPlayer(event.getOwner()), event.getLocation());
    }
}
