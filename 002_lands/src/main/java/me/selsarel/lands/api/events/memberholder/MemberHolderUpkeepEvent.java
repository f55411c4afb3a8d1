/*
 * An event object that holds a land or nation, the upkeep due and its balance, and lets listeners
 * cancel the collection through a mutable flag. Every value other than that flag is fixed at
 * construction.
 */
package me.selsarel.lands.api.events.memberholder;

import com.google.common.collect.ImmutableMap;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.memberholder.MemberHolder;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before the upkeep of a land or nation is collected; cancelling it skips the holder this
 * time.
 */
public class MemberHolderUpkeepEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final MemberHolder memberHolder;
    /**
     * Both amounts are plain doubles stored as given; neither is compared here, so an upkeep
     * larger than the balance is reported as it is.
     */
    private final double upkeep;
    private final double balance;
    /**
     * Starts false; Bukkit listeners run in priority order and each sees the value left by the
     * earlier ones.
     */
    private boolean cancelled;

    public MemberHolderUpkeepEvent(@NotNull MemberHolder memberHolder, double upkeep, double balance) {
        this.memberHolder = memberHolder;
        this.upkeep = upkeep;
        this.balance = balance;
    }

    public @NotNull MemberHolder getMemberHolder() {
        return memberHolder;
    }

    public double getUpkeep() {
        return upkeep;
    }

    public double getBalance() {
        return balance;
    }

    /**
     * The amounts go in as single variables, "upkeep" and "balance", while the holder is passed
     * with the "holder_" prefix and a null vantage.
     */
    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        addVariables("holder_", memberHolder, builder, null);
        addVariable("upkeep", upkeep, builder);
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
