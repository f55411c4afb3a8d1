// Stand-in for MythicMobs' API (io.lumine.mythic.bukkit.events.MythicMobSpawnEvent): fired when
// MythicMobs spawns one of its mobs; a cancelled event means the mob is not spawned.
package io.lumine.mythic.bukkit.events;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class MythicMobSpawnEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity entity;
    private final Location location;
    private boolean cancelled;

    public MythicMobSpawnEvent(@NotNull Entity entity, @NotNull Location location) {
        this.entity = entity;
        this.location = location;
    }

    /** The mob's entity. */
    @NotNull
    public Entity getEntity() {
        return entity;
    }

    /** Where the mob spawns. */
    @NotNull
    public Location getLocation() {
        return location;
    }

    /** Cancels the spawn. */
    public void setCancelled() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
