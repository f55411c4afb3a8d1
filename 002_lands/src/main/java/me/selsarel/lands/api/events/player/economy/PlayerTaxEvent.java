/*
 * An event object for one member's tax on an area, holding the area, the member's UUID and a
 * balance, plus a cancelled flag listeners can set. The player is kept as a UUID, not a player
 * object, and each variable this event adds is a single value.
 */
package me.selsarel.lands.api.events.player.economy;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Area;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a member pays the taxes of an area; cancelling it skips the player this time.
 */
public class PlayerTaxEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final Area area;
    private final UUID playerUID;
    /**
     * A plain double, stored unchecked; zero or negative values pass through as they are.
     */
    private final double balance;
    private boolean cancelled;

    public PlayerTaxEvent(@NotNull Area area, @NotNull UUID playerUID, double balance) {
        this.area = area;
        this.playerUID = playerUID;
        this.balance = balance;
    }

    public @NotNull Area getArea() {
        return area;
    }

    public @NotNull UUID getPlayerUID() {
        return playerUID;
    }

    public double getBalance() {
        return balance;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        addVariable("area_name", area.getName(), builder);
        // The UUID goes in raw under "player". With no player object there is no "player_" group
        // and no vantage here, unlike the other player events.
        addVariable("player", playerUID, builder);
        addVariable("balance", balance, builder);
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
