/*
 * Extends Configuration with a single flag telling whether this module is enabled.
 */
package me.selsarel.lands.api.configuration;

import me.selsarel.lands.api.framework.configuration.Configuration;

public interface ModuleConfig extends Configuration {

    boolean isEnabled();
}
