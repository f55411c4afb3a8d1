package me.selsarel.lands.sync.event.land;

import com.google.gson.JsonObject;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.data.event.land.LandData;

import org.jetbrains.annotations.NotNull;

/**
 * A land was created; the other servers load it from the database.
 */
public class LandCreateData extends LandData {

    public LandCreateData(@NotNull ClaimedLand land) {
        super(land);
    }

    public LandCreateData(@NotNull JsonObject json2, @NotNull JsonObject json) {
        super(json2, json);
    }
}
