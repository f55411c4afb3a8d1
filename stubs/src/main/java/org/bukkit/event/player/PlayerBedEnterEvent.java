// Stand-in for the server API: a player is about to lie down in a bed.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {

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

    private final Block bed;
    private boolean cancelled;

    public PlayerBedEnterEvent(@NotNull Player player, @NotNull Block bed) {
        super(player);
        this.bed = bed;
    }

    @NotNull
    public Block getBed() {
        return bed;
    }

    /**
     * A plain flag here; Bukkit also counts a refused bed entry as cancelled unless bed use is
     * allowed.
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
