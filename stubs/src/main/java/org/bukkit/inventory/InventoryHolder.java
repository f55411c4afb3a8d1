// Stand-in for the Bukkit server API (org.bukkit.inventory.InventoryHolder): what an inventory belongs to.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

public interface InventoryHolder {
    @NotNull Inventory getInventory();
}
