package me.selsarel.lands.sync.event;

/**
 * The kinds of change that servers tell each other about.
 */
public enum EventKey {
    LAND_CREATED,
    LAND_DELETED,
    LAND_BALANCE_CHANGED,
    LAND_CONTAINER_UPDATED,
    LAND_CONTAINER_DELETED,
    NATION_CREATED,
    NATION_DELETED,
    MEMBERHOLDER_CHAT,
    MEMBERHOLDER_LEVEL_CHANGED,
    MEMBERHOLDER_RELATIONS_CHANGED,
    TIMESTAMP_UPDATED,
    WAR_DECLARATION_SENT,
    WAR_DECLARATION_REVOKED,
    WAR_STARTED,
    WAR_ENDED,
    WAR_STATS_CHANGED,
    /** A player is sent to another server, to be teleported there. */
    TELEPORTATION
}
