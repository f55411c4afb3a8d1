package me.selsarel.lands.api.player.claiming;

/**
 * Outcome of a claim: claimed, failed, or failed in a way that may be passed over.
 */
public enum ClaimResult {
    SUCCESS,
    FAILED,
    IGNOREABLE
}
