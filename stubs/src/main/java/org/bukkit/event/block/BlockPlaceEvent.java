// Stand-in for the server API: a player is about to place a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {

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
    private final ItemStack itemInHand;
    private boolean cancelled;

    /**
     * @param placedBlock the block, already holding what is placed
     * @param itemInHand  the item the block was placed from
     */
    public BlockPlaceEvent(@NotNull Block placedBlock, @NotNull Player player, @NotNull ItemStack itemInHand) {
        super(placedBlock);
        this.player = player;
        this.itemInHand = itemInHand;
    }

    @NotNull
    public Player getPlayer() {
        return player;
    }

    @NotNull
    public Block getBlockPlaced() {
        return getBlock();
    }

    @NotNull
    public ItemStack getItemInHand() {
        return itemInHand;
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
