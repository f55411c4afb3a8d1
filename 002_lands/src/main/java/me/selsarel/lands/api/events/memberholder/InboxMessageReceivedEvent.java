/*
 * Notifies Bukkit listeners after a MemberHolder received an InboxMessage; it is not Cancellable,
 * so it only reports. setExpressionVariables writes holder and message entries through LandsEvent
 * helpers, both with a null vantage since the event holds no player.
 */
package me.selsarel.lands.api.events.memberholder;

import com.google.common.collect.ImmutableMap;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.inbox.InboxMessage;
import me.selsarel.lands.api.memberholder.MemberHolder;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a land or nation got a new inbox message.
 */
public class InboxMessageReceivedEvent extends LandsEvent {

    private static final HandlerList handlerList = new HandlerList();

    private final MemberHolder memberHolder;
    /**
     * The message as received, stored without a copy and returned as is by getMessage.
     */
    private final InboxMessage message;

    public InboxMessageReceivedEvent(@NotNull MemberHolder memberHolder, @NotNull InboxMessage message) {
        this.memberHolder = memberHolder;
        this.message = message;
    }

    public @NotNull MemberHolder getMemberHolder() {
        return memberHolder;
    }

    public @NotNull InboxMessage getMessage() {
        return message;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // Both helper calls get a null vantage and differ only in prefix and object.
        addVariables("holder_", memberHolder, builder, null);
        addVariables("message_", message, builder, null);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
