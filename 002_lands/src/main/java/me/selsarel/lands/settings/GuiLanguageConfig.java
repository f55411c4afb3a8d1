package me.selsarel.lands.settings;

import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;

import org.bukkit.plugin.Plugin;

/**
 * The menu texts of one language as read while the plug-in loads, before the settings that turn
 * menu options off are known; {@link LanguageConfig} replaces it once the plug-in is enabled.
 */
public class GuiLanguageConfig extends GuiLocale {

    public GuiLanguageConfig(Plugin plugin, String locale) {
        // LandsConfig must be initialized first. In BASIC mode both the "all" and "basic" option
        // groups are loaded, otherwise only "all".
        super(plugin, FOLDER, locale, LandsConfig.getInstance().getInt("gui.max-lore-length"), LandsConfig.getInstance().getMode() == ConfigType.BASIC ? new String[]{"all", "basic"} : new String[]{"all"});
    }
}
