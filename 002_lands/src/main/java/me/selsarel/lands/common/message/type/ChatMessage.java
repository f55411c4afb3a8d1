package me.selsarel.lands.common.message.type;

import me.selsarel.lands.common.message.Message;
import me.selsarel.lands.core.messages.Messages;

import org.jetbrains.annotations.NotNull;

/**
 * A message sent in chat. A text that starts with "{prefix}" gets the language's prefix there.
 */
public class ChatMessage extends Message {

    private final String text;
    private final boolean prefixed;

    public ChatMessage(@NotNull String key, @NotNull String text, @NotNull String prefix) {
        super(key);
        this.prefixed = text.startsWith("{prefix}");
        this.text = prefixed ? prefix + text.substring("{prefix}".length()) : text;
    }

    @Override
    public Messages.@NotNull DisplayType getType() {
        return Messages.DisplayType.CHAT;
    }

    @Override
    public @NotNull String getText() {
        return text;
    }

    /**
     * True when the text starts with the language's prefix.
     */
    public boolean hasPrefix() {
        return prefixed;
    }
}
