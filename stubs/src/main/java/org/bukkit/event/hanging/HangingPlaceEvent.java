// Stand-in for the server API: a hanging entity (painting, item frame) is about to be placed.
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HangingPlaceEvent extends HangingEvent implements Cancellable {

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

    private final Player player;
    private final Block block;
    private boolean cancelled;

    /**
     * @param block the block it is placed on
     */
    public HangingPlaceEvent(@NotNull Hanging hanging, @Nullable Player player, @NotNull Block block) {
        super(hanging);
        this.player = player;
        this.block = block;
    }

    /**
     * The player who places it, or null when no player does.
     */
    @Nullable
    public Player getPlayer() {
        return player;
    }

    /**
     * The block it is placed on.
     */
    @NotNull
    public Block getBlock() {
        return block;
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
