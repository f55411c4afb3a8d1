package me.selsarel.lands.api.war.enums;

/**
 * Side of a war; NEUTRAL for whoever takes no part in it.
 */
public enum WarTeam {
    ATTACKER,
    DEFENDER,
    NEUTRAL
}
