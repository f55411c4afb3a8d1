/*
 * Lifetime war record of a land: wins, defeats, kills, deaths and captures. The JSON constructor
 * accepts both the full key names written by toJson and a short-key form, copying the short keys
 * to full names before reading. Ratios divide by deaths or by defeats, and fall back to the raw
 * count when that divisor is zero. formatPlaceholders substitutes these values into a message. The
 * point-related methods do nothing or return zero.
 */
package me.selsarel.lands.war.captureflag;

import com.google.gson.JsonObject;

import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.api.war.WarStats;

import org.apache.commons.lang.StringUtils;

public class LandWarStats implements WarStats {

    public int wins;
    public int defeats;
    public int kills;
    public int deaths;
    public int captures;

    public LandWarStats() {

    }

    public LandWarStats(final JsonObject json) {
        if (json == null) {
            return;
        }

        try {

            // copy values stored under short keys to the full key names
            if (!json.has("kills")) {
                json.add("kills", json.get("k"));
                json.add("deaths", json.get("d"));
                json.add("defeats", json.get("l"));
                json.add("wins", json.get("w"));
            }

            kills = json.get("kills").getAsInt();
            deaths = json.get("deaths").getAsInt();
            defeats = json.get("defeats").getAsInt();
            wins = json.get("wins").getAsInt();

            // captures is optional and has no short key, so data in the short form keeps it at
            // zero.
            if (json.has("captures")) {
                captures = json.get("captures").getAsInt();
            }
        } catch (Throwable exception) {
            // Errors are logged and swallowed; fields read before the failure keep their values.
            LandsLog.warn("Failed to load war stats for land.");
            exception.printStackTrace();
        }
    }

    @Override
    public int getCaptures() {
        return 0;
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
    public void modifyPoints(int amount) {
    }

    @Override
    public double getKDRatio() {
        // With no deaths, the kill count itself is returned, so 7 kills and 0 deaths gives 7.0
        // instead of a division by zero, while 7 and 2 gives 3.5.
        if (this.deaths == 0) {
            return this.kills;
        }

        return (double) this.kills / this.deaths;
    }

    @Override
    public int getKills() {
        return kills;
    }

    @Override
    public int getLost() {
        return defeats;
    }

    @Override
    public int getPointsAdditional() {
        return 0;
    }

    @Override
    public float getPointsTotal() {
        return 0;
    }

    @Override
    public double getWLRatio() {
        // Same fallback: 4 wins and 0 defeats gives 4.0, while 4 and 3 gives about 1.333.
        if (this.defeats == 0) {
            return this.wins;
        }
        return (double) this.wins / this.defeats;
    }

    @Override
    public int getWon() {
        return wins;
    }

    public String formatPlaceholders(String message) {
            // Ratios are inserted unrounded through String.valueOf(double), e.g.
            // 1.3333333333333333, and {lost} takes the defeats count.
            return StringUtils.replaceEach(message,
                    new String[]{"{won}", "{lost}", "{wlr}", "{kills}", "{deaths}", "{kdr}"},
                    new String[]{String.valueOf(this.wins), String.valueOf(this.defeats), String.valueOf(getWLRatio()),String.valueOf(this.kills), String.valueOf(this.deaths), String.valueOf(getKDRatio())});
    }

    /**
     * Always writes the full key names, so a record loaded from short keys is saved in full form.
     */
    public JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.addProperty("kills", this.kills);
        json.addProperty("deaths", this.deaths);
        json.addProperty("wins", this.wins);
        json.addProperty("defeats", this.defeats);
        json.addProperty("captures", this.captures);
        return json;
    }
}
