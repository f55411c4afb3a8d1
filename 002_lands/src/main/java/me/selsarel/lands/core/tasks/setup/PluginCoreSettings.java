package me.selsarel.lands.core.tasks.setup;

import me.selsarel.lands.common.config.ConfigFile;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of the plug-in core, read from the main configuration when the core is registered
 * and again when it reloads: "logging.debug" turns the debug messages on.
 */
public class PluginCoreSettings {

    private volatile boolean debug;

    public void load(@NotNull ConfigFile configuration) {
        this.debug = configuration.getBoolean("logging.debug");
    }

    /**
     * Whether debug messages are logged.
     */
    public boolean isDebug() {
        return debug;
    }
}
