package me.selsarel.lands.settings;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.configuration.modules.WarsConfig;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.war.enums.WarSetting;
import me.selsarel.lands.common.config.ConfigFile;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.util.config.value.TributeType;
import me.selsarel.lands.war.ActiveWar;
import me.selsarel.lands.war.CaptureFlagBlock;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/**
 * The wars settings, "wars.yml" in the plug-in's data folder.
 */
public class Config extends ConfigFile implements WarsConfig {

    /** Whether wars are shown on the web maps. */
    public static boolean webMapsEnabled;

    private static Config instance;

    /**
     * Read on the first load only, so a reload never turns wars or the war inbox on or off.
     */
    private boolean enabled;

    private Config(@NotNull Lands lands) {
        super(lands, lands.getDataFolder().getAbsolutePath(), "wars", "[Wars]");
        load();
    }

    /**
     * Creates the settings on the first call; later calls keep them.
     */
    public static void initialize(@NotNull Lands lands) {
        if (instance == null) {
            instance = new Config(lands);
        }
    }

    public static Config getInstance() {
        return instance;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether a defender must accept a war declaration.
     */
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
     * The blocks that invaders may break ("block-break") or place ("block-place").
     */
    @NotNull
    public Set<Material> getMaterials(@NotNull String key) {
        return getSet(key);
    }

    /**
     * How an amount is meant, read from its ".nm" key ("percentage" or "fixed"); anything else is
     * a fixed amount.
     */
    @NotNull
    public TributeType getTributeType(@NotNull String path) {
        return "percentage".equalsIgnoreCase(getString(path).trim()) ? TributeType.PERCENTAGE : TributeType.FIXED;
    }

    /**
     * In basic mode wars are off.
     */
    @Override
    public void addDefaults(ImmutableMap.@NotNull Builder<String, Object> builder) {
        builder.put("enabled", false);
    }

    @Override
    public ConfigType getMode() {
        return LandsConfig.getInstance().getMode();
    }

    @Override
    protected void loadOptions(boolean first) {
        if (first) {
            enabled = getBoolean("enabled");
            InboxCategory.WAR.setEnabled(enabled);
        }

        webMapsEnabled = getBoolean("web-maps");

        load("role_flags", () -> {
            // Each known flag is marked active in war, and listed for the war menu. Unknown names
            // are logged and left out.
            List<String> lines = new ArrayList<>();

            for (String name : getStringList("invading.flags.role-flags")) {
                RoleFlag flag = Lands.getPlugin().getFlagRegistry().getRole(name);

                if (flag == null) {
                    log(Level.WARNING, "Invalid role flag found or it does not exist any longer: " + name + " Option: invading.flags.role-flags");
                    continue;
                }

                flag.setActiveInWar(true);
                lines.add("  " + ChatColor.DARK_GRAY + "- " + ChatColor.DARK_AQUA + name);
            }

            cache("rss", String.join("\n", lines));
        });

        load("cmd-blacklist", () -> {
            // Blank entries are left out; each command is kept as its words.
            List<String[]> list = new ArrayList<>();

            for (String command : getStringList("cmd-blacklist")) {
                if (!command.isBlank()) {
                    list.add(ConfigUtil.normalize(command).split(" "));
                }
            }

            cache("cmd-blacklist", list);
        });

        load("settings", () -> {
            // Settings whose default is true are switched on; unknown names are logged.
            for (String key : getKeys("settings")) {
                try {
                    WarSetting setting = WarSetting.valueOf(ConfigUtil.toEnumName(key));

                    if (getBoolean("settings." + key + ".default")) {
                        setting.setEnabled();
                    }
                } catch (IllegalArgumentException e) {
                    log(Level.WARNING, "Invalid war setting. Name: " + key + " Option: settings");
                }
            }
        });

        // Read from invading.flags.<name>, cached under the bare name. Materials this server does
        // not know are logged and left out.
        for (String setting : new String[]{"block-break", "block-place"}) {
            load(setting, () -> {
                Set<Material> materials = EnumSet.noneOf(Material.class);

                for (String block : getStringList("invading.flags." + setting)) {
                    Material material = Material.matchMaterial(ConfigUtil.toEnumName(block));

                    if (material == null) {
                        log(Level.WARNING, "Incompatible material value for your server version found: " + block + " Setting: " + setting);
                        continue;
                    }

                    materials.add(material);
                }

                cache(setting, materials);
            });
        }

        ActiveWar.minDefenders = getInt("invading.restrictions.min-players");
        CaptureFlagBlock.fireworkCooldown = getLong("capture.firework");

        // The firework cooldown is at least 1.
        if (CaptureFlagBlock.fireworkCooldown < 1) {
            CaptureFlagBlock.fireworkCooldown = 30;
            log(Level.WARNING, "capture.firework is smaller than 1. Setting to 30.");
        }

        // The capture radius is at least 1.
        if (getInt("capture.radius") < 1) {
            set("capture.radius", 1);
            log(Level.WARNING, "capture.radius must be at least 1.");
        }

        set("invading.enabled", getInt("invading.restrictions.min-players") != 0);
    }
}
