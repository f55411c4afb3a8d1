// Stand-in for the server API: a player harvests a block without breaking it (berries, honey).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike Bukkit, this stub gives no list of the items harvested.
 */
public class PlayerHarvestBlockEvent extends PlayerEvent implements Cancellable {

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

    private final Block harvestedBlock;
    private boolean cancelled;

    public PlayerHarvestBlockEvent(@NotNull Player player, @NotNull Block harvestedBlock) {
        super(player);
        this.harvestedBlock = harvestedBlock;
    }

    @NotNull
    public Block getHarvestedBlock() {
        return harvestedBlock;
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
