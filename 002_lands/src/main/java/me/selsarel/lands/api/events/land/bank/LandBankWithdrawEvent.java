/*
 * Gives Bukkit listeners a chance to see or veto a withdrawal from a land's bank by a player
 * before any money moves. Getters return the land, player and amount fixed at construction, and
 * setExpressionVariables copies them into a Guava map builder, with the player's UUID as vantage
 * for both LandsEvent helpers. A shared static HandlerList backs every instance.
 */
package me.selsarel.lands.api.events.land.bank;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a player takes money from the bank of a land; cancelling it moves nothing.
 */
public class LandBankWithdrawEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final Land land;
    private final LandPlayer landPlayer;
    /**
     * The amount asked for, kept as given with no range check in this class.
     */
    private final double value;
    /**
     * Defaults to false; any listener can flip it either way, so the last one to write it decides.
     */
    private boolean cancelled;

    public LandBankWithdrawEvent(@NotNull Land land, @NotNull LandPlayer landPlayer, double value) {
        this.land = land;
        this.landPlayer = landPlayer;
        this.value = value;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public @NotNull LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public double getValue() {
        return value;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        UUID vantage = landPlayer.getUID();
        addVariables("land_", land, builder, vantage);
        addVariables("player_", landPlayer, builder, vantage);
        addVariable("value", value, builder);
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
