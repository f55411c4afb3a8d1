/*
 * Enumerates the land, claim, trust, nation and teleport actions a player can take, each tagged
 * with whether it runs automatically.
 */
package me.selsarel.lands.map;

public enum ActionType {

	CREATE_LAND(false),
	CREATE_CAMP(false),

	SELECTION_CLAIM(false),
	SELECTION_UNCLAIM(false),
	FILL_CLAIM(false),

	AUTO_CLAIM(true),
	AUTO_UNCLAIM(true),

	CLAIM(false),
	CLAIM_FILL(false),
	CLAIM_RADIUS(false),
	CLAIM_MAP(false),

	UNCLAIM(false),
	UNCLAIM_RADIUS(false),
	UNCLAIM_ALL(false),

	ASSIGN_AREA(false),

	LAND_OR_AREA_DELETE(false),
	LAND_MERGE(false),
	LAND_SET_OWNER(false),

	PLAYER_TRUST(false),
	PLAYER_UNTRUST(false),

	NATION_DELETE(false),

	PLAYER_UNSTUCK(false),
	PLAYER_RTP(false),
	PLAYER_WAR_SPAWN_TELEPORT(false);

	/**
	 * True only for AUTO_CLAIM and AUTO_UNCLAIM; each constant fixes it through the constructor.
	 */
	public final boolean automatic;

	ActionType(boolean automatic) {
		this.automatic = automatic;
	}
}
