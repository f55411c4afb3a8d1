// Stand-in for the server API: a player is about to take or put an item on an armor stand.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerArmorStandManipulateEvent extends PlayerEvent implements Cancellable {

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

    private final Entity armorStand;
    private boolean cancelled;

    public PlayerArmorStandManipulateEvent(@NotNull Player player, @NotNull Entity armorStand) {
        super(player);
        this.armorStand = armorStand;
    }

    /**
     * The armor stand.
     */
    @NotNull
    public Entity getRightClicked() {
        return armorStand;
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
