// Stand-in for the Bukkit server API (org.bukkit.block.TileState): the state of a block with extra data, which keeps plug-in data too.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
