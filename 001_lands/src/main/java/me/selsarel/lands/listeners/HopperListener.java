/*
 * Stops hopper minecarts from pulling items out of containers in areas where the cart's recorded
 * owner lacks the container-interaction flag. For each item move into a hopper minecart, the owner
 * UUID is read from the cart's persistent data through OwnerTracker and checked against the area
 * at the source container. If the flag is missing, the move is cancelled. A task scheduled on the
 * cart then empties and removes it, and a second task at its location drops a hopper minecart
 * item, the former contents and a zero-power explosion.
 */
package me.selsarel.lands.listeners;

import java.util.UUID;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.utils.LandsLog;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataHolder;

public class HopperListener extends LandsListener implements Listener {
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        Inventory destination = event.getDestination();
        // Only moves into a hopper minecart are handled, so hopper blocks and other destinations
        // pass through untouched.
        if (!(destination.getHolder() instanceof HopperMinecart)) {
            return;
        }

        Location source = event.getSource().getLocation();
        // A source inventory without a location has no area to check, so this listener lets the
        // move go ahead.
        if (source == null) {
            return;
        }

        HopperMinecart minecart = ((HopperMinecart) destination.getHolder());
        UUID uuid = OwnerTracker.getOwnerUuid((PersistentDataHolder) minecart);

        // Carts with no recorded owner are never restricted.
        if (uuid == null) {
            return;
        }

        AbstractArea area = LandsManager.getAreaAt(source);
        // Moves from wilderness containers, where no area exists, are allowed.
        if (area == null) {
            return;
        }

        if (!area.hasFlag(uuid, Flags.INTERACT_CONTAINER)) {
            event.setCancelled(true);
            LandsLog.getScheduler().runTaskAtEntity(minecart, () -> {
                // The contents are read into an array before the inventory is cleared, so the
                // items can still be dropped after the cart is removed.
                ItemStack[] contents = minecart.getInventory().getContents();
                minecart.getInventory().clear();
                minecart.remove();

                LandsLog.getScheduler().runTaskAtLocation(minecart.getLocation(), () -> {
                    World world = minecart.getWorld();
                    Location location = minecart.getLocation();
                    world.dropItem(location, new ItemStack(Material.HOPPER_MINECART));
                    for (ItemStack item : contents) {
                        if (item != null && item.getType() != Material.AIR) {
                            world.dropItem(location, item);
                        }
                    }
                    world.createExplosion(location, 0.0F);
                });
            }, null);
        }
    }
}
