package me.selsarel.lands.api.membershiprequest;

import me.selsarel.lands.api.land.Land;

/**
 * A request of a land to join a nation.
 */
public interface NationMemberShipRequest extends MemberShipRequest {

    Land getLand();
}
