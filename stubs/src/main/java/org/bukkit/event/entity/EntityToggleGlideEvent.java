// Stand-in for the server API: a living entity starts or stops gliding with an elytra.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {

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

    private final boolean gliding;
    private boolean cancelled;

    public EntityToggleGlideEvent(@NotNull LivingEntity entity, boolean gliding) {
        super(entity);
        this.gliding = gliding;
    }

    /**
     * True when the entity starts gliding, false when it stops.
     */
    public boolean isGliding() {
        return gliding;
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
