// Stand-in for the server API: an entity (creeper, TNT, wither skull) explodes.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {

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

    private final Location location;
    private final List<Block> blocks;
    private boolean cancelled;

    /**
     * @param blocks the blocks the explosion would destroy; kept as given, so the caller should
     *               pass a mutable list and read it back after the event to learn what remains
     */
    public EntityExplodeEvent(@NotNull Entity entity, @NotNull Location location, @NotNull List<Block> blocks) {
        super(entity);
        this.location = location;
        this.blocks = blocks;
    }

    /**
     * The centre of the explosion.
     */
    @NotNull
    public Location getLocation() {
        return location;
    }

    /**
     * The blocks that will be destroyed. Handlers remove the ones to keep.
     */
    @NotNull
    public List<Block> blockList() {
        return blocks;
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
