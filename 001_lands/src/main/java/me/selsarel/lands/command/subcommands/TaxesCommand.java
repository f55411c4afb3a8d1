/*
 * Asks the player's land data to send the tax notice, and sends taxes.none and returns false when
 * it reports nothing was sent.
 */
package me.selsarel.lands.command.subcommands;

import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TaxesCommand extends LandCommand {

    public TaxesCommand() {
        super("taxes", false);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, String[] args) {
        // The cast assumes the sender is a player.
        Player player = (Player) sender;
        PlayerLandData landPlayer = database.getLandPlayer(player);

        if (!landPlayer.sendTaxNotice(player, false)) {
            landPlayer.sendLocalized("taxes.none");
            return false;
        }

        return true;
    }
}
