/*
 * Event data that identifies a nation by its ULID. The ULID is taken from a live NationImpl or
 * parsed from the "nation" string in JSON, and toJson writes it back under that key; subclasses
 * add their own fields after calling these constructors.
 */
package me.selsarel.lands.data.event.nation;

import com.google.gson.JsonObject;

import me.selsarel.lands.common.json.data.event.EventData;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.impl.nation.NationImpl;

import org.jetbrains.annotations.NotNull;

public class NationData extends EventData<NationImpl> {
    public final UlidValue nation;

    public NationData(@NotNull JsonObject json2, JsonObject json) {
        super(json2);
        this.nation = UlidValue.parse(json.get("nation").getAsString());
    }

    public NationData(NationImpl nation) {
        super(nation);
        this.nation = nation.getUlid();
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("nation", this.nation.toString());
        return json;
    }
}
