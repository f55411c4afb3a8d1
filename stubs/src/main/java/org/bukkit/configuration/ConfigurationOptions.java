// Stand-in for the Bukkit server API (org.bukkit.configuration.ConfigurationOptions): options of a configuration.
package org.bukkit.configuration;

import org.jetbrains.annotations.NotNull;

public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults;

    protected ConfigurationOptions(@NotNull Configuration configuration) {
        this.configuration = configuration;
    }

    public @NotNull Configuration configuration() {
        return configuration;
    }

    public char pathSeparator() {
        return '.';
    }

    /** Whether the defaults count as values of the configuration itself (keys, values and saving). */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public @NotNull ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
