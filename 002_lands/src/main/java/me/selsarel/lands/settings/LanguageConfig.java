package me.selsarel.lands.settings;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.items.ItemType;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.core.menu.config.MenuConfig;
import me.selsarel.lands.core.menu.config.language.LanguageFile;
import me.selsarel.lands.core.menu.config.section.FlagState;
import me.selsarel.lands.core.menu.config.section.language.LanguageSection;
import me.selsarel.lands.listeners.ProtectionListener2;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.settings.nation.NationConfig;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public class LanguageConfig extends LanguageFile {

    public LanguageConfig(Plugin plugin, String path) {
        // LandsConfig must be initialized first. In BASIC mode both the "all" and "basic" option
        // groups are loaded, otherwise only "all".
        super(plugin, "Language", path, LandsConfig.getInstance().getInt("gui.max-lore-length"), LandsConfig.getInstance().getMode() == ConfigType.BASIC ? new String[]{"all", "basic"} : new String[]{"all"});
    }

    /**
     * Shared by the language and settings menus. Hides menu options whose feature is turned off in
     * LandsConfig, NationConfig or LevelManager.
     */
    public static void applyOptionVisibility(MenuConfig<?, ?, ?, ?> options) {
        {
            LandsConfig config = LandsConfig.getInstance();
            NationConfig nationConfig = NationConfig.getInstance();

            @NotNull FlagState land = options.getSection("land");
            @NotNull FlagState main = options.getSection("main");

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
        applyOptionVisibility(this);

        LandsConfig config = LandsConfig.getInstance();
        NationConfig nationConfig = NationConfig.getInstance();

        {

            @NotNull LanguageSection land = (LanguageSection) this.getSection("land");
            @NotNull LanguageSection area = (LanguageSection) this.getSection("area");
            @NotNull LanguageSection nation = (LanguageSection) this.getSection("nation");
            @NotNull LanguageSection objectInfo = (LanguageSection) this.getSection("object_info");
            LanguageSection war = (LanguageSection) this.getSection("war");
            LanguageSection landVarious = (LanguageSection) this.getSection("land_various");
            LanguageSection requests = (LanguageSection) this.getSection("membership-requests");
            LanguageSection all = (LanguageSection) this.getSection("all");

            if (!LevelManager.nationEnabled) {
                nation.getOption("level").setEnabled(false);
                nation.getOption("effects").setEnabled(false);
            }

            Config warConfig = Config.getInstance();

            // With war disabled all war entries are hidden. The recipe option is hidden only when
            // war is enabled but its recipe is not.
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

            // Without any configured category, every category-related option is hidden.
            if (Lands.getPlugin().getCategoryConfig().getCategories().isEmpty()) {
                String[] triggers = {"category", "category_members"};

                landVarious.disable(triggers);
                requests.disable(triggers);
                all.disable(new String[]{"toggle-category"});
            }

            // A first-join item whose "usage" option is false is hidden from the menu.
            for (ItemType type : ProtectionListener2.FIRST_JOIN_ITEMS) {
                String name = type.toString();
                String path = "general.first-join-items." + name + ".";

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
