/*
 * Holds prepared map lines with an x, z pair. It shows them by teleporting the player in place
 * with a fixed yaw, then sending the lines between the map.top and map.bottom messages.
 */
package me.selsarel.lands.map;

import java.util.Collection;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jetbrains.annotations.NotNull;

public class MapTeleporter {

	private final Collection<String> lines;
	public final int x, z;

	public MapTeleporter(Collection<String> lines, int x, int z) {
		this.lines = lines;
		this.x = x;
		this.z = z;
	}

	public void show(@NotNull final LandPlayerBase landPlayer) {
		final Player player = landPlayer.getPlayer();
		final Location location = player.getLocation();
		// Only the yaw changes, so the teleport turns the player without moving them.
		location.setYaw(-175F);

		LandsLogger.prepareTeleport();
		LandsLogger.getTeleporter().teleport(player, location, PlayerTeleportEvent.TeleportCause.PLUGIN);

		final Messages messages = landPlayer.getMessages();
		player.sendMessage(messages.getString("map.top"));
		lines.forEach(player::sendMessage);
		player.sendMessage(messages.getString("map.bottom"));
	}
}
