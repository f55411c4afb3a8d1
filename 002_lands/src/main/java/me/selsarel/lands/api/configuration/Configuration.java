package me.selsarel.lands.api.configuration;

import me.selsarel.lands.api.configuration.modules.NationsConfig;
import me.selsarel.lands.api.configuration.modules.WarsConfig;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of the plug-in: the main settings and those of its modules.
 */
public interface Configuration {

    @NotNull MainConfig getMainConfig();

    @NotNull WarsConfig getWarsModuleConfig();

    @NotNull NationsConfig getNationsModuleConfig();
}
