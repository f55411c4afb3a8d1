package me.selsarel.lands.framework.utils;

import me.selsarel.lands.impl.blockcoord.ViewDistanceConstants;

/**
 * Bounds for claiming around a point and for the chunk borders shown around a player.
 */
public final class ClaimLimits {

    /**
     * The largest claim radius in chunks: the server's view distance, so a radius claim never
     * reaches chunks the claiming player cannot see.
     */
    public static final int MAX_RADIUS = ViewDistanceConstants.viewDistance;

    /**
     * Blocks between a spot and the neighbours checked around it: one chunk width.
     */
    public static final int NEIGHBOR_OFFSET = 16;

    /**
     * Chunks shown in each direction around the player by an area view whose configured radius
     * is unset or below 1: 4 shows 9 x 9 chunks.
     */
    public static final int DEFAULT_RADIUS = 4;

    /**
     * Chunks shown in each direction around the player by the short-lived border views (a
     * selection, the wilderness, a split): 3 shows 7 x 7 chunks.
     */
    public static final int DEFAULT_RANGE = 3;

    private ClaimLimits() {
    }
}
