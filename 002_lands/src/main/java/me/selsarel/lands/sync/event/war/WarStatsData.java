package me.selsarel.lands.sync.event.war;

import com.google.gson.JsonObject;

import me.selsarel.lands.data.event.war.WarData;
import me.selsarel.lands.war.ActiveWar;
import me.selsarel.lands.war.WarStats2;

import org.jetbrains.annotations.NotNull;

/**
 * The stats of both sides of a war changed: the war's sides and their new stats.
 */
public class WarStatsData extends WarData {

    public final WarStats2 attackerStats;
    public final WarStats2 defenderStats;

    public WarStatsData(@NotNull ActiveWar war) {
        super(war);
        this.attackerStats = war.attackerStats;
        this.defenderStats = war.defenderStats;
    }

    public WarStatsData(@NotNull JsonObject json2, @NotNull JsonObject json) {
        super(json2, json);
        this.attackerStats = new WarStats2(json.getAsJsonObject("attacker_stats"));
        this.defenderStats = new WarStats2(json.getAsJsonObject("defender_stats"));
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.add("attacker_stats", WarStats2.toJson(attackerStats));
        json.add("defender_stats", WarStats2.toJson(defenderStats));
        return json;
    }
}
