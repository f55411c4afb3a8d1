// Stand-in for WorldEdit's API (com.sk89q.worldedit.world.World): a world as WorldEdit sees it.
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.regions.CuboidRegion;

import org.jetbrains.annotations.NotNull;

public interface World {

    @NotNull String getName();

    /**
     * Makes the blocks of the region again as the world's generator made them, through the
     * session; false if that could not be done.
     */
    boolean regenerate(@NotNull CuboidRegion region, @NotNull EditSession session);
}
