package me.selsarel.lands.api.player.invite;

/**
 * An invite to be trusted in a land or one of its areas.
 */
public interface TrustInvite extends Invite {
}
