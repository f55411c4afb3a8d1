/*
 * Tells the other servers that a land's or nation's relations changed, carrying only its ULID and
 * none of the allies or enemies. toJson writes the ULID under "holder" on top of the base JSON,
 * and the JSON constructor reads that key back from its second object.
 */
package me.selsarel.lands.sync.event.memberholder;

import com.google.gson.JsonObject;

import me.selsarel.lands.common.json.data.event.EventData;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;

/**
 * The allies or enemies of a land or nation changed: its ULID.
 */
public class RelationsChangedEvent extends EventData<AbstractMemberHolder> {

    public final UlidValue memberHolderUlid;

    public RelationsChangedEvent(@NotNull AbstractMemberHolder holder) {
        super(holder);
        this.memberHolderUlid = holder.getUlid();
    }

    public RelationsChangedEvent(@NotNull JsonObject json2, @NotNull JsonObject json) {
        super(json2);
        this.memberHolderUlid = UlidValue.parse(json.get("holder").getAsString());
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("holder", memberHolderUlid.toString());
        return json;
    }
}
