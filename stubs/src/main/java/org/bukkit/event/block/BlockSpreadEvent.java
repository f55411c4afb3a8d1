// Stand-in for the server API: a block spreads from a source into another block (fire, grass,
// mushrooms, vines).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class BlockSpreadEvent extends BlockEvent implements Cancellable {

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

    private final Block source;
    private final BlockState newState;
    private boolean cancelled;

    /**
     * @param block    the block spread into
     * @param source   the block spread from
     * @param newState the state the block will have
     */
    public BlockSpreadEvent(@NotNull Block block, @NotNull Block source, @NotNull BlockState newState) {
        super(block);
        this.source = source;
        this.newState = newState;
    }

    @NotNull
    public Block getSource() {
        return source;
    }

    @NotNull
    public BlockState getNewState() {
        return newState;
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
