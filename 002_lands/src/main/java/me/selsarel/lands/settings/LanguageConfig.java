/*
 * GUI locale for the main menus: the constructor takes the maximum lore length from LandsConfig,
 * and onLoad turns off menu options whose feature is disabled in LandsConfig, NationConfig, the
 * war Config, the level manager or the category config. applyOptionVisibility holds the rules
 * shared with SettingsConfig, and onLoad applies them before its own rules. All checks read config
 * singletons, so those configs must already be initialized when a locale loads.
 */
package me.selsarel.lands.settings;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.items.ItemType;
import me.selsarel.lands.core.gui.menu.items.group.GUIItems;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.listeners.PlayerProtectionListener;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.settings.nation.NationConfig;

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public class LanguageConfig extends GuiLocale {

    public LanguageConfig(Plugin plugin, String folder, String path, String[] groups) {
        // LandsConfig must be initialized first. The "all" option group is always loaded, the
        // given groups (e.g. "basic" in BASIC mode) over it.
        super(plugin, folder, path, LandsConfig.getInstance().getInt("gui.max-lore-length"), (String[]) ArrayUtils.addAll(new String[]{"all"}, groups));
    }

    /**
     * Works on any GuiLocale, turning off land, invite, rent, nation and main block options whose
     * feature is disabled.
     */
    public static void applyOptionVisibility(GuiLocale options) {
        {
            LandsConfig config = LandsConfig.getInstance();
            NationConfig nationConfig = NationConfig.getInstance();

            @NotNull GUIItems land = options.getSection("land");
            @NotNull GUIItems main = options.getSection("main");

            // Both land level options go when land levels are off.
            if (!LevelManager.landEnabled) {
                land.disable("level", "level_camp");
            }

            if (!config.isSubAreasEnabled()) {
                land.disable(new String[]{"areas"});
            }

            if (!config.getBoolean("land.invite.enabled")) {
                main.getOption("invites").setEnabled(false);
            }

            if (!config.isRentEnabled()) {
                main.getOption("rentable").setEnabled(false);
            }

            if (!nationConfig.isEnabled()) {
                main.disable("nations", "all-nations");
            }

            if (!config.isMainBlockEnabled()) {
                land.disable(new String[]{"mainblock_set"});
            }
        }
    }

    @Override
    public void onLoad() {
        // The shared rules run first; the rest of this method only adds more disabled options.
        applyOptionVisibility(this);

        LandsConfig config = LandsConfig.getInstance();
        NationConfig nationConfig = NationConfig.getInstance();

        {

            @NotNull GUIItems land = this.getSection("land");
            @NotNull GUIItems area = this.getSection("area");
            @NotNull GUIItems nation = this.getSection("nation");
            @NotNull GUIItems objectInfo = this.getSection("object_info");
            GUIItems war = this.getSection("war");
            GUIItems landVarious = this.getSection("land_various");
            GUIItems requests = this.getSection("membership-requests");
            GUIItems all = this.getSection("all");

            if (!LevelManager.nationEnabled) {
                nation.getOption("level").setEnabled(false);
                nation.getOption("effects").setEnabled(false);
            }

            Config warConfig = Config.getInstance();

            // The recipe option is checked only when war is on; when war is off the whole war
            // entries are hidden instead.
            if (!warConfig.isEnabled()) {
                objectInfo.getOption("war").setEnabled(false);
                nation.disable("war", "no-war");
            } else if (!warConfig.isRecipeEnabled()) {
                war.getOption("recipe").setEnabled(false);
            }

            if (!config.areRelationsEnabled()) {
                land.getOption("relations").setEnabled(false);
                nation.getOption("relations").setEnabled(false);
                objectInfo.getOption("relations").setEnabled(false);
            }

            if (!nationConfig.isTaxesEnabled()) {
                nation.getOption("taxes").setEnabled(false);
            }

            // With no land categories configured, every category trigger is hidden in the three
            // sections.
            if (Lands.getPlugin().getCategoryConfig().getCategories().isEmpty()) {
                String[] triggers = {"category", "category_members"};

                landVarious.disable(triggers);
                requests.disable(triggers);
                all.disable(new String[]{"toggle-category"});
            }

            for (ItemType type : PlayerProtectionListener.FIRST_JOIN_ITEMS) {
                String name = type.toString();
                String path = "general.first-join-items." + name + ".";

                // Each first-join item whose usage option is false has its menu item turned off.
                if (!config.getBoolean(path + "usage")) {
                    this.getItem(name).setEnabled(false);
                }
            }

            if (!config.isRentEnabled()) {
                area.disable("rental_setup", "rental_setup_land");
            }
        }
    }
}
