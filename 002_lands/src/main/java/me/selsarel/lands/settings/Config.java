/*
 * Reads the wars settings file and hands its values to the rest of the plug-in. One shared
 * instance is made by initialize. loadOptions then copies options into static fields of the war
 * classes, turns raw lists into ready-to-use forms stored with cache, and falls back to or warns
 * about values that are out of range. The mode and the basic-mode defaults come from the main
 * LandsConfig, so LandsConfig must already have an instance when this file loads.
 */
package me.selsarel.lands.settings;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.config.ConfigFile;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.api.configuration.modules.WarsConfig;
import me.selsarel.lands.api.flags.FlagRegistry;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.war.enums.WarSetting;
import me.selsarel.lands.util.config.value.TributeType;
import me.selsarel.lands.war.ActiveWar;
import me.selsarel.lands.war.CaptureFlagBlock;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;

public class Config extends ConfigFile implements WarsConfig {

    /**
     * Read only when loadOptions runs with first set, so later reloads do not change it, and the
     * war inbox category keeps the same state.
     */
    private static boolean enabled;
    /**
     * Copied from "hide-player" every time loadOptions runs.
     */
    public static boolean webMapsEnabled;

    /**
     * Null until initialize is called; getInstance returns null before that.
     */
    private static Config instance;

    public static Config getInstance() {
        return instance;
    }

    private Config(Lands lands) {
        super(lands, lands.getDataFolder().getAbsolutePath(), "wars", "[Wars]");
        load();
    }

    public static void initialize(@NotNull Lands lands) {
        // Only the first call builds the instance, so the Lands object passed to any later call is
        // ignored.
        if (instance == null) {
            instance = new Config(lands);
        }
    }

    public boolean isMutualWars() {
        return getBoolean("declaration.mutual.enabled");
    }

    /**
     * Whether capture flags can be crafted.
     */
    public boolean isRecipeEnabled() {
        return getBoolean("capture.enabled");
    }

    /**
     * Whether the minimum players, chunks, balance and age apply to war declarations.
     */
    public boolean areRequirementsEnabled() {
        return getBoolean("declaration.requirements.enabled");
    }

    /**
     * How an amount is meant, read from its ".nm" key ("percentage" or "fixed").
     */
    @NotNull
    public TributeType getTributeType(@NotNull String path) {
        // Any text other than "percentage", ignoring case and surrounding spaces, counts as fixed;
        // for example " Percentage " gives PERCENTAGE and "fixd" gives FIXED.
        return "percentage".equalsIgnoreCase(getString(path).trim()) ? TributeType.PERCENTAGE : TributeType.FIXED;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void addDefaults(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // In basic mode the section is off unless the file says otherwise; other modes add no
        // default for it.
        if (LandsConfig.getInstance().getMode() == ConfigType.BASIC) {
            builder.put("enabled", false);
        }
    }

    @Override
    public @NotNull Set<Material> getBlockPlaceList() {
        // The set cached under "block-place" by the material loop in loadOptions.
        return getSet("block-place");
    }

    @Override
    public @NotNull Set<Material> getBlockBreakList() {
        return getSet("block-break");
    }

    @Override
    protected void loadOptions(boolean first) {

        if (first) {
            enabled = getBoolean("enabled");
            InboxCategory.WAR.setEnabled(enabled);
        }

        // Stores an empty list when the option is missing, so readers of the aliases get a list
        // rather than null.
        load("command.wars-aliases", () -> {
            if (getValue("command.wars-aliases") == null) {
                cache("command.wars-aliases", new ArrayList<>());
            }
        });

        load("role_flags", () -> {
            List<String> flags = getStringList("invading.flags.role-flags");
            FlagRegistry registry = Lands.getPlugin().getFlagRegistry();

            // The list is rewritten in place into display lines, so "break" becomes a dark gray
            // dash followed by "break" in dark aqua. An unknown name is logged and left as it was,
            // and the result is cached as "rss", not under "role_flags".
            for (int i = 0; i < flags.size(); i++) {
                String name = flags.get(i);

                final RoleFlag flag = registry.getRole(name);
                if (flag == null) {
                    log(Level.WARNING, "Invalid role flag found or it does not exist any longer: " + name + " Please edit your wars.yml config. Option: role-settings_list");
                    continue;
                }

                flag.setActiveInWar(true);
                flags.set(i, "  " + ChatColor.DARK_GRAY + "- " + ChatColor.DARK_AQUA + name);
            }

            cache("rss", flags);
        });

        load("cmd-blacklist", () -> {
            List<String[]> list = new ArrayList<>();

            for (String cmd : getStringList("cmd-blacklist")) {
                // Entries made only of spaces are dropped; each other entry is normalized and
                // split on single spaces into its words.
                if (cmd.replace(" ", "").isEmpty()) {
                    continue;
                }

                list.add(ConfigUtil.normalize(cmd).split(" "));
            }

            cache("cmd-blacklist", list);
        });

        validateNumber("surrender.tribute.max.defender");
        validateNumber("surrender.tribute.max.attacker");
        validateNumber("end.robbery");

        webMapsEnabled = getBoolean("hide-player");

        load("settings", () -> {
            ConfigurationSection section = getConfiguration().getConfigurationSection("settings");

            if (section != null) {
                for (String key : section.getKeys(false)) {
                    WarSetting setting;

                    try {
                        setting = WarSetting.valueOf(ConfigUtil.toEnumName(key));
                    } catch (IllegalArgumentException ex) {
                        log(Level.WARNING, "Invalid war setting. Name: " + key + " Option: war.settings");
                        continue;
                    }

                    // Only settings whose default is true are switched on here; a false default
                    // leaves the setting as it was.
                    if (getBoolean("settings." + key + ".default")) {
                        setting.setEnabled();
                    }
                }
            }
        });

        // Reads "invading.flags.block-break" and "invading.flags.block-place" and caches each as a
        // set of materials under its short name. A name the server's Material enum lacks is logged
        // and skipped.
        for (String setting : new String[]{"block-break", "block-place"}) {
            load(setting, () -> {
                Set<Material> block_place = new HashSet<>();
                for (String block : getStringList("invading.flags." + setting)) {
                    Material material;
                    try {
                        material = Material.valueOf(ConfigUtil.toEnumName(block));
                    } catch (IllegalArgumentException ex) {
                        log(Level.WARNING, "Incompatible material value for your server version found: " + block + " Setting: " + setting);
                        continue;
                    }

                    block_place.add(material);
                }

                cache(setting, block_place);
            });
        }

        // These static fields are overwritten on every load, so they follow the file after a
        // reload.
        ActiveWar.minDefenders = getInt("invading.restrictions.min-players");
        CaptureFlagBlock.MAX_PROGRESS = getLong("capture.hold");
        CaptureFlagBlock.fireworkCooldown = getLong("capture.firework");

        // A missing or zero cooldown reads as 0 here and becomes 30.
        if (CaptureFlagBlock.fireworkCooldown < 1) {
            CaptureFlagBlock.fireworkCooldown = 30;
            log(Level.WARNING, "capture.firework is smaller than 1. Setting to 30.");
        }

        load("capture.radius", () -> {
            // Raises a radius below 1, such as 0, to 1 in the file and logs it.
            if (getInt("capture.radius") < 1) {
                set("capture.radius", 1);
                log(Level.WARNING, "capture.radius must be at least 1.");
            }
        });

        set("invading.enabled", getInt("invading.restrictions.min-players") != 0);
    }

    @Override
    public ConfigType getMode() {
        // Wars always use the mode of the main config, never one of their own.
        return LandsConfig.getInstance().getMode();
    }
}
