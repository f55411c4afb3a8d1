/*
 * Holds a land's war counts, loaded from JSON with support for older short keys and written back
 * with full key names. It derives win/loss and kill/death ratios and substitutes counts and ratios
 * into placeholder text.
 */
package me.selsarel.lands.stats.war;

import com.google.gson.JsonObject;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.api.war.WarStats;

import org.apache.commons.lang.StringUtils;

public class LandWarStats implements WarStats {
    /**
     * Public and mutable; each count starts at 0 and stays 0 when nothing is loaded.
     */
    public int wins, defeats, kills, deaths, captures;

    public LandWarStats() {
    }

    public LandWarStats(JsonObject jsonObject) {
        // A null object keeps every count at zero.
        if (jsonObject == null) {
            return;
        }

        try {
            // Backwards compatibility.
            if (!jsonObject.has("kills")) {
                jsonObject.add("kills", jsonObject.get("k"));
                jsonObject.add("deaths", jsonObject.get("d"));
                jsonObject.add("defeats", jsonObject.get("l"));
                jsonObject.add("wins", jsonObject.get("w"));
            }

            this.kills = jsonObject.get("kills").getAsInt();
            this.deaths = jsonObject.get("deaths").getAsInt();
            this.defeats = jsonObject.get("defeats").getAsInt();
            this.wins = jsonObject.get("wins").getAsInt();

            if (jsonObject.has("captures")) {
                this.captures = jsonObject.get("captures").getAsInt();
            }
        } catch (Throwable t) {
            LandsLogger.warning("Failed to load war stats for land.");
            t.printStackTrace();
        }
    }

    @Override
    public int getCaptures() {
        return this.captures;
    }

    @Override
    public void setKills(int i) {
        this.kills = i;
    }

    @Override
    public void setDeaths(int i) {
        this.deaths = i;
    }

    @Override
    public void setCaptures(int i) {
        this.captures = i;
    }

    @Override
    public int getDeaths() {
        return this.deaths;
    }

    @Override
    public void modifyPoints(int i) {

    }

    @Override
    public double getKDRatio() {
        // With zero deaths the kill count itself is returned, so 5 kills and 0 deaths give 5.0,
        // while 6 kills and 4 deaths give 1.5.
        if (this.deaths == 0) {
            return this.kills;
        } else {
            return (double) this.kills / deaths;
        }
    }

    @Override
    public int getKills() {
        return this.kills;
    }

    @Override
    public int getLost() {
        return this.defeats;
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
        // Same rule as the kill/death ratio: 3 wins and 0 defeats give 3.0, and 3 wins and 2
        // defeats give 1.5.
        if (this.defeats == 0) {
            return this.wins;
        } else {
            return (double) this.wins / this.defeats;
        }
    }

    @Override
    public int getWon() {
        return this.wins;
    }

    public String replacePlaceholders(String string) {
        // Replaces every placeholder in one pass; ratios are printed in Java double form such as
        // "1.5" or "3.0", and captures have no placeholder.
        return StringUtils.replaceEach(string, new String[]{"{won}", "{lost}", "{wlr}", "{kills}", "{deaths}", "{kdr}"}, new String[]{String.valueOf(this.wins), String.valueOf(this.defeats),
                String.valueOf(getWLRatio()), String.valueOf(this.kills), String.valueOf(this.deaths), String.valueOf(getKDRatio())});
    }

    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        // Only full key names are written, so data saved here skips the compatibility step on the
        // next load.
        jsonObject.addProperty("kills", this.kills);
        jsonObject.addProperty("deaths", this.deaths);
        jsonObject.addProperty("wins", this.wins);
        jsonObject.addProperty("defeats", this.defeats);
        jsonObject.addProperty("captures", this.captures);
        return jsonObject;
    }
}
