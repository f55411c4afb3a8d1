// Stand-in for the server API: a lingering potion cloud is about to apply its effects.
package org.bukkit.event.entity;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class AreaEffectCloudApplyEvent extends EntityEvent implements Cancellable {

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

    private boolean cancelled;

    /**
     * Bukkit also takes the list of affected living entities and offers getAffectedEntities; this
     * stub has neither.
     */
    public AreaEffectCloudApplyEvent(@NotNull AreaEffectCloud cloud) {
        super(cloud);
    }

    @NotNull
    @Override
    public AreaEffectCloud getEntity() {
        return (AreaEffectCloud) entity;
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
