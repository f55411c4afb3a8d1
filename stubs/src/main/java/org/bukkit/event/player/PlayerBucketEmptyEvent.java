// Stand-in for the server API: a player is about to empty a bucket (place water or lava).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {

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

    private final Block block;
    private final Block blockClicked;
    private boolean cancelled;

    /**
     * @param block        the block the liquid goes into
     * @param blockClicked the block the player clicked
     */
    public PlayerBucketEmptyEvent(@NotNull Player player, @NotNull Block block, @NotNull Block blockClicked) {
        super(player);
        this.block = block;
        this.blockClicked = blockClicked;
    }

    @NotNull
    public Block getBlock() {
        return block;
    }

    @NotNull
    public Block getBlockClicked() {
        return blockClicked;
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
