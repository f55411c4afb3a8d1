// Stand-in for the Bukkit server API (org.bukkit.configuration.MemoryConfiguration): a configuration held in memory.
package org.bukkit.configuration;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps its defaults in a separate configuration that addDefault creates on first use, and builds
 * its options object on first call; as the root it has no parent.
 */
public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    public MemoryConfiguration(@Nullable Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public void addDefault(@NotNull String path, @Nullable Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public void addDefaults(@NotNull Map<String, Object> defaults) {
        defaults.forEach(this::addDefault);
    }

    @Override
    public void addDefaults(@NotNull Configuration defaults) {
        defaults.getValues(true).forEach((path, value) -> {
            if (!(value instanceof ConfigurationSection)) {
                addDefault(path, value);
            }
        });
    }

    @Override
    public void setDefaults(@NotNull Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public @Nullable Configuration getDefaults() {
        return defaults;
    }

    @Override
    public @Nullable ConfigurationSection getParent() {
        return null;
    }

    @Override
    public @NotNull ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions(this);
        }
        return options;
    }
}
