// Stand-in for the Bukkit server API (org.bukkit.configuration.ConfigurationSection): a tree of values under dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConfigurationSection {
    /** The keys of this section; deep gives the paths of every nested value too. */
    @NotNull Set<String> getKeys(boolean deep);

    @NotNull Map<String, Object> getValues(boolean deep);

    /** Set here or in the defaults. */
    boolean contains(@NotNull String path);

    boolean contains(@NotNull String path, boolean ignoreDefault);

    boolean isSet(@NotNull String path);

    @NotNull String getCurrentPath();

    /** The last key of this section's path ("" for the root). */
    @NotNull String getName();

    @Nullable Configuration getRoot();

    @Nullable ConfigurationSection getParent();

    @Nullable ConfigurationSection getDefaultSection();

    @Nullable Object get(@NotNull String path);

    @Nullable Object get(@NotNull String path, @Nullable Object def);

    /** Null removes the value; a Map becomes a section. */
    void set(@NotNull String path, @Nullable Object value);

    @NotNull ConfigurationSection createSection(@NotNull String path);

    @NotNull ConfigurationSection createSection(@NotNull String path, @NotNull Map<?, ?> map);

    void addDefault(@NotNull String path, @Nullable Object value);

    @Nullable String getString(@NotNull String path);

    @Nullable String getString(@NotNull String path, @Nullable String def);

    boolean isString(@NotNull String path);

    int getInt(@NotNull String path);

    int getInt(@NotNull String path, int def);

    boolean isInt(@NotNull String path);

    boolean getBoolean(@NotNull String path);

    boolean getBoolean(@NotNull String path, boolean def);

    boolean isBoolean(@NotNull String path);

    double getDouble(@NotNull String path);

    double getDouble(@NotNull String path, double def);

    boolean isDouble(@NotNull String path);

    long getLong(@NotNull String path);

    long getLong(@NotNull String path, long def);

    boolean isLong(@NotNull String path);

    @Nullable List<?> getList(@NotNull String path);

    @Nullable List<?> getList(@NotNull String path, @Nullable List<?> def);

    boolean isList(@NotNull String path);

    /** Never null: an empty list when the path holds no list. */
    @NotNull List<String> getStringList(@NotNull String path);

    @NotNull List<Integer> getIntegerList(@NotNull String path);

    @NotNull List<Double> getDoubleList(@NotNull String path);

    @NotNull List<Long> getLongList(@NotNull String path);

    @NotNull List<Map<?, ?>> getMapList(@NotNull String path);

    @Nullable ConfigurationSection getConfigurationSection(@NotNull String path);

    boolean isConfigurationSection(@NotNull String path);
}
