package me.selsarel.lands.api.war.enums;

/**
 * Phase of a running war.
 */
public enum WarStatus {
    PREPARATION,
    FIGHT
}
