package me.selsarel.lands.api.events.land;

/**
 * Why a land, area or claim was deleted.
 */
public enum DeleteReason {
    DEFAULT,
    ADMIN,
    PLUGIN,
    INACTIVITY,
    UPKEEP,
    NO_CLAIMS,
    CAMP_EXPIRED,
    WAR_CAPTURED
}
