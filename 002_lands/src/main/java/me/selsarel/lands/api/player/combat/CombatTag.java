package me.selsarel.lands.api.player.combat;

import me.selsarel.lands.api.player.LandPlayer;

/**
 * Marks two players as in combat with each other for a while.
 */
public interface CombatTag {

    LandPlayer getAttacker();

    LandPlayer getTarget();

    /**
     * How long the tag lasts, in milliseconds.
     */
    long getDuration();

    /**
     * Milliseconds until the tag runs out.
     */
    long getTimeLeft();

    /**
     * Ends the tag now.
     */
    void remove();
}
