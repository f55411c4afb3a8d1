package me.selsarel.lands.api.land;

import me.selsarel.lands.api.blockworks.BoundingBox;

import org.bukkit.World;
import org.jetbrains.annotations.Nullable;

/**
 * An area of a land: the land's default area, which covers every chunk no sub-area covers, or a
 * sub-area.
 */
public interface Area {

    String getName();

    String getColorName();

    Land getLand();

    /**
     * The world of a sub-area; null for a default area, which spans the land's worlds.
     */
    @Nullable World getWorld();

    /**
     * The part of the land the area is in; null for a default area.
     */
    @Nullable Container getContainer();

    /**
     * The box a sub-area spans; null for a default area.
     */
    @Nullable BoundingBox getBoundingBox();

    boolean contains(int x, int y, int z);

    /**
     * Whether this is the land's default area.
     */
    boolean isDefault();
}
