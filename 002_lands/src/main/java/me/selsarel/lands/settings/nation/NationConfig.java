/*
 * Reads the nations settings file and reports whether nations, their upkeep and their taxes are
 * on. The single instance is built by load, and its constructor reloads it at once; loadOptions
 * copies "enabled" into the static field that the getters read. The mode comes from LandsConfig's
 * instance.
 */
package me.selsarel.lands.settings.nation;

import com.google.common.collect.ImmutableMap;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.configuration.ModuleConfig;
import me.selsarel.lands.api.configuration.modules.NationsConfig;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.common.config.ConfigFile;
import me.selsarel.lands.core.config.ConfigType;
import me.selsarel.lands.settings.LandsConfig;

import org.jetbrains.annotations.NotNull;

public class NationConfig extends ConfigFile implements ModuleConfig, NationsConfig {
    public static boolean enabled;
    private static NationConfig instance;

    private NationConfig(@NotNull Lands lands) {
        super(lands, lands.getDataFolder().getAbsolutePath(), "nations", "[Nations]");
        this.reload();
    }

    public static NationConfig getInstance() {
        return instance;
    }

    /**
     * Later calls keep the first instance; they do not reload it.
     */
    public static void load(Lands lands) {
        if (instance == null)
            instance = new NationConfig(lands);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void addDefaults(ImmutableMap.@NotNull Builder<String, Object> builder) {
        //in basic mode, nations are disabled by default
        if (LandsConfig.getInstance().getMode() == ConfigType.BASIC)
            builder.put("enabled", false);
    }

    @Override
    protected void loadOptions(boolean reload) {
        // On the first load wasEnabled is false, so "enabled: false" makes the nation role
        // deleteable; turning nations off on a reload after they were on does not.
        boolean wasEnabled = enabled;
        enabled = this.getBoolean("enabled");

        if (!enabled && !wasEnabled)
            RoleType.NATION.setDeleteable(true);
    }

    @Override
    public ConfigType getMode() {
        return LandsConfig.getInstance().getMode();
    }

    /**
     * Upkeep and taxes each need the module on as well as their own key.
     */
    public boolean isUpkeepEnabled() {
        return this.enabled && this.getBoolean("upkeep.enabled");
    }

    public boolean isTaxesEnabled() {
        return enabled && getBoolean("taxes.enabled");
    }
}
