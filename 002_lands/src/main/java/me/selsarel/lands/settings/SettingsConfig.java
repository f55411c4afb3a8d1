/*
 * GUI locale for the settings menu: on load it applies the shared option visibility rules from
 * LanguageConfig, then hides the relations option in the land_settings section when relations are
 * off in LandsConfig.
 */
package me.selsarel.lands.settings;

import me.selsarel.lands.core.gui.menu.items.group.GUIItems;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;

import org.bukkit.plugin.Plugin;

public class SettingsConfig extends GuiLocale {

    public SettingsConfig(Plugin plugin, String file, String key, String[] header) {
        super(plugin, file, key, header);
    }

    @Override
    public void onLoad() {
        LanguageConfig.applyOptionVisibility(this);
        LandsConfig config = LandsConfig.getInstance();

        {
            GUIItems settings = this.getSection("land_settings");

            if (!config.areRelationsEnabled()) {
                settings.getOption("relations").setEnabled(false);
            }
        }
    }
}
