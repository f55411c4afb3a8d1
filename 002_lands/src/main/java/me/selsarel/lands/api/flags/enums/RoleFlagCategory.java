package me.selsarel.lands.api.flags.enums;

/**
 * Role flags either allow an action in a land or a management task of it.
 */
public enum RoleFlagCategory {
    ACTION,
    MANAGEMENT
}
