package me.selsarel.lands.data.model;

/**
 * Which servers learn about a change that is stored.
 */
public final class Sync {

    private Sync() {
    }

    /**
     * The servers a stored change is published to.
     */
    public enum Target {
        /** This server and every other server that shares the data. */
        ALL,
        /** This server only; the others are not told. */
        LOCAL
    }
}
