// Stand-in for the server API: a player is about to open an inventory (a chest, a menu).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

public class InventoryOpenEvent extends InventoryEvent implements Cancellable {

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

    private final HumanEntity player;
    private boolean cancelled;

    /**
     * Bukkit builds this from an InventoryView; this stub takes the player and the inventory
     * directly and keeps no view.
     */
    public InventoryOpenEvent(@NotNull HumanEntity player, @NotNull Inventory inventory) {
        super(inventory);
        this.player = player;
    }

    @NotNull
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
