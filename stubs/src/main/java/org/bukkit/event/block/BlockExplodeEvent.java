// Stand-in for the server API: a block (such as a bed in the nether) explodes.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {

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
    private boolean cancelled;

    /**
     * @param blocks the blocks the explosion would destroy; kept as given, so the caller should
     *               pass a mutable list and read it back after the event to learn what remains
     */
    public BlockExplodeEvent(@NotNull Block block, @NotNull List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    /**
     * The blocks that will be destroyed. Handlers remove the ones to keep.
     */
    @NotNull
    public List<Block> blockList() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
