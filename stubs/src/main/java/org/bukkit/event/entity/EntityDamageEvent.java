// Stand-in for the server API: an entity is about to take damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class EntityDamageEvent extends EntityEvent implements Cancellable {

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

    private final DamageCause cause;
    private boolean cancelled;

    public EntityDamageEvent(@NotNull Entity damagee, @NotNull DamageCause cause) {
        super(damagee);
        this.cause = cause;
    }

    @NotNull
    public DamageCause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum DamageCause {
        // hit by another entity
        ENTITY_ATTACK,
        // an exploding entity (creeper, TNT)
        ENTITY_EXPLOSION,
        // an exploding block (a bed in the nether)
        BLOCK_EXPLOSION,
        DRAGON_BREATH,
        // standing in powder snow
        FREEZE,
        // damage dealt by a plug-in
        CUSTOM
    }
}
