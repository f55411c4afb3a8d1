// Stand-in for the server API: a living entity is about to be tamed.
package org.bukkit.event.entity;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class EntityTameEvent extends EntityEvent implements Cancellable {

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

    private final AnimalTamer owner;
    private boolean cancelled;

    /**
     * Bukkit overrides getEntity to return LivingEntity; this stub does not, so getEntity gives a
     * plain Entity.
     */
    public EntityTameEvent(@NotNull LivingEntity entity, @NotNull AnimalTamer owner) {
        super(entity);
        this.owner = owner;
    }

    @NotNull
    public AnimalTamer getOwner() {
        return owner;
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
