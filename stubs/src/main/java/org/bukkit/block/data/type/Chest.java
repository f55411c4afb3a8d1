// Stand-in for the Bukkit server API (org.bukkit.block.data.type.Chest): chest block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Chest extends Directional {
}
