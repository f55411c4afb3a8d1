/*
 * A membership request made by a player, which is used for land requests and identified by the
 * player's UUID. toJson adds the UUID string under "player" next to the base "time" entry. The
 * display name and head item are looked up on each call in the name cache reached through
 * LandsLogger.getLands().
 */
package me.selsarel.lands.impl.membershiprequest;

import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.util.UUID;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.api.membershiprequest.LandMemberShipRequest;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class PlayerMemberShipRequest extends BaseMemberShipRequest implements LandMemberShipRequest {

    private final UUID playerId;

    public PlayerMemberShipRequest(UUID playerId, Timestamp time) {
        super(time);
        this.playerId = playerId;
    }

    @Override
    public JsonObject toJson() {
        JsonObject object = super.toJson();
        object.addProperty("player", playerId.toString());
        return object;
    }

    @Override
    public String getName() {
        return LandsLogger.getLands().getNameCache().getName(playerId);
    }

    @Override
    public int hashCode() {
        return playerId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Only the UUID counts, and the timestamp is ignored, which is consistent with hashCode.
        // Repeat requests from one player are therefore equal.
        return o instanceof PlayerMemberShipRequest && ((PlayerMemberShipRequest) o).playerId.equals(this.playerId);
    }

    @Override
    public ItemStack getItem() {
        return LandsLogger.getLands().getNameCache().getHead(playerId);
    }

    @NotNull
    @Override
    public UUID getPlayerUUID() {
        return playerId;
    }
}
