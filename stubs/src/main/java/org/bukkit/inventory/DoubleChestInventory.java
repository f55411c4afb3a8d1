// Stand-in for the Bukkit server API (org.bukkit.inventory.DoubleChestInventory): two chests seen as one inventory.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

public interface DoubleChestInventory extends Inventory {
    @NotNull Inventory getLeftSide();

    @NotNull Inventory getRightSide();
}
