/*
 * Opens a nation menu for the player, listing nations in the order held by the plugin's sorting
 * task; the player is passed as both menu arguments, and the command always reports success.
 */
package me.selsarel.lands.command.nation;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.gui.membership.NationMenu;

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
        Lands plugin = Lands.getPlugin();
        LandPlayerBase landPlayer = plugin.getDatabase().getLandPlayer(player);

        new NationMenu(landPlayer, landPlayer, plugin.getSortingTask().getSorted(Nation.class)).open();
        return true;
    }
}
