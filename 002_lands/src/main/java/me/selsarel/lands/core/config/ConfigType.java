package me.selsarel.lands.core.config;

/**
 * The configuration mode, set by "basic-mode" in config.yml. In basic mode some features are
 * forced off and the menus show fewer options.
 */
public enum ConfigType {
    NORMAL,
    BASIC
}
