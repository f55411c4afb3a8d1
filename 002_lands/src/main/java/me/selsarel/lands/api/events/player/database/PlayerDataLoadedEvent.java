/*
 * An event object that carries a player once their data has been loaded. It cannot be cancelled
 * and exposes only the player, who is also the sole group in the expression variables.
 */
package me.selsarel.lands.api.events.player.database;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after the data of a joining player was loaded.
 */
public class PlayerDataLoadedEvent extends LandsEvent {

    /**
     * Shared by every instance; Bukkit requires the static getHandlerList to return this same
     * list.
     */
    private static final HandlerList handlerList = new HandlerList();

    private final LandPlayer landPlayer;

    public PlayerDataLoadedEvent(@NotNull LandPlayer landPlayer) {
        this.landPlayer = landPlayer;
    }

    public @NotNull LandPlayer getLandPlayer() {
        return landPlayer;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // The player's own UUID is the vantage for their own group.
        UUID vantage = landPlayer.getUID();
        addVariables("player_", landPlayer, builder, vantage);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
