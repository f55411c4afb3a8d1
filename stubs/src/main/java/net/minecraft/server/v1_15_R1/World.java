// Stand-in for the server internals (1.15 mapping): a world's block data, here only its tile
// entities by position.
package net.minecraft.server.v1_15_R1;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class World {

    private final Map<BlockPosition, TileEntity> tileEntities = new HashMap<>();

    /**
     * The tile entity at the position, or null when the block there has none.
     */
    @Nullable
    public TileEntity getTileEntity(BlockPosition position) {
        return tileEntities.get(position);
    }

    /**
     * Puts a tile entity at the position (null removes it), as the server does when such a block
     * is placed or broken.
     */
    public void setTileEntity(BlockPosition position, @Nullable TileEntity tileEntity) {
        if (tileEntity == null) {
            tileEntities.remove(position);
        } else {
            tileEntities.put(position, tileEntity);
        }
    }
}
