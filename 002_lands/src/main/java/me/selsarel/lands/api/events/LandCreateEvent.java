/*
 * Carries a newly made land and the player who made it, if any, before the land is kept. Listeners
 * may veto it, and the expression hook offers the player and the land seen from that player's
 * point of view.
 */
package me.selsarel.lands.api.events;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired after a land was made and before it is kept; cancelling it drops the land.
 */
public class LandCreateEvent extends LandsEvent implements Cancellable {

    /**
     * Shared by all instances. Bukkit reaches it through the static getHandlerList.
     */
    private static final HandlerList handlerList = new HandlerList();

    /**
     * Null when the land was made without a player.
     */
    private final LandPlayer landPlayer;
    private final Land land;
    private boolean cancelled;

    public LandCreateEvent(@Nullable LandPlayer landPlayer, @NotNull Land land) {
        this.landPlayer = landPlayer;
        this.land = land;
    }

    public @Nullable LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull Land getLand() {
        return land;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // The UID of the creating player, or null when there is none. The same value is used as
        // the viewpoint for both the player_ and land_ groups.
        UUID vantage = landPlayer == null ? null : landPlayer.getUID();
        addVariables("player_", landPlayer, builder, vantage);
        addVariables("land_", land, builder, vantage);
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
