// Stand-in for the server API: a dispenser or dropper is about to dispense an item.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * A cancellable dispense of an item; unlike Bukkit's event, the item cannot be replaced and no
 * velocity is kept.
 */
public class BlockDispenseEvent extends BlockEvent implements Cancellable {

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

    private final ItemStack item;
    private boolean cancelled;

    public BlockDispenseEvent(@NotNull Block block, @NotNull ItemStack item) {
        super(block);
        this.item = item;
    }

    /**
     * The item being dispensed.
     */
    @NotNull
    public ItemStack getItem() {
        return item;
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
