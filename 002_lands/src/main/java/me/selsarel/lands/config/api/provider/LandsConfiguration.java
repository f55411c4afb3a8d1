/*
 * Serves the plugin's settings objects through the Configuration interface from one instance built
 * when the class loads. Each getter returns the shared instance of a settings class, and the wars
 * getter hands back the general Config instance.
 */
package me.selsarel.lands.config.api.provider;

import java.util.Objects;

import me.selsarel.lands.api.configuration.Configuration;
import me.selsarel.lands.api.configuration.MainConfig;
import me.selsarel.lands.api.configuration.modules.NationsConfig;
import me.selsarel.lands.api.configuration.modules.WarsConfig;
import me.selsarel.lands.settings.Config;

import org.jetbrains.annotations.NotNull;

public final class LandsConfiguration implements Configuration {

    private static LandsConfiguration instance = new LandsConfiguration();

    public static @NotNull LandsConfiguration getInstance() {
        return Objects.requireNonNull(instance, "not set yet");
    }

    private LandsConfiguration() {
    }

    @Override
    public @NotNull WarsConfig getWarsModuleConfig() {
        // Config's instance is returned as the WarsConfig, so that class has to implement
        // WarsConfig for this to compile.
        return Config.getInstance();
    }

    @Override
    public @NotNull NationsConfig getNationsModuleConfig() {
        return me.selsarel.lands.settings.nation.NationConfig.getInstance();
    }

    @Override
    public @NotNull MainConfig getMainConfig() {
        return me.selsarel.lands.settings.LandsConfig.getInstance();
    }
}
