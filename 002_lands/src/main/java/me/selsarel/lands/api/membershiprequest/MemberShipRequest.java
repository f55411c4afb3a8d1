package me.selsarel.lands.api.membershiprequest;

import java.sql.Timestamp;

/**
 * A request to join a land or nation.
 */
public interface MemberShipRequest {

    /**
     * When the request was made.
     */
    Timestamp getTime();
}
