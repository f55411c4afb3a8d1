package me.selsarel.lands.map;

/**
 * Why a player is teleported. Each kind has its own permission (teleport.&lt;kind&gt;) and is shown
 * to other plugins in the teleport events.
 */
public enum SpawnType {
    /**
     * To the spawn of a land.
     */
    LAND_SPAWN,
    /**
     * To the spawn of an area of a land.
     */
    SUB_AREA,
    /**
     * Out of a land the player may not enter.
     */
    NOT_ALLOWED_TO_ENTER,
    /**
     * Out of a place the player is stuck in, into the wilderness.
     */
    UNSTUCK,
    /**
     * To a random place in the wilderness.
     */
    RANDOM_TELEPORT,
    /**
     * To a chunk of a land, from the list of claims.
     */
    CHUNK,
    /**
     * To an area that is for rent or sale.
     */
    RENTABLES,
    /**
     * To the enemy in a war.
     */
    WAR
}
