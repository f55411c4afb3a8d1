/*
 * Handles the "unstuck" subcommand, which teleports a player standing inside a claimed land out to
 * the wilderness. It refuses when the player is already outside every land or the unstuck cooldown
 * is still running.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.role.Cooldowns;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.utils.TeleportHelper;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class UnstuckCommand extends LandCommand {

    public UnstuckCommand() {
        super("unstuck", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;

        final PlayerLandData landPlayer = CommandHelper.getLandPlayer(player);

        if (!Lands.getPlugin().getDatabase().isInLand(player.getLocation())) {
            landPlayer.sendMessage("general.wilderness");
            return false;
        }

        if (!Cooldowns.checkCooldown(PlayerCooldown.UNSTUCK, landPlayer)) {
            return false;
        }

        // The cooldown is saved only in this callback and only on success, so a failed teleport
        // lets the player retry at once.
        TeleportHelper.teleportToWilderness(CommandHelper.getLandPlayer(player), 0, success -> {
            if (!success) {
                return;
            }

            Cooldowns.saveCooldown(PlayerCooldown.UNSTUCK, player);
            landPlayer.sendMessage("unstuck.success");
        });
        // Returns true once the teleport is requested, without waiting for the callback's outcome.
        return true;
    }
}
