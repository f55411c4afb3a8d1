// Stand-in for the server API: a player is about to fill a bucket from a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Extends PlayerEvent; Bukkit's extends PlayerBucketEvent, which adds the block, face, bucket and
 * resulting item.
 */
public class PlayerBucketFillEvent extends PlayerEvent implements Cancellable {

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

    private final Block blockClicked;
    private boolean cancelled;

    public PlayerBucketFillEvent(@NotNull Player player, @NotNull Block blockClicked) {
        super(player);
        this.blockClicked = blockClicked;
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
