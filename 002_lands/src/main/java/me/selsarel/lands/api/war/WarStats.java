package me.selsarel.lands.api.war;

/**
 * The statistics of a land or nation, or of one side of a war.
 */
public interface WarStats {

    int getKills();

    void setKills(int kills);

    int getDeaths();

    void setDeaths(int deaths);

    /**
     * Capture flags captured.
     */
    int getCaptures();

    void setCaptures(int captures);

    int getWon();

    int getLost();

    /**
     * Kills per death; the kills if there were no deaths.
     */
    double getKDRatio();

    /**
     * Wars won per war lost; the wars won if none was lost.
     */
    double getWLRatio();

    /**
     * Points given apart from kills and captures.
     */
    int getPointsAdditional();

    void modifyPoints(int points);

    float getPointsTotal();
}
