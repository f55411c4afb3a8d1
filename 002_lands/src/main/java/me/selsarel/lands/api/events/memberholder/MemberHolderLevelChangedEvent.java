/*
 * An event object that carries a land or nation holder and the level it had before, and passes
 * both to the expression variables. It cannot be cancelled, so listeners only observe it.
 */
package me.selsarel.lands.api.events.memberholder;

import com.google.common.collect.ImmutableMap;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.memberholder.MemberHolder;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after the level of a land or nation changed; the new level is the holder's current one.
 */
public class MemberHolderLevelChangedEvent extends LandsEvent {

    /**
     * One handler list is shared by every instance of this event; Bukkit finds it through the
     * static getHandlerList.
     */
    private static final HandlerList handlerList = new HandlerList();

    private final MemberHolder memberHolder;
    private final Level previous;

    public MemberHolderLevelChangedEvent(@NotNull MemberHolder memberHolder, @NotNull Level previous) {
        this.memberHolder = memberHolder;
        this.previous = previous;
    }

    public @NotNull MemberHolder getMemberHolder() {
        return memberHolder;
    }

    public @NotNull Level getPrevious() {
        return previous;
    }

    /**
     * No player UUID is available in this event, so both groups, "holder_" and "previous_", get a
     * null vantage.
     */
    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        addVariables("holder_", memberHolder, builder, null);
        addVariables("previous_", previous, builder, null);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
