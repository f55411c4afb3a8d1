package me.selsarel.lands.data.event.land;

import com.google.gson.JsonObject;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.common.json.data.event.EventData;
import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;

/**
 * Event payload naming a land by ULID. The JSON constructor reads the base from json2 and the land
 * from json.
 */
public class LandData extends EventData<ClaimedLand> {
    public final UlidValue land;

    public LandData(@NotNull ClaimedLand land) {
        super(land);
        this.land = land.getUlidKey();
    }

    public LandData(@NotNull JsonObject json2, @NotNull JsonObject json) {
        super(json2);
        this.land = UlidValue.parse(json.get("land").getAsString());
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("land", this.land.toString());
        return json;
    }
}
