// Stand-in for the Bukkit server API (org.bukkit.block.BlockState): a snapshot of a block, written back by update.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;

public interface BlockState {
    @NotNull Block getBlock();

    @NotNull World getWorld();

    @NotNull Location getLocation();

    int getX();

    int getY();

    int getZ();

    @NotNull Material getType();

    void setType(@NotNull Material type);

    @NotNull BlockData getBlockData();

    void setBlockData(@NotNull BlockData data);

    /** Same as update(false, true). */
    boolean update();

    boolean update(boolean force);

    /**
     * Writes this snapshot back to the world. Without force, nothing is written (and false returned) when
     * the block's type has changed since the snapshot was taken.
     */
    boolean update(boolean force, boolean applyPhysics);
}
