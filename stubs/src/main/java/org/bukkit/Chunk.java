// Stand-in for the Bukkit server API (org.bukkit.Chunk): a 16x16 column of a world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

public interface Chunk {
    int getX();

    int getZ();

    @NotNull World getWorld();

    /** x and z are 0..15 within the chunk. */
    @NotNull Block getBlock(int x, int y, int z);

    boolean isLoaded();

    Entity @NotNull [] getEntities();
}
