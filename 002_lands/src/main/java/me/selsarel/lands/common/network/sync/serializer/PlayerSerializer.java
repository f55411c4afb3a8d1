package me.selsarel.lands.common.network.sync.serializer;

import me.selsarel.lands.framework.cache.distributed.persist.Persister;

/**
 * The persister of player data. Player entries are refreshed in the network cache at a fixed
 * interval.
 */
public abstract class PlayerSerializer<T> extends Persister<T> {

    /**
     * Seconds between refreshes of a player's entry.
     */
    public abstract long getInterval();

    @Override
    public final long getExpiry() {
        return getInterval();
    }
}
