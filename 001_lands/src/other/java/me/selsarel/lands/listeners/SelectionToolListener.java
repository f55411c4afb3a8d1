/*
 * Handles the info tool and the selection tool items. When the selection tool is on the cursor and
 * the player clicks in their own inventory, that player's active selection is disabled, and the
 * exact item handed out for the session is removed. A hand click with the info tool shows either
 * chunk claim hints or the claimed land's selection and border for the clicked or targeted block.
 * Other clicks set a selection point, creating a session when the selection tool is held. Changing
 * hotbar slots ends the session when moving off the tool, or starts one when moving onto it.
 */
package me.selsarel.lands.listeners;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.land.ClaimCommand;
import me.selsarel.lands.command.land.ClaimSelector;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.core.location.RenderFlag;
import me.selsarel.lands.enchant.ItemFactory;
import me.selsarel.lands.items.tool.ToolItem;
import me.selsarel.lands.utils.items.RecipeLoader;
import me.selsarel.lands.visualization.BorderVisualization;
import me.selsarel.lands.visualization.PlayerSelection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SelectionToolListener extends LandsListener implements Listener {

    /**
     * True only for a non-null item, an enabled tool setting, and an item that RecipeLoader
     * matches against the configured tool item.
     */
    public static boolean isTool(@Nullable ItemStack item, @NotNull ToolItem setting) {
        return item != null && setting.isEnabled() && RecipeLoader.matches(item, setting.item);
    }

    public static ToolItem getInfoTool() {
        return ItemFactory.getInstance().getItem("info");
    }

    public static ToolItem getSelectionTool() {
        return ItemFactory.getInstance().getItem("selection");
    }

    /**
     * Returns the player's selection only when a player clicked their own inventory, has a
     * session, and the item is the selection tool; otherwise returns null.
     */
    private static PlayerSelection getClickedSession(InventoryInteractEvent event, Inventory clickedInv, ItemStack item) {
        HumanEntity interactor = event.getWhoClicked();
        if (interactor.getType() != EntityType.PLAYER) return null;

        //not player inv - abort
        Player p = (Player) interactor;
        // Clicks in chests or other inventories leave the session alone.
        if (!p.getInventory().equals(clickedInv)) return null;

        PlayerLandData player = Lands.getPlugin().getDatabase().getLandPlayer(p);

        PlayerSelection session = player.getSelectionData();
        if (session == null) return null;
        if (isTool(item, getSelectionTool())) return session;

        return null;

    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        ItemStack cursor = event.getCursor();
        if (cursor == null) return;

        PlayerSelection session = getClickedSession(event, event.getClickedInventory(), cursor);
        if (session != null) {
            // Only the exact item handed out for this session is removed: the click is cancelled so
            // the slot keeps its item, the cursor becomes air and the client is resynced so it
            // stops showing it.
            if (cursor.equals(session.selectionItem)) {
                event.setCancelled(true);
                cursor.setType(Material.AIR);
                ((Player) event.getWhoClicked()).updateInventory();
            }

            //disable either way
            session.disable();
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Bukkit fires a separate event for each hand, so keeping only the main hand stops one
        // click from being handled twice. Pressure-plate style PHYSICAL actions are ignored.
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() == Action.PHYSICAL) return;
        Block b = event.getClickedBlock();

        Player player = event.getPlayer();

        if (isTool(event.getItem(), getInfoTool())) {
            // Cancelled so the item does not also do its normal action.
            event.setCancelled(true);

            //clicked into air - use the targeted block
            if (b == null) {
                // A null transparent set makes only air see-through; if nothing solid lies within
                // range, an air block comes back.
                b = player.getTargetBlock(null, RenderFlag.TARGET_DISTANCE);
                if (b.getType() == Material.AIR) {
                    LandsManager.getLandPlayer(player).sendMessage("selection.too-far");
                    return;
                }
            }

            Location loc = b.getLocation();
            ClaimedLand land = LandsManager.getLandAt(loc);

            if (land == null) {
                // An arithmetic shift floors to the chunk coordinate: x = 35 gives 2, and x = -17
                // gives -2.
                int chunkX = b.getX() >> 4;
                int chunkZ = b.getZ() >> 4;
                // Placeholders are replaced pairwise by index, so the two arrays must stay the
                // same length and in the same order.
                LandsManager.getLandPlayer(player).sendMessage("view.tool",
                        new String[]{"{world}", "{x}", "{z}", "{cmd}", "{fullcmd}"},

                        new String[]{b.getWorld().getName(), String.valueOf(chunkX), String.valueOf(chunkZ),

                                "lands claim",
                                "lands claim mlc " + b.getWorld().getName() + " " + chunkX + " " + chunkZ});

                new BorderVisualization(LandsManager.getLandPlayer(player), loc);
            } else {
                PlayerLandData land_player = LandsManager.getLandPlayer(player);
                // The clicked land becomes the player's selected claim before its border is drawn;
                // the flag passed says whether the land allows this world.
                ClaimSelector.selectClaim(land_player, land, loc);

                new BorderVisualization(land_player, land.isWorldAllowed(b.getWorld()), loc, false);
            }
        } else {
            // Looked up by UUID and may be null; such players are not handled.
            PlayerLandData land_player = LandsManager.getLandPlayer(player.getUniqueId());
            if (land_player == null) return;

            PlayerSelection session = land_player.getSelectionData();

            // Set only when the selection tool is held. Without it, a point is set only when a
            // session already exists.
            boolean canSelect = false;

            if (b == null) {
                //event was triggered by clicking into air
                if (!isTool(event.getItem(), getSelectionTool())) return;

                event.setCancelled(true);

                //consume a pending refresh flag once
                if (session != null && session.needsRefresh) {
                    session.needsRefresh = false;
                    return;
                }

                canSelect = true;

                //without a block, we target until far
                b = player.getTargetBlock(null, RenderFlag.TARGET_DISTANCE);
                if (b.getType() == Material.AIR) {
                    land_player.sendMessage("selection.too-far");
                    return;
                }
            } else if (isTool(event.getItem(), getSelectionTool())) {
                event.setCancelled(true);
                canSelect = true;
            }

            // A new session starts only with the tool in hand and a world holder for the player's
            // current world.
            if (session == null) {
                if (!canSelect) return;

                if (ClaimCommand.getWorldHolder(player, player.getWorld()) == null) {
                    return;
                }

                session = new PlayerSelection(land_player, true, true, true);
            } else {
                // With a session already active, a block click sets a point even when the
                // selection tool is not held.
                if (ClaimCommand.getWorldHolder(player, player.getWorld()) == null) {
                    return;
                }
            }

            Action act = event.getAction();
            // The third argument is true for every action except the two left-click actions.
            session.setPoint(land_player, b.getLocation(), act != Action.LEFT_CLICK_AIR && act != Action.LEFT_CLICK_BLOCK, false);

            //we cancel either way now because we clicked on block
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemHeld(PlayerItemHeldEvent event) {
        // Same slot means nothing changed.
        if (event.getPreviousSlot() == event.getNewSlot()) return;
        // The previous slot is checked first, so moving from one tool slot to another ends the
        // session instead of starting one.
        if (isTool(event.getPlayer().getInventory().getItem(event.getPreviousSlot()), getSelectionTool())) {
            PlayerLandData player = LandsManager.getLandPlayer(event.getPlayer());

            //no session?
            if (player.getSelectionData() == null) return;

            player.setSelection((PlayerSelection) null, true);
        } else if (isTool(event.getPlayer().getInventory().getItem(event.getNewSlot()), getSelectionTool())) {
            PlayerLandData player = LandsManager.getLandPlayer(event.getPlayer());
            // A new selection is only made when the player has none.
            if (player.selection == null) {
                new PlayerSelection(player, false, true, true);
            }
        }
    }
}
