/*
 * Event data for a war, identified by the ULIDs of its attacking and defending sides. These are
 * captured from a live War or parsed from the "attacker" and "defender" strings in JSON, and are
 * written back under the same keys.
 */
package me.selsarel.lands.data.event.war;

import com.google.gson.JsonObject;

import me.selsarel.lands.api.war.War;
import me.selsarel.lands.common.json.data.event.EventData;
import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;

public class WarData extends EventData<War> {
    public final UlidValue attackerUlid;
    public final UlidValue defenderUlid;

    public WarData(War war) {
        super(war);
        // The casts require both sides to return a UlidValue from getULID; otherwise a
        // ClassCastException is thrown.
        this.attackerUlid = (UlidValue) war.getAttacker().getULID();
        this.defenderUlid = (UlidValue) war.getDefender().getULID();
    }

    public WarData(@NotNull JsonObject json2, @NotNull JsonObject json) {
        super(json2);
        this.attackerUlid = UlidValue.parse(json.get("attacker").getAsString());
        this.defenderUlid = UlidValue.parse(json.get("defender").getAsString());
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("attacker", this.attackerUlid.toString());
        json.addProperty("defender", this.defenderUlid.toString());
        return json;
    }
}
