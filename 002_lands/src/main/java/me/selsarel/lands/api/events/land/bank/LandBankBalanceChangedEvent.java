/*
 * Reports a bank balance change of a land that has already happened, holding the balance before
 * and after. It is not Cancellable, so listeners can only observe, and setExpressionVariables
 * exposes the land with a null vantage plus both balances.
 */
package me.selsarel.lands.api.events.land.bank;

import com.google.common.collect.ImmutableMap;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Land;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after the bank balance of a land changed.
 */
public class LandBankBalanceChangedEvent extends LandsEvent {

    private static final HandlerList handlerList = new HandlerList();

    private final Land land;
    /**
     * Both balances are kept, so a listener gets the change as now minus previous: a drop from
     * 100.0 to 75.5 gives -24.5.
     */
    private final double previous;
    private final double now;

    public LandBankBalanceChangedEvent(@NotNull Land land, double previous, double now) {
        this.land = land;
        this.previous = previous;
        this.now = now;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public double getPrevious() {
        return previous;
    }

    public double getNow() {
        return now;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        addVariables("land_", land, builder, null);
        addVariable("previous", previous, builder);
        addVariable("now", now, builder);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
