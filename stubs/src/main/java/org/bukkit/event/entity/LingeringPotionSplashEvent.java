// Stand-in for the server API: a thrown lingering potion lands and is about to leave an effect
// cloud.
package org.bukkit.event.entity;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Extends EntityEvent, unlike Bukkit's, which extends ProjectileHitEvent, so it carries no hit
 * entity or hit block.
 */
public class LingeringPotionSplashEvent extends EntityEvent implements Cancellable {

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

    private final AreaEffectCloud cloud;
    private boolean cancelled;

    public LingeringPotionSplashEvent(@NotNull ThrownPotion potion, @NotNull AreaEffectCloud cloud) {
        super(potion);
        this.cloud = cloud;
    }

    @NotNull
    @Override
    public ThrownPotion getEntity() {
        return (ThrownPotion) entity;
    }

    @NotNull
    public AreaEffectCloud getAreaEffectCloud() {
        return cloud;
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
