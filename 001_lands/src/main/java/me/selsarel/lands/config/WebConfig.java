/*
 * Loads the web file from the plugin data folder under the tag [Web] and exposes the show-admin
 * map option; it adds no basic-mode defaults, does nothing on load, and takes its mode from
 * LandsConfig.
 */
package me.selsarel.lands.config;

import com.google.common.collect.ImmutableMap;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

import me.selsarel.lands.framework.config.ConfigFile;
import me.selsarel.lands.framework.config.LandMode;

public class WebConfig extends ConfigFile {

    public WebConfig(Plugin plugin) {
        super(plugin, plugin.getDataFolder().getAbsolutePath(), "web", "[Web]");
        initialize();
    }

    public final boolean isShowAdminOnMap() {
        return getBoolean("map.general.land.show-admin");
    }

    @Override
    public void addBasicModeDefaults(ImmutableMap.@NotNull Builder<String, Object> builder) {

    }

    @Override
    protected void onLoad(boolean first) {

    }

    @Override
    public LandMode getMode() {
        // LandsConfig.create must have run first, or getInstance returns null here.
        return LandsConfig.getInstance().getMode();
    }

}
