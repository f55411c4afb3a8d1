package me.selsarel.lands.api.role.enums;

/**
 * Outcome of editing a member's role.
 */
public enum EditPlayerResponse {
    SUCCESS,
    FAILURE_ROLE_PRIORITY,
    /**
     * The role edited is the tenant role of a rented area.
     */
    FAILURE_TENANT
}
