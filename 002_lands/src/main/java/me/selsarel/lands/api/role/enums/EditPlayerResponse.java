package me.selsarel.lands.api.role.enums;

/**
 * Outcome of editing a member's role.
 */
public enum EditPlayerResponse {
    SUCCESS,
    FAILURE_ROLE_PRIORITY
}
