/*
 * Opens a menu listing all nations in the order kept by the plugin's sorting task, for the player
 * who ran the command.
 */
package me.selsarel.lands.command.nation;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.gui.membership.NationMenu;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ListCommand extends NationCommand {
    public ListCommand() {
        super("list", false);
    }

    @Override
    public boolean execute(@NotNull final CommandSender sender, final String[] arguments) {
        // The sender is cast to Player, so this command assumes it is run by a player.
        final LandPlayerBase pl = Lands.getPlugin().getDatabase().getLandPlayer((Player) sender);
        new NationMenu(pl, pl, Lands.getPlugin().getSortingTask().getSorted(Nation.class)).open();
        return true;
    }
}
