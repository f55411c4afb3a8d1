package me.selsarel.lands.core.messages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.message.Message;
import me.selsarel.lands.common.message.title.TitleMessage;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.player.AreaFilter;

import net.md_5.bungee.api.ChatColor;
import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The messages of one language, read from "Messages/&lt;locale&gt;.yml" in the plug-in's data
 * folder, with the defaults from the plug-in's resource of the same name (or, for a locale without
 * a resource, from the default locale). A key holds a text (or a list of lines), which is sent in
 * chat, or a section with a "type" (chat, title, actionbar or bossbar) and its texts.
 * {placeholders} in a text are replaced when it is sent; "&amp;" colour codes are translated on
 * load, and "{prefix}" stands for the value of the "prefix" key.
 * <p>
 * Each player gets the messages of their client's language when a file for it is loaded, else
 * those of the default language ("general.language" in config.yml).
 */
public class Messages implements me.selsarel.lands.api.framework.configuration.messages.Messages {

    public static final String FOLDER = "Messages";

    private static final Map<String, Messages> locales = new ConcurrentHashMap<>();
    private static volatile Messages defaultMessages;

    /** The locale, e.g. "en" or "de". */
    public final String locale;
    /** The text of the "prefix" key, put before chat messages that start with "{prefix}". */
    public final String prefix;
    private final Map<String, Message> messages = new ConcurrentHashMap<>();

    /**
     * How a message is shown.
     */
    public enum DisplayType {
        CHAT,
        TITLE,
        ACTIONBAR,
        BOSSBAR
    }

    protected Messages(@NotNull String locale, @NotNull YamlConfiguration config) {
        this.locale = locale;
        this.prefix = ConfigUtil.colorize(config.getString("prefix", ""));

        for (String key : config.getKeys(true)) {
            Object value = config.get(key);

            if (value instanceof ConfigurationSection section) {
                // Only sections that describe a message are messages; others only group keys.
                if (section.isString("type")) {
                    Message message = Message.fromSection(key, section, prefix);
                    if (message != null) {
                        messages.put(key, message);
                    }
                }
            } else if (!isInsideMessageSection(config, key)) {
                messages.put(key, Message.chat(key, toText(value), prefix));
            }
        }
    }

    // The texts of a title or bossbar section are parts of that message, not messages; keys in
    // groups below it are messages of their own ("war.name.land" beside the message "war").
    private static boolean isInsideMessageSection(YamlConfiguration config, String key) {
        int dot = key.lastIndexOf('.');

        if (dot <= 0) {
            return false;
        }

        ConfigurationSection parent = config.getConfigurationSection(key.substring(0, dot));
        return parent != null && parent.isString("type");
    }

    private static String toText(Object value) {
        if (value instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            list.forEach(line -> lines.add(String.valueOf(line)));
            return String.join("\n", lines);
        }

        return value == null ? "" : String.valueOf(value);
    }

    // ---- loading -----------------------------------------------------------------------------

