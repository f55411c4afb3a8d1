/*
 * Carries a chat message before it reaches the members of a land or nation: the holder, the
 * sender's UUID, the players who will receive it, the text, and where it was written. Listeners
 * can read all of these and may veto delivery. setExpressionVariables exposes the holder under the
 * holder_ prefix, seen from the sender's point of view.
 */
package me.selsarel.lands.api.events;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.UUID;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a chat message is sent to the members of a land or nation; cancelling it drops the
 * message.
 */
public class LandChatEvent extends LandsEvent implements Cancellable {

    /**
     * Shared by every instance and returned by both getters, as Bukkit's event registration
     * requires.
     */
    private static final HandlerList handlerList = new HandlerList();

    private final MemberHolder memberHolder;
    private final UUID sender;
    /**
     * The caller's collection is stored as given, not copied, so any later change the caller makes
     * to it shows through getRecipients.
     */
    private final Collection<? extends LandPlayer> recipients;
    private final String message;
    private final MessageSource source;
    /**
     * False until a listener cancels the event.
     */
    private boolean cancelled;

    public LandChatEvent(@NotNull MemberHolder memberHolder, @NotNull UUID sender, @NotNull Collection<? extends LandPlayer> recipients, @NotNull String message, @NotNull MessageSource source) {
        this.memberHolder = memberHolder;
        this.sender = sender;
        this.recipients = recipients;
        this.message = message;
        this.source = source;
    }

    public @NotNull MemberHolder getMemberHolder() {
        return memberHolder;
    }

    public @NotNull UUID getSender() {
        return sender;
    }

    public @NotNull Collection<? extends LandPlayer> getRecipients() {
        return recipients;
    }

    public @NotNull String getMessage() {
        return message;
    }

    public @NotNull MessageSource getSource() {
        return source;
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // The sender is marked not null, so the viewpoint here is the sender's UUID rather than a
        // possibly null player as in the claim events.
        UUID vantage = sender;
        addVariables("holder_", memberHolder, builder, vantage);
        addVariable("sender", sender, builder);
        // The message text is passed unchanged, alongside the source enum under its own key.
        addVariable("message", message, builder);
        addVariable("source", source, builder);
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
     * Where the message was written.
     */
    public enum MessageSource {
        MINECRAFT,
        DISCORD
    }
}
