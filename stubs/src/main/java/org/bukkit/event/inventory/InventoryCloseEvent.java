// Stand-in for the server API: a player has closed an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

public class InventoryCloseEvent extends InventoryEvent {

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

    /**
     * Bukkit builds this from an InventoryView; this stub takes the player and inventory directly
     * and keeps no view.
     */
    public InventoryCloseEvent(@NotNull HumanEntity player, @NotNull Inventory inventory) {
        super(inventory);
        this.player = player;
    }

    @NotNull
    public HumanEntity getPlayer() {
        return player;
    }
}
