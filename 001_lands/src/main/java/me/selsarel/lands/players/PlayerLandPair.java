/*
 * Pairs an area with a player in two final fields; the area is stored in the field land.
 */
package me.selsarel.lands.players;

import me.selsarel.lands.area.AbstractArea;

import org.bukkit.entity.Player;

public class PlayerLandPair {

    public final AbstractArea land;
    public final Player player;

    public PlayerLandPair(AbstractArea area, Player player) {
        this.land = area;
        this.player = player;
    }
}
