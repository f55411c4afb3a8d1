// Stand-in for the server API: the kind of an inventory.
package org.bukkit.event.inventory;

public enum InventoryType {
    // a chest, and a menu made with a size
    CHEST,
    DISPENSER,
    HOPPER,
    ENDER_CHEST,
    LECTERN,
    // a player's own inventory
    PLAYER,
    // the small crafting grid of a player's own inventory window
    CRAFTING
}
