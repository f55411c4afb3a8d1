package me.selsarel.lands.api.blockworks;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/**
 * A box of blocks between two corners, both inside it.
 */
public interface BoundingBox {

    @NotNull World getWorld();

    boolean contains(int x, int y, int z);

    /**
     * Whether the column at x, z is inside the box at some height.
     */
    boolean contains(int x, int z);

    @NotNull BlockCoordinate getMin();

    @NotNull BlockCoordinate getMiddle();

    @NotNull BlockCoordinate getMax();

    /**
     * The number of blocks in the box.
     */
    long getVolume();
}
