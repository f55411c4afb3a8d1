/*
 * Implements the message callback with an empty body, so every message received from a server
 * channel is accepted and ignored.
 */
package me.selsarel.lands.listeners;

import me.selsarel.lands.framework.handlers.message.MessageCallback;
import me.selsarel.lands.core.channel.ServerChannel;

import org.jetbrains.annotations.NotNull;

public class NoOpListener implements MessageCallback {

    @Override
    public void onMessage(@NotNull ServerChannel sender, @NotNull String message) {
    }
}
