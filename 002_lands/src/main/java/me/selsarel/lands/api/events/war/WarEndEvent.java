/*
 * An event object that reports a finished war with its result and, if there is one, the winner. It
 * cannot be cancelled, so listeners only react to it.
 */
package me.selsarel.lands.api.events.war;

import com.google.common.collect.ImmutableMap;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.enums.WarResult;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired after a war ended.
 */
public class WarEndEvent extends LandsEvent {

    private static final HandlerList handlerList = new HandlerList();

    private final War war;
    private final WarResult result;
    /**
     * Null when the war has no winner; nothing here ties a null winner to a particular WarResult
     * value.
     */
    private final MemberHolder winner;

    public WarEndEvent(@NotNull War war, @NotNull WarResult result, @Nullable MemberHolder winner) {
        this.war = war;
        this.result = result;
        this.winner = winner;
    }

    public @NotNull War getWar() {
        return war;
    }

    public @NotNull WarResult getResult() {
        return result;
    }

    public @Nullable MemberHolder getWinner() {
        return winner;
    }

    /**
     * The winner is passed even when it is null. No player is tied to the end of the war, so the
     * vantage is null for both groups.
     */
    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        addVariables("war_", war, builder, null);
        addVariable("result", result, builder);
        addVariables("winner_", winner, builder, null);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
