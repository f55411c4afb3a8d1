// Stand-in for the server API: what a click in an inventory does with the items.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL,
    PICKUP_HALF,
    MOVE_TO_OTHER_INVENTORY,
    DROP_ONE_SLOT,
    // a double click, which gathers items like the one on the cursor from the whole view
    COLLECT_TO_CURSOR
}
