/*
 * Stops hopper minecarts from pulling items out of containers in areas where the player who placed
 * the cart lacks container-interaction rights. The placer is read from the cart through
 * EntityProtectionListener.getPlacer. The rights are checked against the area at the source
 * container's location. When the check fails, the transfer is cancelled and the cart is broken up
 * on the scheduler: its contents and a hopper minecart item are dropped, and a zero-power
 * explosion is played.
 */
package me.selsarel.lands.listeners;

import java.util.UUID;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.api.flags.type.Flags;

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

public class HopperMoveListener extends AbstractSignListener implements Listener {
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        final Inventory inventory = event.getDestination();
        // Only transfers into a hopper minecart are checked, and every other destination passes
        // untouched.
        if (!(inventory.getHolder() instanceof HopperMinecart)) {
            return;
        }

        final Location location = event.getSource().getLocation();
        if (location == null) {
            return;
        }

        final HopperMinecart hopper = (HopperMinecart) inventory.getHolder();
        final UUID placer = EntityProtectionListener.getPlacer((PersistentDataHolder) hopper);

        // Carts with no recorded placer are never restricted, and neither are sources outside any
        // area.
        if (placer == null) {
            return;
        }

        // The area is looked up at the source, so the rights that matter are those where the items
        // are taken from, not where the cart stands.
        final AbstractArea area = LandManager.getAreaAt(location);
        if (area == null) {
            return;
        }

        if (!area.hasRoleFlagWithRoles(placer, Flags.INTERACT_CONTAINER)) {
            event.setCancelled(true);
            // Remove the minecart, drop it as an item and play a harmless explosion.
            LandsLogger.getScheduler().runTaskAtEntity(hopper, () -> {
                // Contents are captured before the inventory is cleared and the cart removed, so
                // the location task can still drop them afterwards.
                final ItemStack[] contents = hopper.getInventory().getContents();
                hopper.getInventory().clear();
                hopper.remove();
                // Runs as a second task at the cart's position. It drops one HOPPER_MINECART item,
                // then each stack that is neither null nor AIR, and the explosion has power 0F.
                LandsLogger.getScheduler().runTaskAtLocation(hopper.getLocation(), () -> {
                    final World world = hopper.getWorld();
                    final Location location1 = hopper.getLocation();
                    world.dropItem(location1, new ItemStack(Material.HOPPER_MINECART));
                    for (ItemStack item : contents) {
                        if (item != null && item.getType() != Material.AIR) {
                            world.dropItem(location1, item);
                        }
                    }
                    world.createExplosion(location1, 0F);
                });
            }, null);
        }
    }
}