    /**
     * Loads the default locale and every other locale with a file in the "Messages" folder.
     *
     * @param fallback the default locale, e.g. "en"
     * @param optional key prefixes of modules that may be missing from a file without a warning;
     *                 their texts then come from the defaults
     */
    public static void load(@NotNull Plugin plugin, @Nullable String fallback, @NotNull String[] optional) {
        String defaultLocale = fallback == null || fallback.isBlank() ? "en" : ConfigUtil.normalize(fallback.trim());
        File folder = new File(plugin.getDataFolder(), FOLDER);

        Map<String, Messages> loaded = new LinkedHashMap<>();
        YamlConfiguration defaults = readResource(plugin, defaultLocale);
        Messages main = loadLocale(plugin, folder, defaultLocale, defaults, optional);
        loaded.put(defaultLocale, main);

        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                String locale = ConfigUtil.normalize(file.getName().substring(0, file.getName().length() - 4));

                if (!loaded.containsKey(locale)) {
                    YamlConfiguration own = readResource(plugin, locale);
                    loaded.put(locale, loadLocale(plugin, folder, locale, own != null ? own : defaults, optional));
                }
            }
        }

        locales.clear();
        locales.putAll(loaded);
        defaultMessages = main;
        LandsLogger.info("[Messages] Loaded languages: " + String.join(", ", loaded.keySet()) + " (default: " + defaultLocale + ")");
    }

    private static Messages loadLocale(Plugin plugin, File folder, String locale, @Nullable YamlConfiguration defaults, String[] optional) {
        File file = new File(folder, locale + ".yml");
        YamlConfiguration config = new YamlConfiguration();

        try {
            if (!file.exists() && defaults != null) {
                folder.mkdirs();
                defaults.save(file);
            }

            if (file.exists()) {
                config.load(file);
            }
        } catch (Exception e) {
            LandsLogger.error("[Messages] Failed to read " + FOLDER + "/" + file.getName() + ". Using the default texts.", e);
        }

        if (defaults != null) {
            List<String> missing = new ArrayList<>();

            for (String key : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(key) && !config.contains(key, true) && !isOptional(key, optional)) {
                    missing.add(key);
                }
            }

            if (!missing.isEmpty()) {
                LandsLogger.warning("[Messages] " + FOLDER + "/" + file.getName() + " misses " + missing.size() + " message(s), the defaults are used: " + StringUtils.abbreviate(String.join(", ", missing), 300));
            }

            config.setDefaults(defaults);
            config.options().copyDefaults(true);
        }

        return new Messages(locale, config);
    }

    private static boolean isOptional(String key, String[] optional) {
        for (String prefix : optional) {
            if (key.equals(prefix) || key.startsWith(prefix + ".")) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    private static YamlConfiguration readResource(Plugin plugin, String locale) {
        try (InputStream in = plugin.getResource(FOLDER + "/" + locale + ".yml")) {
            return in == null ? null : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    // ---- lookup ------------------------------------------------------------------------------

    @NotNull
    public static Collection<Messages> getAll() {
        return Collections.unmodifiableCollection(locales.values());
    }

    /**
     * The messages of the default language.
     */
    @NotNull
    public static Messages getDefault() {
        Messages messages = defaultMessages;

        if (messages == null) {
            throw new IllegalStateException("The messages are not loaded yet");
        }

        return messages;
    }

    @NotNull
    public static Messages getInstance() {
        return getDefault();
    }

    /**
     * The messages of a locale, or of the default language when that locale is not loaded. A
     * client locale such as "de_de" matches "de_de" first, then "de".
     */
    @NotNull
    public static Messages getLocale(@Nullable String locale) {
        if (locale != null) {
            String key = ConfigUtil.normalize(locale).replace('-', '_');
            Messages found = locales.get(key);

            if (found == null && key.contains("_")) {
                found = locales.get(key.substring(0, key.indexOf('_')));
            }

            if (found != null) {
                return found;
            }
        }

        return getDefault();
    }

    /**
     * The messages for a viewer: a player (a command sender, a plug-in player or a UUID) gets
     * their client's language, anyone else the default language.
     */
    @NotNull
    public static Messages getMessages(@Nullable Object viewer) {
        Player player = null;

        if (viewer instanceof Player online) {
            player = online;
        } else if (viewer instanceof AreaFilter filter) {
            player = filter.getPlayer();
        } else if (viewer instanceof me.selsarel.lands.api.player.LandPlayer landPlayer) {
            player = landPlayer.getPlayer();
        } else if (viewer instanceof UUID uuid) {
            player = Bukkit.getPlayer(uuid);
        }

        return player == null ? getDefault() : getLocale(player.getLocale());
    }

    /**
     * The first colour in the text, "§x§r§r§g§g§b§b" hex colours included; null when it has none.
     */
    @Nullable
    public static ChatColor colorOf(@Nullable String text) {
        if (text == null) {
            return null;
        }

        for (int i = 0; i < text.length() - 1; i++) {
            if (text.charAt(i) != ChatColor.COLOR_CHAR) {
                continue;
            }

            char code = Character.toLowerCase(text.charAt(i + 1));

            if (code == 'x' && i + 14 <= text.length()) {
                StringBuilder hex = new StringBuilder("#");

                for (int j = i + 3; j < i + 14; j += 2) {
                    hex.append(text.charAt(j));
                }

                try {
                    return ChatColor.of(hex.toString());
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
            }

            ChatColor color = ChatColor.getByChar(code);

            if (color != null && color.getColor() != null) {
                return color;
            }
        }

        return null;
    }

    // ---- texts -------------------------------------------------------------------------------

    /**
     * The language tag of this locale, e.g. "en" or "pt-br".
     */
    @NotNull
    public String getLanguageTag() {
        return locale.replace('_', '-');
    }

    @Nullable
    public Message getMessage(@NotNull String key) {
        return messages.get(key);
    }

    @Nullable
    public TitleMessage getTitle(@NotNull String key) {
        Message message = messages.get(key);
        return message instanceof TitleMessage title ? title : null;
    }

    /**
     * The text of a message with its colours, or "" when the key is unknown (which is logged). A
     * title gives its title line.
     */
    @NotNull
    public String getString(@NotNull String key) {
        Message message = messages.get(key);

        if (message == null) {
            LandsLogger.warning("[Messages] Unknown message key in " + locale + ": " + key);
            return "";
        }

        return message.getText();
    }

    /**
     * The lines of a message.
     */
    @NotNull
    public List<String> getStringList(@NotNull String key) {
        String text = getString(key);
        return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(text.split("\n")));
    }

    /**
     * Replaces the text of a message, e.g. to shorten a title that is too long.
     */
    public void setString(@NotNull String key, @NotNull String value) {
        messages.put(key, Message.chat(key, value, prefix));
    }

    /**
     * The text of a message with its placeholders replaced.
     */
    @NotNull
    public String format(@NotNull String key, @Nullable String[] placeholders, @Nullable String[] values) {
        return ConfigUtil.replace(getString(key), placeholders, values);
    }

    /**
     * Sends the message of a key to a sender; a player gets it the way it is configured.
     *
     * @return the message sent, or null when the key is unknown
     */
    @Nullable
    public Message sendMessage(@NotNull CommandSender sender, @NotNull String key, @Nullable String[] placeholders, @Nullable String[] values) {
        Message message = messages.get(key);

        if (message == null) {
            LandsLogger.warning("[Messages] Unknown message key in " + locale + ": " + key);
            return null;
        }

        message.send(sender, placeholders, values);
        return message;
    }

    /**
     * Sends a text that is not a message key, with its "&amp;" colour codes translated.
     */
    public void send(@NotNull CommandSender sender, @NotNull String text) {
        sender.sendMessage(ConfigUtil.colorize(text));
    }

    public void sendMessage(@NotNull CommandSender sender, @NotNull String text) {
        send(sender, text);
    }

    /**
     * Shows a title and a text: to a player as a title and subtitle, to others in chat.
     */
    public void sendTitled(@NotNull CommandSender sender, @NotNull String title, @NotNull String text) {
        if (sender instanceof Player player) {
            player.sendTitle(ConfigUtil.colorize(title), ConfigUtil.colorize(text), 10, 70, 20);
        } else {
            send(sender, title + " " + text);
        }
    }

    public void sendWithPrefix(@NotNull CommandSender sender, @NotNull String text) {
        send(sender, prefix + text);
    }

    @NotNull
    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return "Messages{" + locale.toLowerCase(Locale.ROOT) + ", " + messages.size() + " messages}";
    }
}
