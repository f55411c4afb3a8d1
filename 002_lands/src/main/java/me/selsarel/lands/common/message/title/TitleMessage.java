/*
 * Shows a title and subtitle with their placeholders replaced, through the player's title display.
 * A plain send to a player goes through the timed send with the default ticks below, while
 * sendTimed passes the caller's ticks to the same method. Senders that are not players get the
 * title, then any non-empty subtitle, as chat lines. Every send returns this message.
 */
package me.selsarel.lands.common.message.title;

import me.selsarel.lands.common.message.Message;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.core.messages.Messages;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message shown as a title and subtitle. Senders that are not players get both lines in chat.
 */
public class TitleMessage extends Message {

    // Default title times in ticks: fade in, stay, fade out.
    private static final int FADE_IN = 10;
    /**
     * At 20 ticks a second, the title fades in for half a second, stays 3.5 seconds and fades out
     * for one second.
     */
    private static final int STAY = 70;
    private static final int FADE_OUT = 20;

    public final String title;
    public final String subtitle;

    public TitleMessage(@NotNull String key, @NotNull String title, @NotNull String subtitle) {
        super(key);
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public Messages.@NotNull DisplayType getType() {
        return Messages.DisplayType.TITLE;
    }

    @Override
    public @NotNull String getText() {
        // Only the title counts as the main text, so the inherited format() leaves the subtitle
        // out.
        return title;
    }

    @Override
    public @NotNull Object send(@NotNull CommandSender sender, @Nullable String[] placeholders, @Nullable String[] values) {
        if (sender instanceof Player player) {
            return send(player, placeholders, values, FADE_IN, STAY, FADE_OUT);
        }

        sender.sendMessage(ConfigUtil.replace(title, placeholders, values));
        // An empty subtitle is skipped so that no blank chat line is sent.
        if (!subtitle.isEmpty()) {
            sender.sendMessage(ConfigUtil.replace(subtitle, placeholders, values));
        }

        return this;
    }

    @Override
    public @NotNull Object sendTimed(@NotNull Player player, @Nullable String[] placeholders, @Nullable String[] values, int fadeIn, int stay, int fadeOut) {
        return send(player, placeholders, values, fadeIn, stay, fadeOut);
    }

    /**
     * Shows the title for the given ticks.
     */
    @NotNull
    public Object send(@NotNull Player player, @Nullable String[] placeholders, @Nullable String[] values, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(ConfigUtil.replace(title, placeholders, values), ConfigUtil.replace(subtitle, placeholders, values), fadeIn, stay, fadeOut);
        return this;
    }
}
