/*
 * Base event data for a land inside one world, holding the land's ULID and the world's ULID. The
 * live constructor pulls both from a LandContainer, the JSON constructor parses them from strings,
 * and toJson writes them back as strings.
 */
package me.selsarel.lands.data.event.land.chunk;

import com.google.gson.JsonObject;

import me.selsarel.lands.common.json.data.event.EventData;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.area.model.LandContainer;

import org.jetbrains.annotations.NotNull;

public class LandWorldData extends EventData<LandContainer> {
    public UlidValue land;
    public UlidValue worldUlid;

    public LandWorldData(LandContainer area) {
        super(area);
        this.land = area.getLandData().getUlid();
        this.worldUlid = area.getWorldInternal().getUlidKey();
    }

    public LandWorldData(@NotNull JsonObject json2, JsonObject json) {
        super(json2);
        this.land = UlidValue.parse(json.get("land").getAsString());
        // The key is "worldULID", not the field name, and toJson must keep the same spelling for
        // reads to match writes.
        this.worldUlid = UlidValue.parse(json.get("worldULID").getAsString());
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("land", this.land.toString());
        json.addProperty("worldULID", this.worldUlid.toString());
        return json;
    }
}
