package me.selsarel.lands.core.gui.menu.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import me.selsarel.lands.api.framework.configuration.gui.GUIConfiguration;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.core.gui.menu.item.base.GUIItem;
import me.selsarel.lands.core.gui.menu.items.group.GUIItems;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.player.AreaFilter;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The menu texts and layouts of one language: "&lt;folder&gt;/&lt;locale&gt;.yml" in the plug-in's
 * data folder, with the defaults from the plug-in's resource of the same name (or, for a locale
 * without a resource, from the default locale's).
 * <p>
 * The file is split into option groups, e.g. "all" and "basic": each group the locale is loaded
 * with lays its values over those of the groups before it. A group holds "texts" (single texts such
 * as "value.none"), "menus" (the layout of each inventory menu by its key: title, size, entry
 * slots and items), "forms" (the same for Bedrock forms) and "items" (items shown outside menus).
 * A file without groups is read as one group.
 */
public class GuiLocale implements GUIConfiguration {

    /** The folder of the language files, below the plug-in's data folder. */
    public static final String FOLDER = "Language";
    private static final int DEFAULT_LORE_LENGTH = 40;

    private static final Map<String, GuiLocale> locales = new ConcurrentHashMap<>();
    private static volatile GuiLocale defaultLocale;
    private static volatile String defaultLocaleName;

    protected final Plugin plugin;
    public final String locale;
    private final String folder;
    private final int maxLoreLength;
    private final String[] groups;
    private ConfigurationSection values = new MemoryConfiguration();

    /**
     * @param folder        the folder of the file below the data folder, e.g. "Language"
     * @param locale        the file name without ".yml", e.g. "en"
     * @param maxLoreLength the longest lore line in characters before it is wrapped
     * @param groups        the option groups to read, in order
     */
    public GuiLocale(@NotNull Plugin plugin, @NotNull String folder, @NotNull String locale, int maxLoreLength, @NotNull String[] groups) {
        this.plugin = plugin;
        this.folder = folder;
        this.locale = ConfigUtil.normalize(locale);
        this.maxLoreLength = maxLoreLength > 0 ? maxLoreLength : DEFAULT_LORE_LENGTH;
        this.groups = groups;
        read();
    }

    public GuiLocale(@NotNull Plugin plugin, @NotNull String folder, @NotNull String locale, @NotNull String[] groups) {
        this(plugin, folder, locale, DEFAULT_LORE_LENGTH, groups);
    }

    // ---- the registry ------------------------------------------------------------------------

