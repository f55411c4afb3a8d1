package me.selsarel.lands.api.flags.enums;

/**
 * The part of the plug-in a flag belongs to.
 */
public enum FlagModule {
    LAND,
    PLAYER
}
