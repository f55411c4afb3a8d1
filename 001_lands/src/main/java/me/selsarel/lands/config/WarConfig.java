package me.selsarel.lands.config;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import me.selsarel.lands.Lands;
import me.selsarel.lands.framework.config.ConfigFile;
import me.selsarel.lands.framework.config.LandMode;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.api.configuration.modules.WarsConfig;
import me.selsarel.lands.api.flags.FlagRegistry;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.war.enums.WarSetting;
import me.selsarel.lands.war.captureflag.CaptureFlagBlock;
import me.selsarel.lands.war.captureflag.LandsWar;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;

public class WarConfig extends ConfigFile implements WarsConfig {

    /**
     * Set only on the first load, so a reload never toggles wars or the war inbox category.
     */
    private static boolean enabled;
    public static boolean hidePlayer;

    private static WarConfig instance;

    public static WarConfig getInstance() {
        return instance;
    }

    private WarConfig(Lands lands) {
        super(lands, lands.getDataFolder().getAbsolutePath(), "wars", "[Wars]");
        initialize();
    }

    /**
     * Repeated calls keep the first instance.
     */
    public static void init(@NotNull Lands lands) {
        if (instance == null) {
            instance = new WarConfig(lands);
        }
    }

    public boolean isMutualDeclarationEnabled() {
        return getBoolean("declaration.mutual.enabled");
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void addBasicModeDefaults(ImmutableMap.@NotNull Builder<String, Object> builder) {
        // Basic mode defaults wars to off. This needs the LandsConfig instance to exist.
        if (LandsConfig.getInstance().getMode() == LandMode.BASIC) {
            builder.put("enabled", false);
        }
    }

    @Override
    public @NotNull Set<Material> getBlockPlaceList() {
        return getCached("block-place");
    }

    @Override
    public @NotNull Set<Material> getBlockBreakList() {
        return getCached("block-break");
    }

    @Override
    protected void onLoad(boolean first) {

        if (first) {
            enabled = getBoolean("enabled");
            InboxCategory.WAR.setEnabled(enabled);
        }

        computeOption("command.wars-aliases", () -> {
            if (getValue("command.wars-aliases") == null) {
                setCached("command.wars-aliases", new ArrayList<>());
            }
        });

        computeOption("role_flags", () -> {
            List<String> flags = getStringList("invading.flags.role-flags");
            FlagRegistry registry = Lands.getPlugin().getFlagRegistry();

            // Each known flag is marked active in war, and its entry is replaced by a colored
            // display line. Unknown names are logged and left as written in the cached "rss" list.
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

            setCached("rss", flags);
        });

        // Blank entries are skipped. Each command is stored split into its words.
        computeOption("cmd-blacklist", () -> {
            List<String[]> list = new ArrayList<>();

            for (String cmd : (List<String>) getStringList("cmd-blacklist")) {
                if (cmd.replace(" ", "").isEmpty()) {
                    continue;
                }

                list.add(ConfigUtil.normalize(cmd).split(" "));
            }

            setCached("cmd-blacklist", list);
        });

        validateNumber("surrender.tribute.max.defender");
        validateNumber("surrender.tribute.max.attacker");
        validateNumber("end.robbery");

        hidePlayer = getBoolean("hide-player");

        // Unknown setting names are logged and skipped. Only settings whose default is true are
        // enabled here; none are disabled.
        computeOption("settings", () -> {
            ConfigurationSection section = getFileConfiguration().getConfigurationSection("settings");

            if (section != null) {
                for (String key : section.getKeys(false)) {
                    WarSetting setting;

                    try {
                        setting = WarSetting.valueOf(ConfigUtil.toEnumName(key));
                    } catch (IllegalArgumentException ex) {
                        log(Level.WARNING, "Invalid war setting. Name: " + key + " Option: war.settings");
                        continue;
                    }

                    if (getBoolean("settings." + key + ".default")) {
                        setting.setEnabled();
                    }
                }
            }
        });

        // Read from invading.flags.<name> but cached under the bare name, which getBlockBreakList
        // and getBlockPlaceList read. Materials this server does not know are logged and skipped.
        for (String setting : new String[]{"block-break", "block-place"}) {
            computeOption(setting, () -> {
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

                setCached(setting, block_place);
            });
        }

        // These statics are overwritten on every load.
        LandsWar.minDefenders = getInt("invading.restrictions.min-players");
        CaptureFlagBlock.captureTime = getLong("capture.hold");
        CaptureFlagBlock.fireworkCooldown = getLong("capture.firework");

        // A cooldown below 1 is replaced with 30.
        if (CaptureFlagBlock.fireworkCooldown < 1) {
            CaptureFlagBlock.fireworkCooldown = 30;
            log(Level.WARNING, "capture.firework is smaller than 1. Setting to 30.");
        }

        computeOption("capture.radius", () -> {
            // The capture radius is kept at 1 or more.
            if (getInt("capture.radius") < 1) {
                set("capture.radius", 1);
                log(Level.WARNING, "capture.radius must be at least 1.");
            }
        });

        set("invading.enabled", getInt("invading.restrictions.min-players") != 0);
    }

    @Override
    public LandMode getMode() {
        return LandsConfig.getInstance().getMode();
    }
}
