/*
 * An event object that reports a war that has begun. It cannot be cancelled and holds only the
 * war, which is also its sole group of expression variables.
 */
package me.selsarel.lands.api.events.war;

import com.google.common.collect.ImmutableMap;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.war.War;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a war started.
 */
public class WarStartEvent extends LandsEvent {

    private static final HandlerList handlerList = new HandlerList();

    private final War war;

    public WarStartEvent(@NotNull War war) {
        this.war = war;
    }

    public @NotNull War getWar() {
        return war;
    }

    /**
     * No player is involved, so the war group is added with a null vantage.
     */
    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        addVariables("war_", war, builder, null);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
