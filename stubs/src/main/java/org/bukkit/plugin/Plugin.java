// Stand-in for the Bukkit server API (org.bukkit.plugin.Plugin): a plug-in loaded by the server.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike Bukkit's Plugin, this stub does not extend TabExecutor.
 */
public interface Plugin {
    @NotNull String getName();

    @NotNull PluginDescriptionFile getDescription();

    @NotNull Server getServer();

    boolean isEnabled();

    @NotNull File getDataFolder();

    @NotNull Logger getLogger();

    @NotNull FileConfiguration getConfig();

    void saveConfig();

    void saveDefaultConfig();

    void reloadConfig();

    void saveResource(@NotNull String resourcePath, boolean replace);

    @Nullable InputStream getResource(@NotNull String filename);

    void onLoad();

    void onEnable();

    void onDisable();
}
