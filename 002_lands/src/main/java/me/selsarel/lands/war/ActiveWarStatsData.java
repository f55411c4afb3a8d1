/*
 * Holds one side's kill, death, capture and point counters in an active war, loaded from a JSON
 * object and written back by the static toJson. Each setter marks the linked war as changed only
 * when its value really changes, so setWar must be called before any setter or getWar throws.
 * Total points add the stored points to kills and captures weighted by config values, and progress
 * compares that total with the state's points to win.
 */
package me.selsarel.lands.war;

import com.google.gson.JsonObject;

import java.util.Objects;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.api.war.ActiveWarStats;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.settings.Config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActiveWarStatsData implements ActiveWarStats {

    /**
     * The counters are public; writing them directly skips the war's change marking.
     */
    public int kills;
    public int deaths, captures;
    public int points;
    @Nullable
    private ActiveWar war;

    public void setWar(@NotNull ActiveWar war) {
        this.war = war;
    }

    @NotNull
    public ActiveWar getWar() {
        return Objects.requireNonNull(war, "war not set yet");
    }

    public ActiveWarStatsData(JsonObject object) {
        // A null object leaves all counters at zero.
        if (object != null) {
            try {
                // A missing key makes get return null and throws here; counters read before the
                // failure are kept. If "deaths" is missing, kills is loaded while deaths, captures
                // and points stay 0.
                kills = object.get("kills").getAsInt();
                deaths = object.get("deaths").getAsInt();
                captures = object.get("captures").getAsInt();
                // "points" is optional and defaults to 0.
                points = object.has("points") ? object.get("points").getAsInt() : 0;
            } catch (Throwable e) {
                LandsLogger.warn("Failed to parse stats for war." + super.toString());
                e.printStackTrace();
            }
        }

    }

    public int getPoints() {
        return this.points;
    }

    public void modifyPoints(int modify) {
        // Points are clamped at zero: 5 with modify -8 gives 0, and a call that changes nothing
        // doesn't mark the war.
        int points = Math.max(0, this.points + modify);
        if (this.points != points) {
            this.points = points;
            this.getWar().setSaveChange();
        }

    }

    public int getCaptures() {
        return this.captures;
    }

    public void setKills(int kills) {
        if (this.kills != kills) {
            this.kills = kills;
            this.getWar().setSaveChange();
        }

    }

    public void setDeaths(int deaths) {
        if (this.deaths != deaths) {
            this.deaths = deaths;
            this.getWar().setSaveChange();
        }

    }

    public void setCaptures(int captures) {
        if (this.captures != captures) {
            this.captures = captures;
            this.getWar().setSaveChange();
        }

    }

    public int getDeaths() {
        return this.deaths;
    }

    public double getKDRatio() {
        return 0.0D;
    }

    public int getKills() {
        return this.kills;
    }

    public int getLost() {
        return 0;
    }

    public int getPointsAdditional() {
        return this.points;
    }

    public float getPointsTotal() {
        Config config = Config.getInstance();
        // Stored points plus weighted kills and captures: 10 points, 3 kills at 5 and 2 captures
        // at 20 give 10 + 15 + 40 = 65.
        return (float) (this.getPointsAdditional() + this.kills * config.getInt("points.kill") + this.captures * config.getInt("points.capture-block.capture"));
    }

    public float getProgress(WarState state) {
        // Returns a percentage: a total of 65 against 130 points to win gives 50.
        return this.getPointsTotal() / state.getPointsToWin() * 100.0F;
    }

    public double getWLRatio() {
        return 0.0D;
    }

    public int getWon() {
        return 0;
    }

    /**
     * Writes from the interface, so "points" holds only the stored points and not the weighted
     * total.
     */
    public static JsonObject toJson(ActiveWarStats stats) {
        JsonObject object = new JsonObject();
        object.addProperty("kills", stats.getKills());
        object.addProperty("deaths", stats.getDeaths());
        object.addProperty("captures", stats.getCaptures());
        object.addProperty("points", stats.getPoints());
        return object;
    }
}
