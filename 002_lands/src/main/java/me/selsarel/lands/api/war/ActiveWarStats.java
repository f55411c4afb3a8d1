package me.selsarel.lands.api.war;

/**
 * The statistics of one side of a running war.
 */
public interface ActiveWarStats extends WarStats {

    /**
     * The side's points as a percentage of the points needed to win.
     */
    float getProgress(WarState state);
}
