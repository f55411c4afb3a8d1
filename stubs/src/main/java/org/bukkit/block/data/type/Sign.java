// Stand-in for the Bukkit server API (org.bukkit.block.data.type.Sign): a standing sign, turned to one of 16 faces.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Rotatable;

public interface Sign extends Rotatable {
}
