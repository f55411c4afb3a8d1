package me.selsarel.lands.framework.handlers.message;

import me.selsarel.lands.core.channel.ServerChannel;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the messages that arrive on the core's channels from other servers.
 */
public interface MessageCallback {

    void onMessage(@NotNull ServerChannel sender, @NotNull String message);
}
