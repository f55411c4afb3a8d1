package me.selsarel.lands.command;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class UpkeepCommand extends NationCommandBase {

    public UpkeepCommand() {
        super("upkeep", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);

        // notifyUpkeep is only tried when upkeep is enabled. Upkeep being off and notifyUpkeep returning
        // false both end in "upkeep.none".
        if (LandsConfig.getInstance().isUpkeepEnabled(true) && landPlayer.notifyUpkeep(player, false, true)) {
            return true;
        } else {
            landPlayer.sendMessage("upkeep.none");
            return false;
        }
    }
}
