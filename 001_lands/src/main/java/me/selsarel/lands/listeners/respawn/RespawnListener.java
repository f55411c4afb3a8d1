/*
 * Chooses where a player respawns inside claimed worlds. A bed or anchor respawn is kept unless it
 * lies in an area the player may not enter, in which case the world spawn is used. Any other
 * respawn is moved to the spawn of the land found with the EDIT lookup mode, but only if that
 * land's teleport check succeeds.
 */
package me.selsarel.lands.listeners.respawn;

import java.util.Objects;

import me.selsarel.lands.utils.TeleportHelper;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.listeners.LandsListener;
import me.selsarel.lands.api.land.enums.LandGetMode;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

public class RespawnListener extends LandsListener implements Listener {

    /**
     * HIGHEST priority lets this choice override respawn locations set by lower-priority
     * listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        ClaimedWorld world = instance.getClaimedWorld(event.getPlayer().getWorld());
        if (world == null) return;

        Player player = event.getPlayer();
        PlayerLandData playerLandData = instance.getPlayerLandData(player.getUniqueId());
        if (playerLandData == null) return;

        if (event.isBedSpawn() || event.isAnchorSpawn()) {
            AbstractArea area = world.getAreaAt(event.getRespawnLocation());
            if (area == null || area.canEnter(playerLandData, false)) return;

            event.setRespawnLocation(world.getWorld().getSpawnLocation());
        } else {
            ClaimedLand land = playerLandData.findLandByMode(LandGetMode.EDIT, false);
            if (land == null) return;

            if (land.checkTeleport(playerLandData, false) == TeleportHelper.TeleportResult.SUCCESS) {
                // A successful teleport check on a land with no spawn throws a
                // NullPointerException with the message spawn is null.
                event.setRespawnLocation(Objects.requireNonNull(land.getSpawn(), "spawn is null"));
            }
        }
    }
}
