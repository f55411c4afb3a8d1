package me.selsarel.lands.api.configuration;

import me.selsarel.lands.api.framework.configuration.Configuration;

/**
 * The main settings of the plug-in.
 */
public interface MainConfig extends Configuration {
}
