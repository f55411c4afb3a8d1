package me.selsarel.lands.api.inbox;

import me.selsarel.lands.api.framework.events.ExpressionEntity;
import me.selsarel.lands.api.framework.player.PlayerData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message in the inbox of a land or nation.
 */
public interface InboxMessage extends ExpressionEntity {

    @NotNull InboxCategory getCategory();

    /**
     * Whether the message is shown under the category filter.
     */
    boolean appliesToFilter(@NotNull InboxCategory category);

    /**
     * Whether the members are told about the message when it arrives.
     */
    boolean shouldAlertMembers();

    /**
     * When the message arrived, in milliseconds since the epoch.
     */
    long getTime();

    /**
     * The text in the default language.
     */
    String getText();

    /**
     * The text in the player's language.
     */
    String getText(@Nullable PlayerData player);

    String getTextWithDate();

    String getTextWithDate(@Nullable PlayerData player);

    /**
     * When the message arrived, as the player reads dates.
     */
    String getDateString(@Nullable PlayerData player);
}
