/*
 * Records a chunk unclaim as event data: the land and world ids from LandWorldData, plus the
 * optional player, the delete reason and the unclaim type. It can be built from a live
 * LandContainer or read back from JSON. toJson writes player, reason and unclaimType under the
 * keys the JSON constructor reads.
 */
package me.selsarel.lands.data.event.land.chunk;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.core.util.JsonUtils;
import me.selsarel.lands.area.model.LandContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChunkUnclaimData
extends LandWorldData {
    public final DeleteReason reason;
    public final UUID player;
    public final ChunkDeleteEvent.UnclaimType unclaimType;

    public ChunkUnclaimData(LandContainer container, @Nullable UUID uuid, DeleteReason reason, ChunkDeleteEvent.UnclaimType unclaimType) {
        super(container);
        this.player = uuid;
        this.reason = reason;
        this.unclaimType = unclaimType;
    }

    public ChunkUnclaimData(@NotNull JsonObject json2, JsonObject json) {
        super(json2, json);
        this.player = JsonUtils.getUuid(json, "player");
        // Both enums are stored by name, and valueOf throws IllegalArgumentException if a stored
        // name is not one of the constants.
        this.reason = DeleteReason.valueOf(json.get("reason").getAsString());
        this.unclaimType = ChunkDeleteEvent.UnclaimType.valueOf(json.get("unclaimType").getAsString());
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        // A null player becomes JSON null.
        json.addProperty("player", this.player == null ? null : this.player.toString());
        json.addProperty("reason", this.reason.toString());
        json.addProperty("unclaimType", this.unclaimType.toString());
        return json;
    }
}
