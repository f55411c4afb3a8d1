package me.selsarel.lands.api.flags.enums;

/**
 * Who may edit a flag: players in their lands, admins only, or the plug-in itself.
 */
public enum FlagTarget {
    PLAYER,
    ADMIN,
    SYSTEM
}
