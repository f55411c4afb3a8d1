// Stand-in for the server API: a player respawns; the server puts them at the respawn location
// the handlers leave.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerRespawnEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private Location respawnLocation;
    private final boolean bedSpawn;
    private final boolean anchorSpawn;

    /**
     * @param bedSpawn    true when the location is the player's bed
     * @param anchorSpawn true when the location is the player's respawn anchor
     */
    public PlayerRespawnEvent(@NotNull Player player, @NotNull Location respawnLocation, boolean bedSpawn, boolean anchorSpawn) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.anchorSpawn = anchorSpawn;
    }

    @NotNull
    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public void setRespawnLocation(@NotNull Location respawnLocation) {
        this.respawnLocation = respawnLocation;
    }

    public boolean isBedSpawn() {
        return bedSpawn;
    }

    public boolean isAnchorSpawn() {
        return anchorSpawn;
    }
}
