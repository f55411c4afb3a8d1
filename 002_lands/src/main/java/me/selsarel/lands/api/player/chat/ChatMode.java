package me.selsarel.lands.api.player.chat;

/**
 * The chat a player's messages go to when in chat mode.
 */
public enum ChatMode {
    LAND,
    NATION
}
