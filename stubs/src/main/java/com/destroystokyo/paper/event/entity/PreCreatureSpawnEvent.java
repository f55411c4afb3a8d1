// Stand-in for the server API (Paper): a creature is about to spawn, fired before the entity
// exists. Cancelled, the server does not create it.
package com.destroystokyo.paper.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike Paper's event, this stub has no shouldAbortSpawn setting, so only cancelling can be
 * expressed here.
 */
public class PreCreatureSpawnEvent extends Event implements Cancellable {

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

    private final Location spawnLocation;
    private final EntityType type;
    private final SpawnReason reason;
    private boolean cancelled;

    public PreCreatureSpawnEvent(@NotNull Location spawnLocation, @NotNull EntityType type, @NotNull SpawnReason reason) {
        this.spawnLocation = spawnLocation;
        this.type = type;
        this.reason = reason;
    }

    @NotNull
    public Location getSpawnLocation() {
        return spawnLocation;
    }

    @NotNull
    public EntityType getType() {
        return type;
    }

    @NotNull
    public SpawnReason getReason() {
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
}
