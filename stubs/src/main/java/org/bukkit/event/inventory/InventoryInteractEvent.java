// Stand-in for the server API: the base of the events of a player acting in an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    private final HumanEntity whoClicked;
    private boolean cancelled;

    protected InventoryInteractEvent(@NotNull HumanEntity whoClicked, @NotNull Inventory inventory) {
        super(inventory);
        this.whoClicked = whoClicked;
    }

    @NotNull
    public HumanEntity getWhoClicked() {
        return whoClicked;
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
