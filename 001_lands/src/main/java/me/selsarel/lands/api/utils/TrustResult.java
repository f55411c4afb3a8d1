package me.selsarel.lands.api.utils;

/**
 * Outcome of a trust or invite attempt. Only the two SUCCESS_ constants mean it worked; every
 * other constant names why it failed.
 */
public enum TrustResult {

	FAILURE_SELF, // can't invite/trust/action yourself
	FAILURE_ACCESS, // no permission to trust/invite/action
	FAILURE_ALREADY, // player already trusted/invited
	FAILURE_MAX_MEMBERS, // land has max members already
	FAILURE_BANNED, // player is banned from land
	FAILURE_WAR, // player can't be invited because of war
	FAILURE_OWN_LAND, // player can't become a trusted member because he owns lands in this world
	FAILURE_PLAYER_MAX_LANDS, // the player has reached max land amount
	FAILURE_ALREADY_INVITED,
	FAILURE_PLUGIN, // prevented by other plugin
	FAILURE_OFFLINE, // player is offline
	FAILURE_PLAYER_FLAG_RECEIVE_INVITES, // invited player has receiving invites disabled
	SUCCESS_INVITED,
	SUCCESS_TRUSTED,
	
}
