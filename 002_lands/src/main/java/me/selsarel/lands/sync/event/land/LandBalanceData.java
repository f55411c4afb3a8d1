/*
 * Carries a land's new bank balance to the other servers. toJson adds the ULID and balance under
 * "land" and "balance" to the base JSON, and the JSON constructor reads those same keys back, so
 * the names on both sides must match.
 */
package me.selsarel.lands.sync.event.land;

import com.google.gson.JsonObject;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.common.json.data.event.EventData;
import me.selsarel.lands.util.UlidValue;

import org.jetbrains.annotations.NotNull;

/**
 * The bank balance of a land changed: the land's ULID and its new balance.
 */
public class LandBalanceData extends EventData<ClaimedLand> {

    public final UlidValue land;
    public final double balance;

    /**
     * The ULID and balance are read once here, so later balance changes to the land are not
     * carried.
     */
    public LandBalanceData(@NotNull ClaimedLand land) {
        super(land);
        this.land = land.getUlid();
        this.balance = land.getBalance();
    }

    public LandBalanceData(@NotNull JsonObject json2, @NotNull JsonObject json) {
        super(json2);
        this.land = UlidValue.parse(json.get("land").getAsString());
        this.balance = json.get("balance").getAsDouble();
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("land", land.toString());
        json.addProperty("balance", balance);
        return json;
    }
}
