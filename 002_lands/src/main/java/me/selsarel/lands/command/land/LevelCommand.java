/*
 * Opens the level progress menu for the land the player is currently editing, and returns false
 * when there is none.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.gui.membership.LevelProgressMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class LevelCommand extends NationCommandBase {

    public LevelCommand() {
        super("level", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        final Player player = (Player) sender;
        final ClaimedLand land = database.getLandPlayer(player).getEditLandOrNull();

        // The player is looked up again below only after a land has been found.
        if (land == null) return false;
        final LandPlayerBase landPlayer = database.getLandPlayer(player);
        new LevelProgressMenu(landPlayer, landPlayer, land).open();
        return true;
    }
}
