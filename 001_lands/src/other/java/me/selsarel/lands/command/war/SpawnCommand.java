package me.selsarel.lands.command.war;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.location.LocationSnapshot;
import me.selsarel.lands.location.TeleportRequest;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class SpawnCommand extends SubCommand {

    public SpawnCommand() {
        super("spawn", false);
    }

    /**
     * Tries the spawn of holder at index i; the future completes with SUCCESS once a teleport is
     * scheduled, not when it lands, and with null if the lookup throws.
     */
    public static CompletableFuture<SpawnResult> teleportToSpawn(AbstractMemberHolder holder, PlayerLandData playerData, boolean showNoSpawn, int i) {
        return holder.getSpawnLocationAt(i).thenApply(location -> {
            if (location == null) {
                // Retries pass showNoSpawn on, so the "none" message also shows when a retry reaches an
                // index that has no location.
                if (showNoSpawn) {
                    playerData.sendMessage("wars.spawn.none", new String[]{"{enemy}"}, new String[]{holder.getWarName()});
                }

                return SpawnResult.NO_SPAWN_SET;
            }

            // on failure the next spawn location is tried
            LandsLog.getScheduler().runTaskAtEntity(playerData.getPlayer(), () -> {
                // The success message is sent only when the teleport reports true; a failed
                // teleport falls through to the retry with i + 1.
                new TeleportRequest(playerData, new LocationSnapshot(location), 0d, b -> {
                    if (!b) {
                        return;
                    }

                    playerData.sendMessage("wars.spawn.success", new String[]{"{enemy}"}, new String[]{holder.getWarName()});
                }, false, true, true, true, location2 -> true, () -> teleportToSpawn(holder, playerData, showNoSpawn, i + 1));
            }, null);

            return SpawnResult.SUCCESS;
        }).exceptionally((e) -> {
            LandsLog.log("Failed to process wars spawn teleport.", e);
            return null;
        });
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] ss) {
        Player player = (Player) sender;
        PlayerLandData playerData = CommandHelper.getPlayerData(player);
        AbstractMemberHolder holder = getHolder(playerData);

        if (holder == null) {
            return false;
        }

        WarState state = getWarState(playerData, holder);

        if (state == null) {
            return false;
        }

        // The teleport targets the enemy's spawns, not those of the sender's own holder.
        AbstractMemberHolder member = (AbstractMemberHolder) state.getEnemy(holder);
        teleportToSpawn(member, playerData, true, 0);
        return true;
    }

    public enum SpawnResult {
        SUCCESS,
        NO_SPAWN_SET
    }
}
