package me.selsarel.lands.api.player.invite;

/**
 * What accepting an invite makes the receiver.
 */
public enum InviteIntent {
    TRUST,
    OWNER
}
