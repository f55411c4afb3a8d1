/*
 * An event object for a land about to leave a nation. It holds the nation, the land, an optional
 * initiating UUID and the reason for the removal. Listeners can veto it through the cancelled
 * flag, and the nested enum names the reasons.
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
 * Fired before a land is removed from a nation; cancelling it keeps the land in.
 */
public class NationUntrustLandEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final Nation nation;
    private final Land land;
    private final UUID initiator;
    /**
     * Given as non-null; since the enum has a single constant, any non-null reason is COMMAND.
     */
    private final UntrustReason reason;
    private boolean cancelled;

    public NationUntrustLandEvent(@NotNull Nation nation, @NotNull Land land, @Nullable UUID initiator, @NotNull UntrustReason reason) {
        this.nation = nation;
        this.land = land;
        this.initiator = initiator;
        this.reason = reason;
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

    public @NotNull UntrustReason getReason() {
        return reason;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // As when a land joins, the initiator UUID is the vantage for both groups and may be null.
        UUID vantage = initiator;
        addVariables("nation_", nation, builder, vantage);
        addVariables("land_", land, builder, vantage);
        addVariable("initiator", initiator, builder);
        // The reason is added as the enum value itself, not as its name string.
        addVariable("reason", reason, builder);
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

    /**
     * Why the land is removed.
     */
    public enum UntrustReason {
        /**
         * The only reason; adding a constant widens what listeners must handle when they switch on
         * getReason.
         */
        COMMAND
    }
}
