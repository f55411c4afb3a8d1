// Stand-in for the server API: a piston is about to retract, moving the given blocks.
package org.bukkit.event.block;

import java.util.Collections;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class BlockPistonRetractEvent extends BlockPistonEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final List<Block> blocks;

    public BlockPistonRetractEvent(@NotNull Block piston, @NotNull List<Block> blocks, @NotNull BlockFace direction) {
        super(piston, direction);
        this.blocks = Collections.unmodifiableList(blocks);
    }

    /**
     * The blocks the piston moves, read-only.
     */
    @NotNull
    public List<Block> getBlocks() {
        return blocks;
    }
}
