/*
 * Handles the "top" subcommand by casting the sender to a player, loading that player's land data
 * and opening a land list menu ordered by the land sorting that the plugin's sorting task
 * currently holds.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.gui.list.LandListMenu;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TopCommand extends LandCommand {

    public TopCommand() {
        super("top", false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;

        Lands plugin = Lands.getPlugin();
        PlayerLandData landPlayer = plugin.getDatabase().getPlayerLand(player);
        // The same player data fills both of the menu's first two parameters, and the last
        // argument is null.
        new LandListMenu(landPlayer, landPlayer, plugin.getSortingTask().getSorting(Land.class), null).open();
        return true;
    }
}
