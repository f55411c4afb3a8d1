/*
 * Opens the claims menu for the land the player is currently editing, or returns false when there
 * is no such land. The sender is cast straight to a Player, so this command needs a player sender.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.gui.menu.claims.ClaimsMenu;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ClaimListCommand extends NationCommandBase {

    public ClaimListCommand() {
        super("claimlist", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        final Player player = (Player) sender;
        final LandPlayerBase landPlayer = database.getLandPlayer(player);
        final ClaimedLand land = landPlayer.getEditLandOrNull();

        // With no edited land, the command fails without opening a menu.
        if (land == null) return false;

        new ClaimsMenu(landPlayer, landPlayer, land).open();
        return true;
    }
}
