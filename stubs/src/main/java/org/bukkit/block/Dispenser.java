// Stand-in for the Bukkit server API (org.bukkit.block.Dispenser): a dispenser block with its inventory.
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;

public interface Dispenser extends TileState, BlockInventoryHolder {
}
