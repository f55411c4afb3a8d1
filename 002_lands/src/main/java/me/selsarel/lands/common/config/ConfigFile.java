package me.selsarel.lands.common.config;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import me.selsarel.lands.api.framework.configuration.Configuration;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.core.config.expiration.Expiration;
import me.selsarel.lands.core.utils.version.PluginVersion;
import me.selsarel.lands.framework.util.TimeFormatter;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A settings file of the plug-in: a YAML file in a folder of the plug-in's data folder, whose
 * defaults come from the plug-in's resource of the same name. When the file does not exist yet,
 * the resource is copied there. A value that neither the file nor the resource holds reads as
 * false, 0, "" or an empty list.
 * <p>
 * Subclasses read their options in {@link #loadOptions(boolean)}; values worked out there are kept
 * with {@link #cache(String, Object)} and read back through the usual getters.
 */
public abstract class ConfigFile implements Configuration {

    protected final Plugin plugin;
    private final File file;
    private final String resource;
    private final String prefix;
    private FileConfiguration configuration = new YamlConfiguration();
    // Values computed from the file; they take precedence over the file's values.
    private final Map<String, Object> cached = new ConcurrentHashMap<>();
    private final Map<String, NamespacedKey> keys = new HashMap<>();
    private boolean loaded;
    /** The version of the file's layout, read from its "config-version" key, e.g. "4.1". */
    @NotNull
    public PluginVersion.Info version = new PluginVersion.Info(0, 0, 0);

    /**
     * @param folder the folder of the file, e.g. the plug-in's data folder
     * @param name   the file name without ".yml", e.g. "config"
     * @param prefix put before the messages logged about this file, e.g. "[Lands]"
     */
    protected ConfigFile(@NotNull Plugin plugin, @NotNull String folder, @NotNull String name, @NotNull String prefix) {
        this.plugin = plugin;
        this.file = new File(folder, name + ".yml");
        this.prefix = prefix;
        this.resource = resourcePath(plugin, this.file, name);
    }

    /**
     * A file in the plug-in's data folder, e.g. "levels" for "levels.yml".
     */
    protected ConfigFile(@NotNull Plugin plugin, @NotNull String name) {
        this(plugin, plugin.getDataFolder().getAbsolutePath(), name, "[" + name + "]");
    }

    // The resource path mirrors the file's place below the data folder, e.g. "config.yml" or
    // "Language/en.yml".
    private static String resourcePath(Plugin plugin, File file, String name) {
        String data = plugin.getDataFolder().getAbsoluteFile().toPath().normalize().toString();
        String path = file.getAbsoluteFile().toPath().normalize().toString();

        if (path.startsWith(data) && path.length() > data.length()) {
            return path.substring(data.length() + 1).replace(File.separatorChar, '/');
        }

        return name + ".yml";
    }

    // ---- loading -----------------------------------------------------------------------------

    /**
     * Reads the file (copying the resource first when the file is missing), applies the defaults
     * and lets the subclass read its options. Later calls reload the file.
     */
    public final void load() {
        boolean first = !loaded;

        if (!file.exists()) {
            saveResource();
        }

        YamlConfiguration loadedFile = new YamlConfiguration();

        try {
            if (file.exists()) {
                loadedFile.load(file);
            }
        } catch (Exception e) {
            log(Level.SEVERE, "Failed to read " + file.getName() + ": " + e.getMessage() + " Using the default values.");
        }

        YamlConfiguration defaults = readResource();

        if (defaults != null) {
            loadedFile.setDefaults(defaults);
            loadedFile.options().copyDefaults(true);
        }

        this.configuration = loadedFile;
        this.cached.clear();
        this.version = PluginVersion.Info.parse(loadedFile.getString("config-version", "0"));

        // In basic mode the mode's own values replace those of the file.
        if (getMode() == ConfigType.BASIC) {
            ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
            addDefaults(builder);
            builder.build().forEach(loadedFile::set);
        }

        this.loaded = true;

        try {
            loadOptions(first);
            loadConfig(loadedFile);
        } catch (Throwable throwable) {
            LandsLogger.error(prefix + " Failed to load the options of " + file.getName() + ".", throwable);
        }
    }

    public void reload() {
        load();
    }

    private void saveResource() {
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) {
                return;
            }
        } catch (IOException ignored) {
            return;
        }

        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                log(Level.WARNING, "Could not create the folder of " + file.getName() + ".");
                return;
            }

            YamlConfiguration copy = readResource();
            if (copy != null) {
                copy.save(file);
            }
        } catch (IOException e) {
            log(Level.WARNING, "Could not save the default " + file.getName() + ": " + e.getMessage());
        }
    }

    @Nullable
    private YamlConfiguration readResource() {
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) {
                return null;
            }

            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log(Level.WARNING, "Could not read the default " + resource + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the values of the file, as they are now, back to disk.
     */
    public void save() {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            configuration.save(file);
        } catch (IOException e) {
            log(Level.WARNING, "Could not save " + file.getName() + ": " + e.getMessage());
        }
    }

    // ---- hooks -------------------------------------------------------------------------------

    /**
     * The values that basic mode forces over those of the file.
     */
    public void addDefaults(ImmutableMap.@NotNull Builder<String, Object> builder) {
    }

    /**
     * Reads the options of the file; {@code first} is true on the first load only.
     */
    protected void loadOptions(boolean first) {
    }

    /**
     * Reads the options of the file from its values, after {@link #loadOptions(boolean)}.
     */
    protected void loadConfig(@NotNull FileConfiguration configuration) {
    }

    /**
     * The configuration mode; files follow the main configuration's mode.
     */
    public ConfigType getMode() {
        return ConfigType.NORMAL;
    }

    // ---- reading -----------------------------------------------------------------------------

    @NotNull
    public FileConfiguration getConfiguration() {
        return configuration;
    }

    public boolean contains(@NotNull String path) {
        return cached.containsKey(path) || configuration.contains(path);
    }

    /**
     * The value at the path: a cached value first, else the file's value or its default.
     */
    @Nullable
    public Object getValue(@NotNull String path) {
        Object value = cached.get(path);
        return value != null ? value : configuration.get(path);
    }

    public boolean getBoolean(@NotNull String path) {
        Object value = getValue(path);

        if (value instanceof Boolean bool) {
            return bool;
        }

        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public int getInt(@NotNull String path) {
        return (int) getLong(path);
    }

    public long getLong(@NotNull String path) {
        Object value = getValue(path);

        if (value instanceof Number number) {
            return number.longValue();
        }

        if (value != null) {
            try {
                return (long) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException ignored) {
            }
        }

        return 0L;
    }

    public double getDouble(@NotNull String path) {
        Object value = getValue(path);

        if (value instanceof Number number) {
            return number.doubleValue();
        }

        if (value != null) {
            try {
                return Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException ignored) {
            }
        }

        return 0D;
    }

    /**
     * The text at the path, or "" when there is none.
     */
    @NotNull
    public String getString(@NotNull String path) {
        Object value = getValue(path);
        return value == null ? "" : value.toString();
    }

    /**
     * The list at the path as texts: a single value gives a list of one, nothing an empty list.
     */
    @NotNull
    public List<String> getStringList(@NotNull String path) {
        Object value = getValue(path);
        List<String> list = new ArrayList<>();

        if (value instanceof Collection<?> values) {
            for (Object each : values) {
                if (each != null) {
                    list.add(each.toString());
                }
            }
        } else if (value != null && !(value instanceof ConfigurationSection)) {
            list.add(value.toString());
        }

        return list;
    }

    /**
     * A list worked out by the subclass and cached under the key (e.g. of String[]), or an empty
     * list.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(@NotNull String key) {
        Object value = cached.get(key);
        return value instanceof List<?> list ? (List<T>) list : Collections.emptyList();
    }

    /**
     * A set worked out by the subclass and cached under the key, or an empty set.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public <T> Set<T> getSet(@NotNull String key) {
        Object value = cached.get(key);
        return value instanceof Set<?> set ? (Set<T>) set : Collections.emptySet();
    }

    @Nullable
    public ConfigurationSection getSection(@NotNull String path) {
        return configuration.getConfigurationSection(path);
    }

    /**
     * The keys right below the path, or an empty set when the path holds no section.
     */
    @NotNull
    public Set<String> getKeys(@NotNull String path) {
        ConfigurationSection section = configuration.getConfigurationSection(path);
        return section == null ? Collections.emptySet() : section.getKeys(false);
    }

    /**
     * A time in seconds. A plain number counts as seconds; a text may combine numbers with the
     * units s, m, h, d and w, e.g. "1h 30m" gives 5400.
     */
    public long getTime(@NotNull String path) {
        Object value = getValue(path);

        if (value instanceof Number number) {
            return number.longValue();
        }

        if (value == null) {
            return 0L;
        }

        try {
            return TimeFormatter.parseSeconds(value.toString());
        } catch (IllegalArgumentException e) {
            log(Level.WARNING, "Invalid time value at " + path + ": " + value);
            return 0L;
        }
    }

    public long getDuration(@NotNull String path) {
        return getTime(path);
    }

    /**
     * The material named at the path, or null when the name is not a material.
     */
    @Nullable
    public Material getMaterial(@NotNull String path) {
        Object value = getValue(path);

        if (value instanceof Material material) {
            return material;
        }

        return value == null ? null : Material.matchMaterial(value.toString().trim());
    }

    /**
     * The expiration rules at the path: a list of entries "playtime:offline-time", see
     * {@link Expiration}. An empty list turns the expiration off.
     */
    @NotNull
    public Expiration getExpiration(@NotNull String path) {
        return Expiration.parse(getStringList(path), message -> log(Level.WARNING, message + " Option: " + path));
    }

    // ---- writing -----------------------------------------------------------------------------

    /**
     * Sets a value in memory; {@link #save()} writes it to the file.
     */
    public void set(@NotNull String path, @Nullable Object value) {
        cached.remove(path);
        configuration.set(path, value);
    }

    /**
     * Keeps a value worked out from the file under a key; the getters return it from then on.
     */
    protected void cache(@NotNull String key, @NotNull Object value) {
        cached.put(key, value);
    }

    /**
     * Runs the reading of one option; a failure is logged and does not stop the other options.
     */
    protected void load(@NotNull String option, @NotNull Runnable loader) {
        try {
            loader.run();
        } catch (Throwable throwable) {
            LandsLogger.error(prefix + " Failed to load option '" + option + "' of " + file.getName() + ".", throwable);
        }
    }

    /**
     * Hands the value at the path to the loader, to check or correct it.
     */
    protected void loadValue(@NotNull String path, @NotNull Consumer<Value> loader) {
        load(path, () -> loader.accept(new Value(path)));
    }

    /**
     * Checks that the value at the path is a number; anything else is logged and replaced by 0.
     */
    protected void validateNumber(@NotNull String path) {
        Object value = configuration.get(path);

        if (value instanceof Number) {
            return;
        }

        try {
            Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            log(Level.WARNING, "Option '" + path + "' is not a number: " + value + " Setting to 0.");
            set(path, 0);
        }
    }

    // ---- keys --------------------------------------------------------------------------------

    /**
     * Registers the namespaced keys of these names under the plug-in's namespace.
     */
    protected void addKeys(@NotNull String... names) {
        for (String name : names) {
            getKey(name);
        }
    }

    @NotNull
    public NamespacedKey getKey(@NotNull String name) {
        synchronized (keys) {
            return keys.computeIfAbsent(name, key -> new NamespacedKey(plugin, key));
        }
    }

    // ---- actions -----------------------------------------------------------------------------

    /**
     * Plays what the file sets for an action at the location, for the player: under
     * "actions.&lt;action&gt;", a "sound" (with "volume" and "pitch") and a "particle" (with
     * "amount"). An action without settings does nothing.
     */
    public void runAction(@NotNull Player player, @NotNull Location location, @NotNull String action) {
        String path = "actions." + action;
        String soundName = getString(path + ".sound").trim();

        if (!soundName.isEmpty()) {
            try {
                Sound sound = Sound.valueOf(soundName.toUpperCase().replace('.', '_'));
                float volume = contains(path + ".volume") ? (float) getDouble(path + ".volume") : 1F;
                float pitch = contains(path + ".pitch") ? (float) getDouble(path + ".pitch") : 1F;
                player.playSound(location, sound, volume, pitch);
            } catch (IllegalArgumentException e) {
                log(Level.WARNING, "Invalid sound at " + path + ".sound: " + soundName);
            }
        }

        String particleName = getString(path + ".particle").trim();

        if (!particleName.isEmpty()) {
            try {
                Particle particle = Particle.valueOf(particleName.toUpperCase());
                int amount = contains(path + ".amount") ? getInt(path + ".amount") : 10;
                player.spawnParticle(particle, location.getX(), location.getY(), location.getZ(), amount, null);
            } catch (IllegalArgumentException e) {
                log(Level.WARNING, "Invalid particle at " + path + ".particle: " + particleName);
            }
        }
    }

    /**
     * Runs the action for each of the players.
     */
    public void runAction(@NotNull Collection<? extends Player> players, @NotNull Location location, @NotNull String action) {
        for (Player player : players) {
            runAction(player, location, action);
        }
    }

    /**
     * A colour written as "#RRGGBB" or as a number; white (with a warning) when it is neither.
     */
    @NotNull
    public Color getColor(@NotNull String path) {
        String value = getString(path).trim();

        try {
            return value.startsWith("#") ? Color.fromRGB(Integer.parseInt(value.substring(1, 7), 16)) : Color.fromRGB(Integer.parseInt(value));
        } catch (RuntimeException e) {
            log(Level.WARNING, "Invalid colour at " + path + ": " + value + ". Using white.");
            return Color.WHITE;
        }
    }

    // ---- logging -----------------------------------------------------------------------------

    public void log(@NotNull Level level, @NotNull String message) {
        LandsLogger.getLogger().log(level, prefix + " " + message);
    }

    /**
     * A value of the file handed to a check, see {@link #loadValue(String, Consumer)}.
     */
    public final class Value {

        public final String path;

        private Value(@NotNull String path) {
            this.path = path;
        }

        public int getInt() {
            return ConfigFile.this.getInt(path);
        }

        public long getLong() {
            return ConfigFile.this.getLong(path);
        }

        public double getDouble() {
            return ConfigFile.this.getDouble(path);
        }

        public boolean getBoolean() {
            return ConfigFile.this.getBoolean(path);
        }

        @NotNull
        public String getString() {
            return ConfigFile.this.getString(path);
        }
    }
}
