/*
 * Teleports a player to the border of the enemy side in their current war. execute finds the
 * player's side and its war through WarCommand's helpers, then calls teleportToSpawn with the
 * enemy and attempt 0. teleportToSpawn is gated by tryStartAction, fetches a border coordinate for
 * the attempt index asynchronously, and builds a teleport with safe-Y search. When no highest
 * location is found, it retries with the next attempt index.
 */
package me.selsarel.lands.command.war;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.teleportation.Teleportation;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.map.SpawnType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.api.war.WarState;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class SpawnCommand extends me.selsarel.lands.command.war.WarCommand {

    public static CompletableFuture<me.selsarel.lands.command.war.SpawnCommand.SpawnResult> teleportToSpawn(SpawnType type, AbstractMemberHolder holder, LandPlayerBase landPlayer, boolean notify, int attempt) {
        // A rejected action gives an already completed SPAM result, and the player is only told
        // when notify is true. The returned SUCCESS means the teleport was built, not that it
        // finished; the outcome reaches the player only through the callback messages.
        return landPlayer.tryStartAction(ActionType.PLAYER_WAR_SPAWN_TELEPORT).failed(notify ? landPlayer : null) ? CompletableFuture.completedFuture(me.selsarel.lands.command.war.SpawnCommand.SpawnResult.SPAM) : holder.getBorderCoordinate(attempt).thenApply(coordinate -> {
                    // A null coordinate means the holder has no border coordinate for this attempt
                    // index, so the retry chain ends here.
                    if (coordinate == null) {
                        if (notify) {
                            landPlayer.sendMessage("wars.spawn.none", new String[]{"{enemy}"}, new String[]{holder.getWarName(landPlayer)});
                        }

                        landPlayer.setCurrentAction(ActionType.PLAYER_WAR_SPAWN_TELEPORT);
                        return me.selsarel.lands.command.war.SpawnCommand.SpawnResult.NO_SPAWN_SET;
                    } else {
                        (new Teleportation.Builder(type, landPlayer, coordinate)).setCallback(result -> LandsLogger.getScheduler().runTask(() -> {
                                landPlayer.setCurrentAction(ActionType.PLAYER_WAR_SPAWN_TELEPORT);
                                switch (result) {
                                    case NO_HIGHEST_LOC_FOUND:
                                        // retry with the next spawn candidate
                                        teleportToSpawn(type, holder, landPlayer, notify, attempt + 1);
                                        break;
                                    case SUCCESS:
                                        landPlayer.sendMessage("wars.spawn.success", new String[]{"{enemy}"}, new String[]{holder.getWarName()});
                                }

                            })).setFindSafeY(true).build();
                        return me.selsarel.lands.command.war.SpawnCommand.SpawnResult.SUCCESS;
                    }
                }).exceptionally(throwable -> {
                    LandsLogger.error("Failed to process wars spawn teleport.", throwable);
                    return null;
                });
    }

    public SpawnCommand() {
        super("spawn", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        Player player = (Player) sender;
        LandPlayerBase landPlayer = this.database.getLandPlayer(player);
        AbstractMemberHolder holder = this.getWarHolder(landPlayer);
        if (holder == null) {
            return false;
        } else {
            WarState state = this.getWarState(landPlayer, holder);
            if (state == null) {
                return false;
            } else {
                // The enemy of the player's side in this war is the holder whose border is used,
                // and attempt 0 starts from the first candidate.
                teleportToSpawn(SpawnType.WAR, (AbstractMemberHolder) state.getEnemy(holder), landPlayer, true, 0);
                return true;
            }
        }
    }

    public enum SpawnResult {
        SUCCESS,
        NO_SPAWN_SET,
        SPAM
    }
}
