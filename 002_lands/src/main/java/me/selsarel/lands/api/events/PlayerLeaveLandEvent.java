/*
 * Hands the land, optional area and leaving LandPlayer to Bukkit listeners before the leave
 * happens, letting them cancel it. setExpressionVariables writes land, area name and player data
 * into a Guava map builder through LandsEvent helpers, using the player's UUID as the vantage for
 * both helpers. A static HandlerList shared by all instances serves Bukkit's listener registry.
 */
package me.selsarel.lands.api.events;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired before a player leaves a land, or one of its areas (area not null).
 */
public class PlayerLeaveLandEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final Land land;
    private final Area area;
    private final LandPlayer landPlayer;
    private boolean cancelled;

    public PlayerLeaveLandEvent(@NotNull Land land, @Nullable Area area, @NotNull LandPlayer landPlayer) {
        this.land = land;
        this.area = area;
        this.landPlayer = landPlayer;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public @Nullable Area getArea() {
        return area;
    }

    public @NotNull LandPlayer getLandPlayer() {
        return landPlayer;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // The same player UUID is the vantage for both the land and the player entries.
        UUID vantage = landPlayer.getUID();
        addVariables("land_", land, builder, vantage);
        // area_name is put only when the leave concerns an area; otherwise the map holds land and
        // player entries alone.
        if (area != null) {
            addVariable("area_name", area.getName(), builder);
        }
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
