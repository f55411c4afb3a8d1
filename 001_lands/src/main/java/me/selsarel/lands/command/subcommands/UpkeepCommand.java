/*
 * Sends the player's upkeep notice, or the upkeep.none message when upkeep is disabled or no
 * notice was sent.
 */
package me.selsarel.lands.command.subcommands;

import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class UpkeepCommand extends LandCommand {

    public UpkeepCommand() {
        super("upkeep", false);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;
        PlayerLandData landPlayer = database.getLandPlayer(player);

        // The && short-circuits, so sendUpkeepNotice runs only when isUpkeepAllowed(true) holds;
        // otherwise handled is false and the command returns false.
        boolean handled = LandsConfig.getInstance().isUpkeepAllowed(true) && landPlayer.sendUpkeepNotice(player, false, true);

        if (!handled) {
            landPlayer.sendLocalized("upkeep.none");
            return false;
        }

        return true;
    }
}
