/*
 * Extends a world block coordinate with a fixed corner tag, so each point records which corner of
 * a rectangle it marks, and copy rebuilds one from the current fields.
 */
package me.selsarel.lands.impl.blockcoord;

import org.bukkit.World;

public class BlockCoordOwned extends WorldBlockCoord {

    private final Corner owner;

    public BlockCoordOwned(Corner owner, World world, int x, int y, int z) {
        super(world, x, y, z);

        this.owner = owner;
    }

    /**
     * Takes X from leftBottom and Z from rightTop, with Y set to 0.
     */
    public BlockCoordOwned(Corner owner, WorldBlockCoord leftBottom, WorldBlockCoord rightTop) {
        super(leftBottom, rightTop);

        this.owner = owner;
    }

    public BlockCoordOwned copy() {
        return new BlockCoordOwned(owner, world, blockX, blockY, blockZ);
    }

    public Corner getOwner() {
        return owner;
    }

    public enum Corner {
        LEFTDOWN, LEFTUP, RIGHTDOWN, RIGHTUP
    }
}
