/*
 * Announces to Bukkit listeners that every chunk of a land is about to be unclaimed, with the
 * acting player when there is one, and lets them cancel it. setExpressionVariables fills a Guava
 * map builder with land and player entries through LandsEvent helpers, and a single static
 * HandlerList serves all instances.
 */
package me.selsarel.lands.api.events.land.claiming;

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
 * Fired before all chunks of a land are unclaimed; cancelling it unclaims nothing.
 */
public class LandUnclaimAllEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final Land land;
    private final LandPlayer landPlayer;
    /**
     * Holds the listeners' decision, false until one of them sets it.
     */
    private boolean cancelled;

    public LandUnclaimAllEvent(@NotNull Land land, @Nullable LandPlayer landPlayer) {
        this.land = land;
        this.landPlayer = landPlayer;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public @Nullable LandPlayer getLandPlayer() {
        return landPlayer;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // A missing player gives a null vantage, and the null player is still passed on to
        // addVariables.
        UUID vantage = landPlayer == null ? null : landPlayer.getUID();
        addVariables("land_", land, builder, vantage);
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
