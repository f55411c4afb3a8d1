/*
 * Holds a land area and a player together in two final fields, so both can be passed as one value.
 */
package me.selsarel.lands.listeners.context;

import me.selsarel.lands.area.AbstractArea;

import org.bukkit.entity.Player;

public class PlayerContext {

    public final AbstractArea land;
    public final Player player;

    public PlayerContext(AbstractArea land, Player player) {
        this.land = land;
        this.player = player;
    }

}
