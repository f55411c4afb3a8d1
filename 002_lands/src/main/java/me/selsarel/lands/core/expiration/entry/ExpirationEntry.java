package me.selsarel.lands.core.expiration.entry;

/**
 * One expiration rule: players with at least {@link #playtimeDuration} seconds of playtime expire
 * after {@link #offlineDuration} seconds offline.
 */
public class ExpirationEntry {

    public final long offlineDuration;
    public final long playtimeDuration;

    public ExpirationEntry(long offlineDuration, long playtimeDuration) {
        this.offlineDuration = offlineDuration;
        this.playtimeDuration = playtimeDuration;
    }

    /**
     * Whether a player who has been offline for these seconds has expired.
     */
    public boolean isExpired(long offlineSeconds) {
        return offlineSeconds >= offlineDuration;
    }

    @Override
    public String toString() {
        return "ExpirationEntry{offline=" + offlineDuration + "s, playtime=" + playtimeDuration + "s}";
    }
}
