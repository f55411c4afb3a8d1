/*
 * A membership request made by a claimed land, which is used for nation requests. toJson adds the
 * land's ULID string under "land" next to the base "time" entry. The display item and the name
 * come from the land itself.
 */
package me.selsarel.lands.impl.membershiprequest;

import com.google.gson.JsonObject;

import java.sql.Timestamp;

import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.membershiprequest.NationMemberShipRequest;
import me.selsarel.lands.area.ClaimedLand;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class LandMemberShipRequestImpl extends BaseMemberShipRequest implements NationMemberShipRequest {

    private final ClaimedLand land;

    public LandMemberShipRequestImpl(ClaimedLand land, Timestamp time) {
        super(time);
        this.land = land;
    }

    @Override
    public JsonObject toJson() {
        JsonObject object = super.toJson();
        object.addProperty("land", land.getUlid().toString());
        return object;
    }

    @Override
    public boolean equals(Object other) {
        // Only the land counts, and the timestamp is ignored. Two requests from the same land at
        // different times are therefore equal, and with the matching hashCode a set holds at most
        // one request per land.
        return other instanceof LandMemberShipRequestImpl && ((LandMemberShipRequestImpl) other).land.equals(this.land);
    }

    @Override
    public ItemStack getItem() {
        return land.getIconOrOwnerHead();
    }

    @NotNull
    @Override
    public Land getLand() {
        return getLandData();
    }

    @NotNull
    public ClaimedLand getLandData() {
        return land;
    }

    @Override
    public String getName() {
        return land.getName();
    }

    @Override
    public int hashCode() {
        return land.hashCode();
    }
}
