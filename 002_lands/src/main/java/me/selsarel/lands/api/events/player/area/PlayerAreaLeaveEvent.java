/*
 * An event object for a player about to leave an area for the wilderness, holding the area and the
 * player, with a cancelled flag listeners can set. It mirrors the enter event but has no origin
 * area, since the player moves into no area.
 */
package me.selsarel.lands.api.events.player.area;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a player walks out of an area into the wilderness; cancelling it keeps the player
 * in.
 */
public class PlayerAreaLeaveEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final Area area;
    private final LandPlayer landPlayer;
    /**
     * Starts false and is the only field that changes after construction.
     */
    private boolean cancelled;

    public PlayerAreaLeaveEvent(@NotNull Area area, @NotNull LandPlayer landPlayer) {
        this.area = area;
        this.landPlayer = landPlayer;
    }

    public @NotNull Area getArea() {
        return area;
    }

    public @NotNull LandPlayer getLandPlayer() {
        return landPlayer;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        UUID vantage = landPlayer.getUID();
        // Only the area's name is added, under "area_name", the same key the enter event uses; the
        // player group gets the player's UUID as vantage.
        addVariable("area_name", area.getName(), builder);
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
