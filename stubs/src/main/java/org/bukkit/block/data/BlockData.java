// Stand-in for the Bukkit server API (org.bukkit.block.data.BlockData): the type and states of a block.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

public interface BlockData extends Cloneable {
    @NotNull Material getMaterial();

    /** e.g. "minecraft:oak_wall_sign[facing=north]". */
    @NotNull String getAsString();

    @NotNull BlockData clone();
}
