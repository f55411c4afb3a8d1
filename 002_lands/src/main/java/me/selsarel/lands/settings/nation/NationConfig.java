package me.selsarel.lands.settings.nation;

import com.google.common.collect.ImmutableMap;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.configuration.modules.NationsConfig;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.common.config.ConfigFile;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.settings.LandsConfig;

import org.jetbrains.annotations.NotNull;

/**
 * The nations settings, "nations.yml" in the plug-in's data folder. Whether nations are enabled is
 * also kept in a static field, for callers without the instance.
 */
public class NationConfig extends ConfigFile implements NationsConfig {

    public static boolean enabled;

    private static NationConfig instance;

    private NationConfig(@NotNull Lands lands) {
        super(lands, lands.getDataFolder().getAbsolutePath(), "nations", "[Nations]");
        load();
    }

    /**
     * Creates the settings on the first call; later calls keep them.
     */
    public static void load(@NotNull Lands lands) {
        if (instance == null) {
            instance = new NationConfig(lands);
        }
    }

    public static NationConfig getInstance() {
        return instance;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isUpkeepEnabled() {
        return enabled && getBoolean("upkeep.enabled");
    }

    public boolean isTaxesEnabled() {
        return enabled && getBoolean("taxes.enabled");
    }

    /**
     * In basic mode nations are off.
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
        // The previous state is read first, so the role rule below compares the old and new ones.
        boolean wasEnabled = enabled;
        enabled = getBoolean("enabled");

        // The NATION role becomes deletable only when nations are off now and were off before
        // this load; turning nations off leaves the role as it was.
        if (!enabled && !wasEnabled) {
            RoleType.NATION.setDeleteable(true);
        }
    }
}
