package me.selsarel.lands.listeners;

import me.selsarel.lands.framework.handlers.message.MessageCallback;
import me.selsarel.lands.framework.sender.MessageSender;

import org.jetbrains.annotations.NotNull;

/**
 * Message callback whose handler does nothing, so every message is dropped.
 */
public class NoOpListener implements MessageCallback {

    @Override
    public void onMessage(@NotNull MessageSender sender, @NotNull String message) {
    }
}
