/*
 * Membership request made by a land and identified by that land alone. Equality and hash use only
 * the land, so two requests from the same land with different timestamps compare equal. The
 * display name and the icon item, or a default icon, come from the land.
 */
package me.selsarel.lands.data.model.membership;

import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.membershiprequest.NationMemberShipRequest;
import me.selsarel.lands.area.ClaimedLand;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class NationMemberShipRequestImpl extends MemberShipRequestBase implements NationMemberShipRequest {

    private final ClaimedLand land;

    public NationMemberShipRequestImpl(ClaimedLand land, long timestamp) {
        super(timestamp);
        this.land = land;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof NationMemberShipRequestImpl && ((NationMemberShipRequestImpl) object).land.equals(land);
    }

    @Override
    public ItemStack getItem() {
        return land.getIconOrDefault();
    }

    @Override
    @NotNull
    public Land getLand() {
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
