/*
 * Reads the web map settings file named web from the plugin data folder, with the [Web] tag passed
 * to the base class, and exposes its options as getters.
 */
package me.selsarel.lands.settings;

import com.google.common.collect.ImmutableMap;

import me.selsarel.lands.common.config.ConfigFile;
import me.selsarel.lands.core.config.ConfigType;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public class WebMap extends ConfigFile {

    public WebMap(Plugin plugin) {
        super(plugin, plugin.getDataFolder().getAbsolutePath(), "web", "[Web]");
        // The file is loaded in the constructor, so the getters work as soon as the object exists.
        load();
    }

    public final boolean isShowAdminLand() {
        return this.getBoolean("map.general.land.show-admin");
    }

    @Override
    public void addDefaults(final ImmutableMap.@NotNull Builder<String, Object> map) {

    }

    @Override
    protected void loadOptions(boolean b) {

    }

    @Override
    public ConfigType getMode() {
        // The file's mode follows the main LandsConfig mode instead of being set here.
        return LandsConfig.getInstance().getMode();
    }
}
