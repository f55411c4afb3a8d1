package me.selsarel.lands.api.land;

import java.util.Collection;

import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.land.block.LandBlock;

import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/**
 * The part of a land in one world: its chunks there, the areas in them and the land blocks.
 */
public interface Container {

    Land getLand();

    LandWorld getWorld();

    Collection<? extends ChunkCoordinate> getChunks();

    boolean hasChunk(int x, int z);

    Collection<? extends LandArea> getAreas();

    /**
     * The land block that has a block at x, y, z, or null.
     */
    @Nullable LandBlock getLandBlock(@Nullable Material material, int x, int y, int z);

    /**
     * The lowest height the land reaches in this world.
     */
    int getMinY();

    int getMaxY();

    boolean isInYLevel(int y);
}
