/*
 * Adds an optional player UUID to the nation event data. The player is null when none is given,
 * and toJson then writes JSON null under "player". The JSON constructor reads that key back
 * through JsonUtils.getUuid.
 */
package me.selsarel.lands.data.event.nation;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.selsarel.lands.core.util.JsonUtils;
import me.selsarel.lands.impl.nation.NationImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NationPlayerData
extends NationData {
    @Nullable
    public final UUID player;

    public NationPlayerData(NationImpl nation, @Nullable UUID player) {
        super(nation);
        this.player = player;
    }

    public NationPlayerData(@NotNull JsonObject json2, JsonObject json) {
        super(json2, json);
        this.player = JsonUtils.getUuid(json, "player");
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("player", this.player == null ? null : this.player.toString());
        return json;
    }
}
