package me.selsarel.lands.api.war.enums;

/**
 * How a war ended.
 */
public enum WarResult {
    NORMAL,
    DRAW,
    SURRENDERED
}
