// Stand-in for the server API: the base of the events of an inventory a player has open.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

public abstract class InventoryEvent extends Event {

    private final Inventory inventory;

    /**
     * @param inventory the open inventory (the top one, for a chest or menu above the player's own)
     */
    protected InventoryEvent(@NotNull Inventory inventory) {
        this.inventory = inventory;
    }

    @NotNull
    public Inventory getInventory() {
        return inventory;
    }
}
