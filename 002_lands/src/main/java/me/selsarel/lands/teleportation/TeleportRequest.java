/*
 * Message sent to another server when a teleport targets that server, carrying the destination,
 * the player id and the teleport type's name on top of the base request fields. One constructor
 * builds it from a live Teleportation and addresses it to the target's server. The other rebuilds
 * it from a received header and body, reading the same three keys that toJson writes.
 */
package me.selsarel.lands.teleportation;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.shared.network.message.request.Request;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;

import org.jetbrains.annotations.NotNull;

public class TeleportRequest extends Request<Teleportation> {

    public final OfflineBlockCoordinate destination;
    public final UUID playerId;
    public final String key;

    @NotNull
    @Override
    public JsonObject toJson() {
        JsonObject object = super.toJson();
        object.add("destination", destination.toJsonObject());
        object.addProperty("player", playerId.toString());
        object.addProperty("key", key);

        return object;
    }

    public TeleportRequest(JsonObject header, JsonObject body) {
        super(header);
        this.destination = OfflineBlockCoordinate.fromJson(body.getAsJsonObject("destination"));
        this.playerId = UUID.fromString(body.get("player").getAsString());
        this.key = body.get("key").getAsString();
    }

    public TeleportRequest(Teleportation teleportation) {
        super(teleportation.getTarget().getServerName(), teleportation);
        this.destination = teleportation.getTarget();
        this.playerId = teleportation.getLandPlayer().getUUID();
        // Only the type's toString travels, so the receiver gets a name rather than the enum
        // constant.
        this.key = teleportation.getType().toString();
    }

    public void sendTo(AreaFilter landPlayer) {
        LandsLogger.getInstance().getRequestHandler().handleTeleport(landPlayer, this);
    }
}
