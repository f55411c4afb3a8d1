package me.selsarel.lands.api.war;

/**
 * The statistics of one side of a running war.
 */
public interface ActiveWarStats extends WarStats {

    /**
     * The points given to the side apart from kills and captures.
     */
    int getPoints();

    /**
     * The side's points as a percentage of the points needed to win.
     */
    float getProgress(WarState state);
}
