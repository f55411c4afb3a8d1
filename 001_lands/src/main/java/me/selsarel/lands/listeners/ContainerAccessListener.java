/*
 * Applies the container-interaction flag when a player opens a block inventory, and clears the
 * tracked storage inventory when any inventory closes. An open is filtered step by step:
 * non-player openers, ender chests and lecterns, inventories with no location, blocks that are not
 * inventory holders, and worlds with no land data are all let through. Past those filters, a
 * double chest is checked half by half against the area under each half. Any other container is
 * checked through the manager at its location. A denied check cancels the open.
 */
package me.selsarel.lands.listeners;

import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;

public class ContainerAccessListener extends AbstractSignListener implements Listener {

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInventoryClose(InventoryCloseEvent event) {
        // Any inventory close clears the land storage tracked for a loaded player.
        LandPlayerBase player = LandsManager.getPlayerData(event.getPlayer().getUniqueId());
        // Players with no loaded land data have nothing to clear.
        if (player == null) return;

        // Cleared no matter which inventory was closed, not only the land storage one.
        if (player.getStorageInventory() != null) {
            player.setStorageInventory(null);
        }
    }

    /**
     * LOWEST runs before other handlers, so later handlers already see the cancellation; opens
     * that are already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        HumanEntity entity = event.getPlayer();
        if (entity.getType() != EntityType.PLAYER) return;

        Inventory inv = event.getInventory();

        InventoryType type = inv.getType();
        // These two types never go through the flag check.
        if (type == InventoryType.ENDER_CHEST || type == InventoryType.LECTERN) return;

        Location loc = inv.getLocation();
        // Inventories not tied to a block location have nothing to check.
        if (loc == null) return;

        //not a container block
        if (!(loc.getBlock().getState() instanceof BlockInventoryHolder)) return;

        LandWorldImpl holder = LandsManager.getWorld(event.getPlayer().getWorld());
        if (holder == null) return;

        // The two halves can lie in different areas. Denial in either half cancels the open.
        if (inv instanceof DoubleChestInventory) {
            //double chests: check both halves

            DoubleChestInventory doubleChest = (DoubleChestInventory) inv;

            Location doubleChestRight = doubleChest.getRightSide().getLocation();
            // Looked up once and reused for both halves.
            LandPlayerBase player = LandsManager.getLandPlayer((Player) entity);

            // A half with no location is skipped rather than treated as a denial.
            if (doubleChestRight != null) {
                AbstractArea chestArea = holder.getRegionAt(doubleChestRight);
                // A null area means no claim covers this half, so it does not block the open.
                if (chestArea != null && !chestArea.hasRoleFlag(player, Flags.INTERACT_CONTAINER, null, true)) {
                    event.setCancelled(true);
                    // Returning here skips the left-half check once the open is already cancelled.
                    return;
                }
            }

            Location doubleChestLeft = doubleChest.getLeftSide().getLocation();

            if (doubleChestLeft != null) {
                AbstractArea chestArea = holder.getRegionAt(doubleChestLeft);
                if (chestArea != null && !chestArea.hasRoleFlag(player, Flags.INTERACT_CONTAINER, null, true)) {
                    event.setCancelled(true);
                }
            }
        } else {
            // Single containers use the manager's location-based check instead of fetching the
            // area first.
            if (!LandsManager.checkRoleFlag(LandsManager.getLandPlayer((Player) entity), loc, null, Flags.INTERACT_CONTAINER, true)) {
                event.setCancelled(true);
            }
        }
    }
}
