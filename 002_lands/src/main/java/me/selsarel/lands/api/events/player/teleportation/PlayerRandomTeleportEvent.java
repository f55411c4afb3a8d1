/*
 * An event object for one candidate spot of a random teleport, holding the player and the target
 * location. A listener sets the cancelled flag to reject that spot. Only the player reaches the
 * expression variables; the location is left out of them.
 */
package me.selsarel.lands.api.events.player.teleportation;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired for each location a random teleport would take the player to; cancelling it rejects that
 * location.
 */
public class PlayerRandomTeleportEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final LandPlayer landPlayer;
    /**
     * getLocation returns this same object, so a listener that changes the location through it
     * changes what this event holds.
     */
    private final Location location;
    private boolean cancelled;

    public PlayerRandomTeleportEvent(@NotNull LandPlayer landPlayer, @NotNull Location location) {
        this.landPlayer = landPlayer;
        this.location = location;
    }

    public @NotNull LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull Location getLocation() {
        return location;
    }

    /**
     * The player's UUID is the vantage for the player group.
     */
    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        UUID vantage = landPlayer.getUID();
        addVariables("player_", landPlayer, builder, vantage);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
