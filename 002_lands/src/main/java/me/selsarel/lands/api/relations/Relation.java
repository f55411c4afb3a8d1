package me.selsarel.lands.api.relations;

/**
 * Relation between two member holders.
 */
public enum Relation {
    NEUTRAL,
    ALLY,
    ENEMY
}
