// Stand-in for the Bukkit server API (org.bukkit.block.Block): one position of a world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;

public interface Block {
    int getX();

    int getY();

    int getZ();

    @NotNull World getWorld();

    @NotNull Chunk getChunk();

    @NotNull Location getLocation();

    @NotNull Material getType();

    void setType(@NotNull Material type);

    void setType(@NotNull Material type, boolean applyPhysics);

    /** A copy of the block data at this position. */
    @NotNull BlockData getBlockData();

    void setBlockData(@NotNull BlockData data);

    void setBlockData(@NotNull BlockData data, boolean applyPhysics);

    /** A snapshot of this block (a Sign, Skull or container state for those blocks). */
    @NotNull BlockState getState();

    @NotNull Block getRelative(@NotNull BlockFace face);

    @NotNull Block getRelative(@NotNull BlockFace face, int distance);

    @NotNull Block getRelative(int modX, int modY, int modZ);

    @NotNull Biome getBiome();

    boolean isEmpty();

    /** Whether the block is water or lava. */
    boolean isLiquid();
}
