/*
 * Opens the invites list GUI for the player running the command, passing the same LandPlayerBase
 * as both InvitesList arguments.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.gui.list.InvitesList;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class InvitesCommand extends NationCommandBase {
    public InvitesCommand() {
        super("invites", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);
        // The list is opened right after it is built, and the command keeps no reference to it.
        new InvitesList(landPlayer, landPlayer).open();
        return true;
    }
}
