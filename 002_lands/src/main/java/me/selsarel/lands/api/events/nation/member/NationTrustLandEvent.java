/*
 * An event object for a land about to join a nation, holding both sides and the UUID of whoever
 * started it, if anyone. Listeners can veto it through the cancelled flag; the nation and the land
 * are fixed.
 */
package me.selsarel.lands.api.events.nation.member;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.nation.Nation;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired before a land joins a nation; cancelling it keeps the land out.
 */
public class NationTrustLandEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final Nation nation;
    private final Land land;
    /**
     * Held as a bare UUID, not a player object, and may be null.
     */
    private final UUID initiator;
    private boolean cancelled;

    public NationTrustLandEvent(@NotNull Nation nation, @NotNull Land land, @Nullable UUID initiator) {
        this.nation = nation;
        this.land = land;
        this.initiator = initiator;
    }

    public @NotNull Nation getNation() {
        return nation;
    }

    public @NotNull Land getLand() {
        return land;
    }

    public @Nullable UUID getInitiator() {
        return initiator;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // The initiator doubles as the vantage for both the nation and the land groups, so both
        // groups get the same value, which may be null.
        UUID vantage = initiator;
        addVariables("nation_", nation, builder, vantage);
        addVariables("land_", land, builder, vantage);
        // The raw UUID is also added under "initiator", even when it is null.
        addVariable("initiator", initiator, builder);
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
