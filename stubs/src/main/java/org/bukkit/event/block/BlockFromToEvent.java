// Stand-in for the server API: water or lava flows into a block, or a dragon egg teleports.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class BlockFromToEvent extends BlockEvent implements Cancellable {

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

    private final Block toBlock;
    private boolean cancelled;

    /**
     * @param block   the source block
     * @param toBlock the block flowed or moved into
     */
    public BlockFromToEvent(@NotNull Block block, @NotNull Block toBlock) {
        super(block);
        this.toBlock = toBlock;
    }

    @NotNull
    public Block getToBlock() {
        return toBlock;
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
