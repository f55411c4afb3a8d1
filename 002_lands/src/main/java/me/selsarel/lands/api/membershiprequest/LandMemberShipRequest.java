package me.selsarel.lands.api.membershiprequest;

import java.util.UUID;

/**
 * A request of a player to join a land.
 */
public interface LandMemberShipRequest extends MemberShipRequest {

    UUID getPlayerUUID();
}
