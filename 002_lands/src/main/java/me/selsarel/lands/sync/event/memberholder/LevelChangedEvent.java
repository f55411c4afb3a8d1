/*
 * Carries a land's or nation's new level to the other servers. The level is the index from
 * getLevelInfo at construction time; toJson stores it with the ULID under "level" and "holder",
 * the keys the JSON constructor reads back.
 */
package me.selsarel.lands.sync.event.memberholder;

import com.google.gson.JsonObject;

import me.selsarel.lands.common.json.data.event.EventData;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;

/**
 * A land or nation reached another level: its ULID and the index of the new level.
 */
public class LevelChangedEvent extends EventData<AbstractMemberHolder> {

    public final UlidValue memberHolderUlid;
    public final int level;

    public LevelChangedEvent(@NotNull AbstractMemberHolder holder) {
        super(holder);
        this.memberHolderUlid = holder.getUlid();
        this.level = holder.getLevelInfo().getIndex();
    }

    /**
     * The base class gets json2, while the ULID and level index are read from json.
     */
    public LevelChangedEvent(@NotNull JsonObject json2, @NotNull JsonObject json) {
        super(json2);
        this.memberHolderUlid = UlidValue.parse(json.get("holder").getAsString());
        this.level = json.get("level").getAsInt();
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("holder", memberHolderUlid.toString());
        json.addProperty("level", level);
        return json;
    }
}
