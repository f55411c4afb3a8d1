/*
 * Handles the unstuck command, which teleports a player out of a claimed land to the nearest
 * wilderness. Checks run in order: the player must stand in a land, the unstuck cooldown must
 * allow it, and the PLAYER_UNSTUCK action must start. The teleport runs asynchronously and the
 * command returns true before it finishes. The cooldown is saved only after a successful teleport.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.map.SpawnType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.teleportation.Teleportation.TeleportResult;
import me.selsarel.lands.util.SpawnUtil;
import me.selsarel.lands.api.player.PlayerCooldown;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class UnstuckCommand extends NationCommandBase {

    public UnstuckCommand() {
        super("unstuck", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        Player passed = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(passed);

        // A player already in the wilderness has nothing to get out of, so the command stops with
        // general.wilderness.
        if (Lands.getPlugin().getDatabase().getLandAt(passed.getLocation()) == null) {
            landPlayer.sendMessage("general.wilderness");
            return false;
        }

        // The cooldown is checked before the action starts, so a player still on cooldown never
        // takes the action slot.
        if (!Cooldowns.checkCooldown(PlayerCooldown.UNSTUCK, landPlayer)) {
            return false;
        }

        if (landPlayer.tryStartAction(ActionType.PLAYER_UNSTUCK).failed(landPlayer)) {
            return false;
        }

        // The callback receives the teleport result; only SUCCESS saves the cooldown and sends
        // unstuck.success.
        SpawnUtil.teleportToWilderness(SpawnType.UNSTUCK, landPlayer, 0.0, true, (s) -> {
            if (s == TeleportResult.SUCCESS) {
                Cooldowns.saveCooldown(PlayerCooldown.UNSTUCK, passed);
                landPlayer.sendMessage("unstuck.success");
            }

            // setCurrentAction runs for every teleport result so the action is always released,
            // including on failure.
            landPlayer.setCurrentAction(ActionType.PLAYER_UNSTUCK);
        }).handle((result, throwable) -> {
            // handle logs an exception from the teleport future and completes with null, so the
            // failure does not propagate.
            if (throwable != null) {
                LandsLogger.error("Failed to teleport to nearest wilderness for unstuck", throwable);
            }

            return null;
        });
        return true;
    }
}
