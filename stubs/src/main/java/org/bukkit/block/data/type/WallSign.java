// Stand-in for the Bukkit server API (org.bukkit.block.data.type.WallSign): a sign hanging on a wall.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface WallSign extends Directional {
}
