// Stand-in for the Bukkit server API (org.bukkit.inventory.BlockInventoryHolder): a block with an inventory (chests and the like).
package org.bukkit.inventory;

import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;

public interface BlockInventoryHolder extends InventoryHolder {
    @NotNull Block getBlock();
}
