// Stand-in for the server API: an entity makes a block form (a snow golem's trail, frost walker
// ice).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Bukkit's version extends BlockFormEvent and takes the new BlockState; this one extends
 * BlockEvent, without getNewState.
 */
public class EntityBlockFormEvent extends BlockEvent implements Cancellable {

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

    private final Entity entity;
    private boolean cancelled;

    public EntityBlockFormEvent(@NotNull Entity entity, @NotNull Block block) {
        super(block);
        this.entity = entity;
    }

    @NotNull
    public Entity getEntity() {
        return entity;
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
