// Stand-in for the server API: a portal is about to be created; the blocks are the states it
// would set.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PortalCreateEvent extends WorldEvent implements Cancellable {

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

    private final List<BlockState> blocks;
    private final Entity entity;
    private final CreateReason reason;
    private boolean cancelled;

    public PortalCreateEvent(@NotNull List<BlockState> blocks, @NotNull World world, @Nullable Entity entity, @NotNull CreateReason reason) {
        super(world);
        this.blocks = blocks;
        this.entity = entity;
        this.reason = reason;
    }

    @NotNull
    public List<BlockState> getBlocks() {
        return blocks;
    }

    /**
     * The entity that makes the portal (the player lighting it or arriving), or null.
     */
    @Nullable
    public Entity getEntity() {
        return entity;
    }

    @NotNull
    public CreateReason getReason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum CreateReason {
        // a nether portal frame lit with fire
        FIRE,
        // the linked nether portal built when an entity arrives in the other world
        NETHER_PAIR,
        // the obsidian platform of the end
        END_PLATFORM
    }
}
