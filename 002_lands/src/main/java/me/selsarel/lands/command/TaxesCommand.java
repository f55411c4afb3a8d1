package me.selsarel.lands.command;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TaxesCommand extends NationCommandBase {
    public TaxesCommand() {
        super("taxes", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);
        // A false result from notifyTaxes means there was nothing to show. Only then is "taxes.none"
        // sent and the command reports failure.
        if (!landPlayer.notifyTaxes(player, false)) {
            landPlayer.sendMessage("taxes.none");
            return false;
        }

        return true;
    }
}
