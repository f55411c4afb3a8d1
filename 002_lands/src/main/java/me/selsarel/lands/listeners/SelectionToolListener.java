/*
 * Handles the configured info and selection tools, which are fetched from ToolRegistry by the keys
 * "info" and "selection" and matched with ItemUtil.matches. A click with the info tool shows land
 * info, or a claim hint for wilderness, for the clicked or targeted block. The selection tool
 * creates or feeds a PlayerSelection with positions. Switching hotbar slots, or clicking the tool
 * onto the player's own inventory, disables an active selection. Switching onto an enabled
 * selection tool with no selection starts one.
 */
package me.selsarel.lands.listeners;

import me.selsarel.lands.util.config.items.tool.spec.ToolSpec;
import me.selsarel.lands.util.config.items.registry.ToolRegistry;
import me.selsarel.lands.framework.util.ItemUtil;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.land.ClaimCommand;
import me.selsarel.lands.command.ViewCommand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.impl.blockcoord.ViewDistanceConstants;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.visualization.WildernessVisualization;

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

public class SelectionToolListener extends AbstractSignListener implements Listener {
    /**
     * Get tool if it matches tool type or not.
     *
     * @param tool       Tool stack.
     * @param toolObject The tool settings which contain correct ItemStack.
     * @return If the tool's item matches the correct one.
     */
    public static boolean isSelectionTool(@Nullable ItemStack tool, @NotNull ToolSpec toolObject) {
        // Passes ignoreActive as false, so a disabled tool spec never matches.
        return isSelectionTool(tool, toolObject, false);
    }

    /**
     * Get tool if it matches tool type or not.
     *
     * @param tool         Tool stack.
     * @param toolObject   The tool settings which contain correct ItemStack.
     * @param ignoreActive If the tool's enabled state should be ignored.
     * @return If the tool's item matches the correct one.
     */
    public static boolean isSelectionTool(@Nullable ItemStack tool, @NotNull ToolSpec toolObject, boolean ignoreActive) {
        // Null stacks never match. Unless ignoreActive is set, the spec must also be enabled
        // before the item comparison runs.
        return tool != null && (ignoreActive || toolObject.isEnabled()) && ItemUtil.matches(tool, toolObject.item);
    }

    /**
     * Get the info tool.
     *
     * @return Info tool Settings.
     */
    public static ToolSpec infoTool() {
        final ToolRegistry items = ToolRegistry.getInstance();
        return items.getTool("info");
    }

    /**
     * Get the selection tool.
     *
     * @return Selection tool Settings.
     */
    public static ToolSpec selectionTool() {
        return ToolRegistry.getInstance().getTool("selection");
    }

