package me.selsarel.lands.framework.player.input.text;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.teleport.ChatInput;
import me.selsarel.lands.teleport.ChatInputRequest;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A chat input request for a free text, e.g. a new name, made as an anonymous class: the text the
 * player types is first passed through {@link #format} (null rejects it) and then handed to
 * {@link #onInput}. Started with {@link AreaFilter#openInput(ChatInputRequest)}.
 */
public abstract class TextInput extends ChatInputRequest {

    /** The player asked for the text. */
    protected final AreaFilter player;

    protected TextInput(@NotNull AreaFilter player) {
        this(player, ChatInput.DEFAULT_TIMEOUT);
    }

    protected TextInput(@NotNull AreaFilter player, long timeout) {
        super(InputType.STRING, null, null, timeout);
        this.player = player;
        this.action = request -> accept(getValueString(true));
    }

    /**
     * The text as it is used, e.g. trimmed or checked; null rejects it. The flag tells that it was
     * typed in chat. Returns the text unchanged by default.
     */
    @Nullable
    public String format(@NotNull String input, boolean chat) {
        return input;
    }

    /**
     * What the text stands for; null rejects it. The formatted text by default.
     */
    @Nullable
    public Object parseInput(@NotNull String input, boolean chat) {
        return format(input, chat);
    }

    /**
     * Handles the accepted text; the future tells whether it was taken.
     */
    @NotNull
    protected abstract CompletableFuture<Boolean> onInput(@NotNull String input, boolean chat);

    /**
     * Sends a plain text to the player.
     */
    public void sendMessage(@NotNull String message) {
        Player online = player.getPlayer();

        if (online != null) {
            online.sendMessage(message);
        }
    }

    private boolean accept(@NotNull String text) {
        Object parsed = parseInput(text, true);

        if (parsed == null) {
            return false;
        }

        // A future that is not done yet counts as taken; its result comes later.
        return onInput(parsed.toString(), true).getNow(true);
    }
}
