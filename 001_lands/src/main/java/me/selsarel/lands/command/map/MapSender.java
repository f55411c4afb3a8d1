/*
 * Prints a fixed set of map lines to a player between a top and bottom message, after queuing a
 * teleport that turns the player to a set yaw. The rows and columns are stored but not used when
 * sending.
 */
package me.selsarel.lands.command.map;

import java.util.Collection;

import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.message.Messages2;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class MapSender {

    public final int mapRows;
    public final int mapColumns;
    private final Collection<String> lines;

    public MapSender(Collection<String> lines, int mapRows, int mapColumns) {
        this.lines = lines;
        this.mapRows = mapRows;
        this.mapColumns = mapColumns;
    }

    public void sendMap(PlayerLandData landPlayer) {
        Player player = landPlayer.getPlayer();
        Location location = player.getLocation();
        // The location is read before the task is queued, so the player returns to the spot and
        // pitch they had at call time, only with a yaw of -175. The map messages below are sent at
        // once and do not wait for this teleport to run.
        LandsLog.getScheduler().runTaskAtEntity(player, () -> {
            location.setYaw(-175);
            player.teleport(location);
        }, null);
        Messages2 messages = landPlayer.getMessages();
        player.sendMessage(messages.getString("map.top"));
        lines.forEach(player::sendMessage);
        player.sendMessage(messages.getString("map.bottom"));
    }

}
