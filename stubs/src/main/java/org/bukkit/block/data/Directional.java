// Stand-in for the Bukkit server API (org.bukkit.block.data.Directional): block data that faces one way.
package org.bukkit.block.data;

import java.util.Set;

import org.bukkit.block.BlockFace;
import org.jetbrains.annotations.NotNull;

public interface Directional extends BlockData {
    @NotNull BlockFace getFacing();

    void setFacing(@NotNull BlockFace facing);

    @NotNull Set<BlockFace> getFaces();
}
