/*
 * Opens the land membership menu for the player with the plugin's sorted land list and the
 * category fixed to null, the same menu ListCommand builds.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.gui.membership.LandMembershipMenu;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TopCommand extends NationCommandBase {
    public TopCommand() {
        super("top", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;
        // The plugin instance is fetched once and used for both the database lookup and the
        // sorting task.
        Lands plugin = Lands.getPlugin();
        LandPlayerBase landPlayer = plugin.getDatabase().getLandPlayer(player);
        new LandMembershipMenu(landPlayer, landPlayer, plugin.getSortingTask().getSorted(Land.class), null).open();
        return true;
    }
}
