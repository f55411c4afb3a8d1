package me.selsarel.lands.api.war.player;

import me.selsarel.lands.api.player.LandPlayer;

import org.bukkit.scoreboard.Scoreboard;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * War cache held for a LandPlayer. The scoreboard is nullable in both directions: null may be set
 * and null may be returned.
 */
public interface WarPlayer {

    /*
    Returns the holder of this player cache object.
     */
	@NotNull LandPlayer getLandPlayer();

    /*
    Set a scoreboard to the player.
     */
	void setScoreboard(@Nullable Scoreboard scoreboard);

    /*
    Returns the set scoreboard.
     */
	@Nullable Scoreboard getScoreboard();

    /*
    Removes the war menu and gives the player the scoreboard they had before the war.
     */
	void removeMenuAndScoreboard(@Nullable Scoreboard originalScoreboard);
}
