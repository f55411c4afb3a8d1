// Stand-in for the server API: a player is about to take the book from a lectern.
package org.bukkit.event.player;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerTakeLecternBookEvent extends PlayerEvent implements Cancellable {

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

    /**
     * Bukkit returns a Lectern state and also gives the book; this stub returns a plain
     * BlockState.
     */
    private final BlockState lectern;
    private boolean cancelled;

    public PlayerTakeLecternBookEvent(@NotNull Player player, @NotNull BlockState lectern) {
        super(player);
        this.lectern = lectern;
    }

    /**
     * The lectern's block state.
     */
    @NotNull
    public BlockState getLectern() {
        return lectern;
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
