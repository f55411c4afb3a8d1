/*
 * Carries both sides' war stats to the other servers. The base WarData handles the war itself from
 * both JSON objects; this class adds the stats under "attacker_stats" and "defender_stats", which
 * the JSON constructor reads back through ActiveWarStatsData.
 */
package me.selsarel.lands.sync.event.war;

import com.google.gson.JsonObject;

import me.selsarel.lands.data.event.war.WarData;
import me.selsarel.lands.war.ActiveWar;
import me.selsarel.lands.war.ActiveWarStatsData;

import org.jetbrains.annotations.NotNull;

/**
 * The stats of both sides of a war changed: the war's sides and their new stats.
 */
public class WarStatsData extends WarData {

    public final ActiveWarStatsData attackerStats;
    public final ActiveWarStatsData defenderStats;

    /**
     * The war's stats objects are kept by reference, not copied, so toJson writes their values as
     * they are when it is called.
     */
    public WarStatsData(@NotNull ActiveWar war) {
        super(war);
        this.attackerStats = war.attackerStats;
        this.defenderStats = war.defenderStats;
    }

    public WarStatsData(@NotNull JsonObject json2, @NotNull JsonObject json) {
        super(json2, json);
        this.attackerStats = new ActiveWarStatsData(json.getAsJsonObject("attacker_stats"));
        this.defenderStats = new ActiveWarStatsData(json.getAsJsonObject("defender_stats"));
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.add("attacker_stats", ActiveWarStatsData.toJson(attackerStats));
        json.add("defender_stats", ActiveWarStatsData.toJson(defenderStats));
        return json;
    }
}
