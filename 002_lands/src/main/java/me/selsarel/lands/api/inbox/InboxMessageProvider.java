package me.selsarel.lands.api.inbox;

import me.selsarel.lands.api.framework.player.PlayerData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the texts of the inbox messages that another plug-in adds, by message key.
 */
public interface InboxMessageProvider {

    /**
     * The text of the key in the player's language (the default language for null), with its
     * placeholders not yet filled in; null if the key is unknown.
     */
    @Nullable String getRawMessage(@NotNull String key, @Nullable PlayerData player);
}
