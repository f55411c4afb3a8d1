// Stand-in for the server API: a player clicks a slot while an inventory is open. Cancelled, the
// click moves nothing.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InventoryClickEvent extends InventoryInteractEvent {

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

    private final Inventory clickedInventory;
    private final int slot;
    private final ClickType click;

    /**
     * @param inventory        the open (top) inventory
     * @param clickedInventory the inventory the clicked slot belongs to (the top one or the
     *                         player's own), or null for a click outside the window
     * @param slot             the slot index within the clicked inventory
     */
    public InventoryClickEvent(@NotNull HumanEntity whoClicked, @NotNull Inventory inventory, @Nullable Inventory clickedInventory, int slot, @NotNull ClickType click) {
        super(whoClicked, inventory);
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.click = click;
    }

    @Nullable
    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public int getSlot() {
        return slot;
    }

    @NotNull
    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /**
     * What the click does; the stand-in's clicks pick up, move with shift or drop, never collect.
     */
    @NotNull
    public InventoryAction getAction() {
        switch (click) {
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
                return InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case RIGHT:
                return InventoryAction.PICKUP_HALF;
            case DROP:
                return InventoryAction.DROP_ONE_SLOT;
            default:
                return InventoryAction.PICKUP_ALL;
        }
    }

    /**
     * The item the player holds on the mouse cursor, or null.
     */
    @Nullable
    public ItemStack getCursor() {
        return getWhoClicked().getItemOnCursor();
    }

    /**
     * Puts the item (null empties it) in the clicked slot. A click outside the window has no slot,
     * so there it changes nothing.
     */
    public void setCurrentItem(@Nullable ItemStack item) {
        if (clickedInventory != null) {
            clickedInventory.setItem(slot, item);
        }
    }
}