    /**
     * Returns the clicker's selection only when a player clicks inside their own inventory with
     * the selection tool on the cursor, and returns null in every other case.
     */
    private static PlayerSelection getSelectionFromClick(InventoryInteractEvent e, Inventory inventory, ItemStack cursor) {
        HumanEntity entity = e.getWhoClicked();

        if (entity.getType() != EntityType.PLAYER) {
            return null;
        }

        Player player = (Player) entity;
        // A click in a chest or other container, or outside any inventory, fails this check.
        if (!player.getInventory().equals(inventory)) {
            return null;
        }

        PlayerSelection selection = Lands.getPlugin().getDatabase().getLandPlayer(player).getSelectionRef();
        if (selection == null) {
            return null;
        }

        // ignoreActive is true here, so a copy of the tool still cancels the selection even if the
        // tool spec is disabled.
        if (isSelectionTool(cursor, selectionTool(), true)) {
            return selection;
        }

        return null;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent e) {
        ItemStack cursor = e.getCursor();
        if (cursor == null) {
            return;
        }

        PlayerSelection selection = getSelectionFromClick(e, e.getClickedInventory(), cursor);
        if (selection != null) {
            // Only the exact item handed out by this selection is cleared from the cursor; the click
            // is cancelled, so the clicked slot keeps its item. The client is then resynced. Any
            // matching tool still disables the selection.
            if (cursor.equals(selection.selectionItem)) { // Remove selection tool.
                e.setCancelled(true);
                cursor.setType(Material.AIR);
                ((Player) e.getWhoClicked()).updateInventory();
            }

            selection.disable();
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteract(PlayerInteractEvent e) {
        // Only main-hand events go on, so each click is handled once. PHYSICAL actions, such as
        // treading on pressure plates, are skipped.
        if (e.getHand() != EquipmentSlot.HAND) {
            return;
        }

        final Action action = e.getAction();
        if (action == Action.PHYSICAL) {
            return;
        }

        Block block = e.getClickedBlock();
        Player player = e.getPlayer();
        LandPlayerBase landPlayer = LandManager.getLandPlayer(player);

        // The info tool comes first. It cancels the event and returns, so it never reaches the
        // selection logic.
        if (isSelectionTool(e.getItem(), infoTool(), false)) {
            e.setCancelled(true);

            if (block == null) {
                // For air clicks the sight line is traced up to loadDistanceBlocks, and getting
                // AIR back means no solid block lies in range.
                block = player.getTargetBlock(null, ViewDistanceConstants.loadDistanceBlocks);

                if (block.getType() == Material.AIR) {
                    LandManager.getLandPlayer(player).sendMessage("selection.too-far");
                    return;
                }
            }

            Location location = block.getLocation();
            ClaimedLand land = LandManager.getLandAt(location);

            // For wilderness, the block coordinates are shifted to chunk coordinates. For example,
            // block x 31 and z -1 give chunk 1 and -1, and the suggested command becomes "lands
            // claim mlc <world> 1 -1".
            if (land == null) {
                // Chunk coordinates.
                final int x = block.getX() >> 4;
                final int z = block.getZ() >> 4;

                LandManager.getLandPlayer(player).
                        sendMessage("view.tool",
                                new String[]{"{world}", "{x}", "{z}", "{cmd}", "{fullcmd}"},
                                new String[]{block.getWorld().getName(), String.valueOf(x), String.valueOf(z), "lands claim", "lands claim mlc " + block.getWorld().getName() + " " + x + " " + z});

                new WildernessVisualization(LandManager.getLandPlayer(player), location);
            } else {
                // For a claimed land, its info is shown and the land's container for the block's
                // world is visualized.
                ViewCommand.showLandInfo(landPlayer, land, location);
                new WildernessVisualization(landPlayer, land.getLandContainer(block.getWorld()), location, false);
            }

            return;
        }

        PlayerSelection selection = landPlayer.getSelectionRef();
        boolean airClick = false;

        if (block == null) {
            // With a selection present the spec's enabled flag is ignored. Without one, a disabled
            // tool cannot start a new selection.
            if (!isSelectionTool(e.getItem(), selectionTool(), selection != null)) {
                return;
            }

            e.setCancelled(true);

            // Clicking air with the tool while the selection is enabled only switches it off, and
            // no position is picked.
            if (selection != null && selection.enabled) { // Disable selection, ignore clicked air.
                selection.enabled = false;
                return;
            }

            // airClick is set whenever the tool was used, in air or on a block. Without it, a
            // click while there is no selection does nothing.
            airClick = true;
            block = player.getTargetBlock(null, ViewDistanceConstants.loadDistanceBlocks);

            if (block.getType() == Material.AIR) {
                landPlayer.sendMessage("selection.too-far");
                return;
            }
        } else {
            if (isSelectionTool(e.getItem(), selectionTool(), selection != null)) {
                e.setCancelled(true);
                airClick = true;
            }
        }

        // A new selection is built only after tool use and a passing world check. With a selection
        // already present, any block click selects a position once the world check passes, with or
        // without the tool.
        if (selection == null) {
            if (!airClick) {
                return;
            }

            if (ClaimCommand.getLandWorld(player.getWorld()).failed(landPlayer)) {
                return;
            }

            selection = new PlayerSelection(landPlayer, false, true, true);
        } else if (ClaimCommand.getLandWorld(player.getWorld()).failed(landPlayer)) {
            return;
        }

        // The third argument is true for every action except LEFT_CLICK_AIR and LEFT_CLICK_BLOCK.
        // The event is cancelled afterwards so the click has no normal effect.
        selection.selectPosition(landPlayer, block.getLocation(), action != Action.LEFT_CLICK_AIR && action != Action.LEFT_CLICK_BLOCK, false);
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemHeld(PlayerItemHeldEvent e) {
        // MONITOR priority with ignoreCancelled means only slot changes that went through are
        // seen. Any real switch disables an active selection.
        if (e.getPreviousSlot() == e.getNewSlot()) { // Slot stayed the same.
            return;
        }

        LandPlayerBase landPlayer = LandManager.getLandPlayer(e.getPlayer());
        PlayerSelection selection = landPlayer.getSelectionRef();

        if (selection == null) {
            final ItemStack tool = e.getPlayer().getInventory().getItem(e.getNewSlot());

            // Passing false requires an enabled tool spec before holding the tool starts a
            // selection.
            if (isSelectionTool(tool, selectionTool(), false)) {
                new PlayerSelection(landPlayer, false, true, true);
            }
        } else {
            selection.disable();
        }
    }
}
