package me.selsarel.lands.common.message;

import java.util.Collection;

import me.selsarel.lands.common.message.title.TitleMessage;
import me.selsarel.lands.common.message.type.ChatMessage;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.internal.display.bossbar.group.BossBarGroup;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message of a language file, see {@link Messages}. Its texts hold {placeholders}, which are
 * replaced when it is sent.
 */
public abstract class Message {

    public final String key;

    protected Message(@NotNull String key) {
        this.key = key;
    }

    /**
     * A chat message; "{prefix}" in the text stands for the language's prefix.
     */
    @NotNull
    public static Message chat(@NotNull String key, @NotNull String text, @NotNull String prefix) {
        return new ChatMessage(key, ConfigUtil.colorize(text), prefix);
    }

    /**
     * A message described by a section: "type" is chat, title, actionbar or bossbar; a chat or
     * action bar message has "text", a title "title" and "subtitle", a boss bar "text", "color"
     * and "style". Returns null for an unknown type.
     */
    @Nullable
    public static Message fromSection(@NotNull String key, @NotNull ConfigurationSection section, @NotNull String prefix) {
        String type = section.getString("type", "chat").trim().toUpperCase();

        return switch (type) {
            case "CHAT" -> chat(key, section.getString("text", ""), prefix);
            case "TITLE" -> new TitleMessage(key, ConfigUtil.colorize(section.getString("title", "")), ConfigUtil.colorize(section.getString("subtitle", "")));
            case "ACTIONBAR" -> new ActionBarMessage(key, ConfigUtil.colorize(section.getString("text", "")));
            case "BOSSBAR" -> new BarMessage(key, ConfigUtil.colorize(section.getString("text", "")), section.getString("color", "WHITE"), section.getString("style", "SOLID"));
            default -> null;
        };
    }

    @NotNull
    public abstract Messages.DisplayType getType();

    /**
     * The main text, without its placeholders replaced.
     */
    @NotNull
    public abstract String getText();

    /**
     * The main text with its placeholders replaced. The environment is the place the text goes to,
     * e.g. a chat channel; it does not change the text.
     */
    @NotNull
    public String format(@Nullable Object environment, @Nullable String[] placeholders, @Nullable String[] values) {
        return ConfigUtil.replace(getText(), placeholders, values);
    }

    /**
     * Shows the message to the sender. Senders that are not players get the text in chat.
     *
     * @return what was shown: the boss bar of a boss bar message, else this message
     */
    @NotNull
    public Object send(@NotNull CommandSender sender, @Nullable String[] placeholders, @Nullable String[] values) {
        sender.sendMessage(format(null, placeholders, values));
        return this;
    }

    /**
     * Shows the message to each of the recipients.
     */
    public void send(@NotNull Collection<? extends CommandSender> recipients, @Nullable String[] placeholders, @Nullable String[] values) {
        for (CommandSender recipient : recipients) {
            send(recipient, placeholders, values);
        }
    }

    /**
     * Like {@link #send}; a title stays for the given ticks.
     */
    @NotNull
    public Object sendTimed(@NotNull Player player, @Nullable String[] placeholders, @Nullable String[] values, int fadeIn, int stay, int fadeOut) {
        return send(player, placeholders, values);
    }

    /**
     * A message shown above the hot bar.
     */
    private static final class ActionBarMessage extends Message {

        private final String text;

        private ActionBarMessage(String key, String text) {
            super(key);
            this.text = text;
        }

        @Override
        public Messages.@NotNull DisplayType getType() {
            return Messages.DisplayType.ACTIONBAR;
        }

        @Override
        public @NotNull String getText() {
            return text;
        }

        @Override
        public @NotNull Object send(@NotNull CommandSender sender, @Nullable String[] placeholders, @Nullable String[] values) {
            if (sender instanceof Player player) {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(format(null, placeholders, values)));
                return this;
            }

            return super.send(sender, placeholders, values);
        }
    }

    /**
     * A message shown as a boss bar. Each send shows a new bar; the caller updates and removes it.
     */
    private static final class BarMessage extends Message {

        private final String text;
        private final String color;
        private final String style;

        private BarMessage(String key, String text, String color, String style) {
            super(key);
            this.text = text;
            this.color = color;
            this.style = style;
        }

        @Override
        public Messages.@NotNull DisplayType getType() {
            return Messages.DisplayType.BOSSBAR;
        }

        @Override
        public @NotNull String getText() {
            return text;
        }

        @Override
        public @NotNull Object send(@NotNull CommandSender sender, @Nullable String[] placeholders, @Nullable String[] values) {
            if (sender instanceof Player player) {
                BossBarGroup bar = BossBarGroup.create(key, player, color, style);
                bar.setTitle(key, placeholders, viewer -> values, null);
                return bar;
            }

            return super.send(sender, placeholders, values);
        }
    }
}
