package me.selsarel.lands.framework.persistence.serialize.row.result.source;

/**
 * Where a stored row was read from.
 */
public enum LoadSource {
    /**
     * A row of the SQL storage.
     */
    DATABASE,
    /**
     * A JSON payload received from another server through the network cache.
     */
    REDIS
}
