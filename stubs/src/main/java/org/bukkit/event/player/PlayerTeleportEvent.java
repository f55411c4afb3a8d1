// Stand-in for the server API: a player is about to teleport; unless cancelled the server moves
// them to the destination.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {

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

    private final Location to;
    private final TeleportCause cause;
    private boolean cancelled;

    public PlayerTeleportEvent(@NotNull Player player, @NotNull Location to, @NotNull TeleportCause cause) {
        super(player);
        this.to = to;
        this.cause = cause;
    }

    /**
     * The destination.
     */
    @NotNull
    public Location getTo() {
        return to;
    }

    @NotNull
    public TeleportCause getCause() {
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

    public enum TeleportCause {
        ENDER_PEARL,
        CHORUS_FRUIT,
        // a plug-in teleports the player
        PLUGIN
    }
}
