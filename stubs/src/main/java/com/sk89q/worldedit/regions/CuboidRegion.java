// Stand-in for WorldEdit's API (com.sk89q.worldedit.regions.CuboidRegion): the box of blocks
// between two corners, both included.
package com.sk89q.worldedit.regions;

import java.util.LinkedHashSet;
import java.util.Set;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;

public class CuboidRegion {

    private final BlockVector3 pos1;
    private final BlockVector3 pos2;

    public CuboidRegion(BlockVector3 pos1, BlockVector3 pos2) {
        this.pos1 = pos1;
        this.pos2 = pos2;
    }

    public BlockVector3 getMinimumPoint() {
        return pos1.getMinimum(pos2);
    }

    public BlockVector3 getMaximumPoint() {
        return pos1.getMaximum(pos2);
    }

    /**
     * The chunks (x and z of the chunk, 16 blocks each) that the box touches. For example, blocks
     * x 0..20 and z 0..15 give the chunks (0, 0) and (1, 0).
     */
    public Set<BlockVector2> getChunks() {
        BlockVector3 min = getMinimumPoint();
        BlockVector3 max = getMaximumPoint();
        Set<BlockVector2> chunks = new LinkedHashSet<>();

        for (int x = min.getBlockX() >> 4; x <= max.getBlockX() >> 4; x++) {
            for (int z = min.getBlockZ() >> 4; z <= max.getBlockZ() >> 4; z++) {
                chunks.add(BlockVector2.at(x, z));
            }
        }

        return chunks;
    }
}
