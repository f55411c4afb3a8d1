package me.selsarel.lands.api.events;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.function.Function;

import me.selsarel.lands.api.events.internal.plugin.LandsEvent;
import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired when the plug-in broadcasts a message to many players, so that other plug-ins can pass it
 * on (e.g. to a chat bridge). The formatter renders the message for any recipient.
 */
public class BroadcastEvent extends LandsEvent {

    private static final HandlerList handlerList = new HandlerList();

    private final Collection<? extends LandPlayer> recipients;
    private final Category category;
    private final String messageKey;
    private final Function<FormatRequest, String> formatter;

    public BroadcastEvent(@NotNull Collection<? extends LandPlayer> recipients, @NotNull Category category, @NotNull String messageKey, @NotNull Function<FormatRequest, String> formatter) {
        this.recipients = recipients;
        this.category = category;
        this.messageKey = messageKey;
        this.formatter = formatter;
    }

    public @NotNull Collection<? extends LandPlayer> getRecipients() {
        return recipients;
    }

    public @NotNull Category getCategory() {
        return category;
    }

    public @NotNull String getMessageKey() {
        return messageKey;
    }

    public @NotNull Function<FormatRequest, String> getFormatter() {
        return formatter;
    }

    /**
     * The message as the recipient (null: nobody in particular) would read it in the environment.
     */
    public @NotNull String format(@Nullable LandPlayer recipient, @NotNull Environment environment) {
        return formatter.apply(new FormatRequest(recipient, environment));
    }

    @Override
    public void setExpressionVariables(ImmutableMap.@NotNull Builder<String, Object> builder) {
        addVariable("category", category, builder);
        addVariable("message", messageKey, builder);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }

    /**
     * What a broadcast is about.
     */
    public enum Category {
        LAND_CREATED,
        UPKEEP_COLLECTED,
        RELATION_CHANGED,
        WAR_STATE_CHANGED
    }

    /**
     * Where a rendered message is shown: in the game, or outside of it as plain text.
     */
    public enum Environment {
        MINECRAFT,
        DISCORD
    }

    /**
     * A request to render the message for one recipient in one environment.
     */
    public static final class FormatRequest {
        private final LandPlayer recipient;
        private final Environment environment;

        public FormatRequest(@Nullable LandPlayer recipient, @NotNull Environment environment) {
            this.recipient = recipient;
            this.environment = environment;
        }

        public @Nullable LandPlayer getRecipient() {
            return recipient;
        }

        public @NotNull Environment getEnvironment() {
            return environment;
        }
    }
}
