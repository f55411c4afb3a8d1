/*
 * Carries the details of a land deletion as event data: the reason, the optional player behind it
 * and a broadcast flag, on top of what LandData stores. One constructor captures them from a live
 * ClaimedLand and the other rebuilds them from JSON. toJson writes the same keys back, so the two
 * stay symmetric.
 */
package me.selsarel.lands.data.event.land;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.core.util.JsonUtils;
import me.selsarel.lands.area.ClaimedLand;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LandDeleteData extends LandData {
    public final DeleteReason reason;
    @Nullable
    public final UUID player;
    public final boolean broadcast;

    public LandDeleteData(ClaimedLand land, @Nullable UUID playerUniqueId, DeleteReason reason, boolean broadcast) {
        super(land);
        this.player = playerUniqueId;
        this.broadcast = broadcast;
        this.reason = reason;
    }

    public LandDeleteData(JsonObject json2, JsonObject json) {
        super(json2, json);
        // The reason is stored by enum name, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        this.reason = DeleteReason.valueOf(json.get("reason").getAsString());
        this.player = JsonUtils.getUuid(json, "player");
        this.broadcast = json.get("broadcast").getAsBoolean();
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("reason", this.reason.toString());
        // A missing player is written as JSON null under the "player" key.
        json.addProperty("player", this.player == null ? null : this.player.toString());
        json.addProperty("broadcast", Boolean.valueOf(this.broadcast));
        return json;
    }
}
