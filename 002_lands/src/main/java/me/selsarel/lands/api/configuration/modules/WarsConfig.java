package me.selsarel.lands.api.configuration.modules;

import me.selsarel.lands.api.configuration.ModuleConfig;

/**
 * The settings of the wars module.
 */
public interface WarsConfig extends ModuleConfig {
}
