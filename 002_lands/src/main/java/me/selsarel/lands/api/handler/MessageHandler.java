package me.selsarel.lands.api.handler;

import me.selsarel.lands.api.framework.configuration.gui.GUIConfiguration;
import me.selsarel.lands.api.framework.configuration.messages.Messages;
import me.selsarel.lands.api.player.LandPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the messages and menu texts in a player's language; the default language for null.
 */
public interface MessageHandler {

    @NotNull Messages getMessagesLocale(@Nullable LandPlayer player);

    @NotNull GUIConfiguration getGUILocale(@Nullable LandPlayer player);
}