    /**
     * Loads the default locale and every locale that has a message file or a file in the
     * language folder, each made by the factory.
     */
    public static void load(@NotNull Plugin plugin, @Nullable String fallback, @NotNull Function<String, ? extends GuiLocale> factory) {
        String defaultName = fallback == null || fallback.isBlank() ? "en" : ConfigUtil.normalize(fallback.trim());
        defaultLocaleName = defaultName;
        Set<String> names = new TreeSet<>();
        names.add(defaultName);

        for (Messages messages : Messages.getAll()) {
            names.add(messages.locale);
        }

        File[] files = new File(plugin.getDataFolder(), FOLDER).listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                names.add(ConfigUtil.normalize(file.getName().substring(0, file.getName().length() - 4)));
            }
        }

        Map<String, GuiLocale> loaded = new LinkedHashMap<>();

        for (String name : names) {
            try {
                GuiLocale gui = factory.apply(name);
                gui.onLoad();
                loaded.put(name, gui);
            } catch (Throwable throwable) {
                LandsLogger.error("[GUI] Failed to load the menu texts of " + name + ".", throwable);
            }
        }

        locales.clear();
        locales.putAll(loaded);
        defaultLocale = loaded.get(defaultName);
    }

    /**
     * Loads every loaded locale again, made by the factory.
     */
    public static void reload(@NotNull Function<String, ? extends GuiLocale> factory) {
        GuiLocale previousDefault = defaultLocale;
        Map<String, GuiLocale> loaded = new LinkedHashMap<>();

        for (String name : locales.keySet()) {
            try {
                GuiLocale gui = factory.apply(name);
                gui.onLoad();
                loaded.put(name, gui);
            } catch (Throwable throwable) {
                LandsLogger.error("[GUI] Failed to load the menu texts of " + name + ".", throwable);
                loaded.put(name, locales.get(name));
            }
        }

        locales.putAll(loaded);
        defaultLocale = previousDefault == null ? null : loaded.get(previousDefault.locale);
    }

    @NotNull
    public static Collection<GuiLocale> getAll() {
        return Collections.unmodifiableCollection(locales.values());
    }

    @NotNull
    public static GuiLocale getDefault() {
        GuiLocale gui = defaultLocale;

        if (gui == null) {
            throw new IllegalStateException("The menu texts are not loaded yet");
        }

        return gui;
    }

    @NotNull
    public static GuiLocale getInstance() {
        return getDefault();
    }

    /**
     * The menu texts for a viewer (a player, a plug-in player or null): their client's language
     * when it is loaded, else the default language.
     */
    @NotNull
    public static GuiLocale getLocale(@Nullable Object viewer) {
        Player player = null;

        if (viewer instanceof Player online) {
            player = online;
        } else if (viewer instanceof AreaFilter filter) {
            player = filter.getPlayer();
        } else if (viewer instanceof me.selsarel.lands.api.player.LandPlayer landPlayer) {
            player = landPlayer.getPlayer();
        }

        if (player != null) {
            String key = ConfigUtil.normalize(player.getLocale()).replace('-', '_');
            GuiLocale found = locales.get(key);

            if (found == null && key.contains("_")) {
                found = locales.get(key.substring(0, key.indexOf('_')));
            }

            if (found != null) {
                return found;
            }
        }

        return getDefault();
    }

    // ---- reading the file --------------------------------------------------------------------

    private void read() {
        String path = folder + "/" + locale + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        YamlConfiguration defaults = readResource(path);

        String fallbackName = defaultLocale != null ? defaultLocale.locale : defaultLocaleName;
        if (defaults == null && fallbackName != null && !fallbackName.equals(locale)) {
            defaults = readResource(folder + "/" + fallbackName + ".yml");
        }

        YamlConfiguration config = new YamlConfiguration();

        try {
            if (!file.exists() && defaults != null) {
                file.getParentFile().mkdirs();
                defaults.save(file);
            }

            if (file.exists()) {
                config.load(file);
            }
        } catch (Exception e) {
            LandsLogger.error("[GUI] Failed to read " + path + ". Using the default menu texts.", e);
        }

        if (defaults != null) {
            config.setDefaults(defaults);
            config.options().copyDefaults(true);
        }

        MemoryConfiguration merged = new MemoryConfiguration();
        boolean grouped = false;

        for (String group : groups) {
            ConfigurationSection section = config.getConfigurationSection(group);

            if (section != null) {
                grouped = true;
                overlay(section, merged);
            }
        }

        if (!grouped) {
            overlay(config, merged);
        }

        this.values = merged;
    }

    @Nullable
    private YamlConfiguration readResource(String path) {
        try (InputStream in = plugin.getResource(path)) {
            return in == null ? null : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    private static void overlay(ConfigurationSection from, ConfigurationSection to) {
        for (String key : from.getKeys(true)) {
            if (!from.isConfigurationSection(key)) {
                to.set(key, from.get(key));
            }
        }
    }

    /**
     * Called after the file is read; subclasses turn off what does not apply to this server.
     */
    public void onLoad() {
    }

    // ---- what menus read ---------------------------------------------------------------------

    /**
     * A single text with its colours, e.g. "value.none"; the key itself when it is missing.
     */
    @NotNull
    public String getString(@NotNull String key) {
        ConfigurationSection texts = values.getConfigurationSection("texts");
        String text = texts == null ? null : texts.getString(key);

        if (text == null) {
            LandsLogger.warning("[GUI] Missing text in " + folder + "/" + locale + ".yml: texts." + key);
            return key;
        }

        return ConfigUtil.colorize(text);
    }

    /**
     * The layout of an inventory menu, or null when the file has none for the key.
     */
    @Nullable
    public ConfigurationSection getMenuSection(@NotNull String name) {
        return values.getConfigurationSection("menus." + name);
    }

    /**
     * The layout of a Bedrock form, or null when the file has none for the key.
     */
    @Nullable
    public ConfigurationSection getFormSection(@NotNull String name) {
        return values.getConfigurationSection("forms." + name);
    }

    /**
     * The items of a menu, to change them, e.g. to turn off a button.
     */
    @NotNull
    public GUIItems getSection(@NotNull String name) {
        return new GUIItems(name, section("menus." + name + ".items"));
    }

    /**
     * An item shown outside menus, e.g. a first-join item.
     */
    @NotNull
    public GUIItem getItem(@NotNull String name) {
        return new GUIItem(name, section("items." + name));
    }

    private ConfigurationSection section(String path) {
        ConfigurationSection section = values.getConfigurationSection(path);
        return section != null ? section : values.createSection(path);
    }

    @Override
    public String toString() {
        return "GuiLocale{" + folder + "/" + locale + "}";
    }
}
