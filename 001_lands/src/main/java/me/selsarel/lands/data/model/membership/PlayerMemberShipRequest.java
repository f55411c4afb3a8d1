/*
 * Membership request made by a player and identified by UUID alone, so equality and hash ignore
 * the timestamp.
 */
package me.selsarel.lands.data.model.membership;

import java.util.UUID;

import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.api.membershiprequest.LandMemberShipRequest;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class PlayerMemberShipRequest extends MemberShipRequestBase implements LandMemberShipRequest {

    private final UUID uid;

    public PlayerMemberShipRequest(UUID uid, long timeStamp) {
        super(timeStamp);
        this.uid = uid;
    }

    @Override
    public String getName() {
        // The name and the head item below are looked up in the plugin's storage on each call and
        // are not stored in the request.
        return LandsLog.getInstance().getStorage().getName(uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof PlayerMemberShipRequest && ((PlayerMemberShipRequest) object).uid.equals(uid);
    }

    @Override
    public ItemStack getItem() {
        return LandsLog.getInstance().getStorage().getPlayerHead(uid);
    }

    @Override
    @NotNull
    public UUID getUID() {
        return uid;
    }
}
