/*
 * After the settings file loads, applies the current land mode to it and, when relations are
 * disabled in LandsConfig, turns off the relations entry of the land_settings section.
 */
package me.selsarel.lands.config;

import org.bukkit.plugin.Plugin;

import me.selsarel.lands.framework.config.LandMode;
import me.selsarel.lands.framework.settings.base.file.SettingsFile;
import me.selsarel.lands.framework.settings.base.section.SettingsSection;

public class BaseConfig extends SettingsFile {

    public BaseConfig(Plugin plugin, String string, String string2, String[] strings) {
        super(plugin, string, string2, strings);
    }

    @Override
    public void postLoad() {
        LandMode.apply(this);

        // LandsConfig.create must have run before this, since getInstance returns null until then.
        final LandsConfig cfg = LandsConfig.getInstance();
        final SettingsSection settings = getSection("land_settings");
        // the relations setting is only offered while relations are enabled
        if (!cfg.isRelationsEnabled()) {
            settings.getEntry("relations").setEnabled(false);
        }
    }
}
