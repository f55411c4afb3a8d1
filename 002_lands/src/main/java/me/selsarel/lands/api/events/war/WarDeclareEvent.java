/*
 * An event object for a war declaration, holding the attacking land or nation, the declaring
 * player and the defender, with a cancelled flag listeners can set. All three parties are non-null
 * by contract and fixed at construction. The expression variables expose each party under its own
 * prefix.
 */
package me.selsarel.lands.api.events.war;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a land or nation declares war; cancelling it stops the declaration.
 */
public class WarDeclareEvent extends LandsEvent implements Cancellable {

    private static final HandlerList handlerList = new HandlerList();

    private final MemberHolder attacker;
    /**
     * The player who declares. Attacker and defender are both plain MemberHolder values, so either
     * may be a land or a nation.
     */
    private final LandPlayer landPlayer;
    private final MemberHolder defender;
    private boolean cancelled;

    public WarDeclareEvent(@NotNull MemberHolder attacker, @NotNull LandPlayer landPlayer, @NotNull MemberHolder defender) {
        this.attacker = attacker;
        this.landPlayer = landPlayer;
        this.defender = defender;
    }

    public @NotNull MemberHolder getAttacker() {
        return attacker;
    }

    public @NotNull LandPlayer getLandPlayer() {
        return landPlayer;
    }

    public @NotNull MemberHolder getDefender() {
        return defender;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // The declaring player's UUID is the vantage for all three groups: the attacker, the
        // player and the defender.
        UUID vantage = landPlayer.getUID();
        addVariables("attacker_", attacker, builder, vantage);
        addVariables("player_", landPlayer, builder, vantage);
        addVariables("defender_", defender, builder, vantage);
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
