/*
 * Per-side statistics for a running war: kills, deaths, captures and bonus points, all in public
 * mutable fields. The JSON constructor restores them from the shape toJson writes. getPointsTotal
 * combines the bonus points with config weights per kill and per capture, and getProgress turns
 * that total into a percentage of the war state's target. The win, loss and ratio getters return
 * zero here.
 */
package me.selsarel.lands.war.captureflag;

import com.google.gson.JsonObject;

import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.api.war.ActiveWarStats;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.config.WarConfig;

public class ActiveWarStatsData implements ActiveWarStats {

    public int kills, deaths, captures;
    public int points;

    public ActiveWarStatsData() {

    }

    /**
     * A null object leaves every counter at zero. On a parse error, fields already read keep their
     * values, later ones stay zero, and the error is logged rather than thrown.
     */
    public ActiveWarStatsData(final JsonObject json) {
        if (json == null) {
            return;
        }

        try {
            this.kills = json.get("kills").getAsInt();
            this.deaths = json.get("deaths").getAsInt();
            this.captures = json.get("captures").getAsInt();
            // points is optional, so data without it loads with zero points.
            this.points = (json.has("points") ? json.get("points").getAsInt() : 0);
        } catch (Throwable exception) {
            LandsLog.warn("Failed to parse stats for war." + super.toString());
            exception.printStackTrace();
        }
    }

    @Override
    public int getPoints() {
        return this.points;
    }

    @Override
    public void modifyPoints(int value) {
        // Clamped at zero: with points 3, modifyPoints(-5) leaves 0, not -2.
        points = Math.max(0, points + value);
    }

    @Override
    public int getCaptures() {
        return captures;
    }

    @Override
    public void setKills(final int kills) {
        this.kills = kills;
    }

    @Override
    public void setDeaths(final int deaths) {
        this.deaths = deaths;
    }

    @Override
    public void setCaptures(final int captures) {
        this.captures = captures;
    }

    @Override
    public int getDeaths() {
        return deaths;
    }

    @Override
    public double getKDRatio() {
        return 0;
    }

    @Override
    public int getKills() {
        return kills;
    }

    @Override
    public int getLost() {
        return 0;
    }

    @Override
    public int getPointsAdditional() {
        return points;
    }

    @Override
    public float getPointsTotal() {
        final WarConfig config = WarConfig.getInstance();
        // Example: points 2, kills 3 with points.kill 5, and captures 1 with a capture weight of
        // 10 gives 2 + 15 + 10 = 27.
        return getPointsAdditional() + (kills * config.getInt("points.kill")) + (captures * config.getInt("points.capture-block.capture"));
    }

    @Override
    public float getProgress(final WarState state) {
        // Float division: a total of 27 against a target of 60 gives 45.0. A target of zero yields
        // Infinity or NaN instead of an exception.
        return (getPointsTotal() / state.getPointsToWin()) * 100;
    }

    @Override
    public double getWLRatio() {
        return 0;
    }

    @Override
    public int getWon() {
        return 0;
    }

    /**
     * Static and accepts any ActiveWarStats, writing only the four stored counters and no derived
     * totals.
     */
    public static JsonObject toJson(final ActiveWarStats stats) {
        final JsonObject json = new JsonObject();
        json.addProperty("kills", stats.getKills());
        json.addProperty("deaths", stats.getDeaths());
        json.addProperty("captures", stats.getCaptures());
        json.addProperty("points", stats.getPoints());
        return json;
    }
}
