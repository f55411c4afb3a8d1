package me.selsarel.lands.common.movement;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.internal.util.LocationSafety;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Moves players whose flight was taken from them in the air.
 */
public final class MovementHandler {

    private MovementHandler() {
    }

    /**
     * The player was flying or gliding when the plug-in took the flight away: they are set down
     * on the first spot below them that carries them, instead of falling. Nothing happens when
     * they already stand on it or there is none below them.
     */
    public static void onFlightStopped(@NotNull LandPlayerBase landPlayer) {
        Player player = landPlayer.getPlayer();

        if (player == null || !player.isOnline()) {
            return;
        }

        LandsLogger.getScheduler().runTaskAtEntity(player, () -> {
            Location location = player.getLocation();
            World world = location.getWorld();

            if (world == null) {
                return;
            }

            Chunk chunk = location.getChunk();

            for (int y = location.getBlockY(); y > world.getMinHeight(); y--) {
                Block feet = LocationSafety.getBlock(chunk, location.getBlockX(), y, location.getBlockZ());

                if (!LocationSafety.isSafe(chunk, feet, false)) {
                    continue;
                }

                if (y < location.getBlockY()) {
                    Location target = location.clone();
                    target.setY(y);
                    LandsLogger.getTeleporter().teleport(player, target, PlayerTeleportEvent.TeleportCause.PLUGIN);
                }

                return;
            }
        }, null);
    }
}
