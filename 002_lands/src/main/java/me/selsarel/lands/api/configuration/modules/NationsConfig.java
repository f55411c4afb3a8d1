package me.selsarel.lands.api.configuration.modules;

import me.selsarel.lands.api.configuration.ModuleConfig;

/**
 * The settings of the nations module.
 */
public interface NationsConfig extends ModuleConfig {
}
