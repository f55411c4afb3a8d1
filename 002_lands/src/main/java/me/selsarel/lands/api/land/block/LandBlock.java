package me.selsarel.lands.api.land.block;

import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.land.Container;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A block structure placed in a land, e.g. a main block or a capture flag.
 */
public interface LandBlock {

    String getId();

    @NotNull LandBlockType getType();

    /**
     * The part of the land the block stands in.
     */
    @NotNull Container getContainer();

    /**
     * The middle of the structure.
     */
    BlockPosition getCenter();

    /**
     * Whether the block at x, y, z is part of the structure.
     */
    boolean containsBlock(int x, int y, int z);

    /**
     * Removes the structure; the runnable runs afterwards. The blocks are taken away over the
     * given ticks.
     */
    boolean remove(@Nullable Runnable runnable, int ticks);
}
