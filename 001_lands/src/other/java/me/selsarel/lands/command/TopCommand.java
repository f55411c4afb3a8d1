/*
 * Opens a list menu of nations for the player, using the nation sorting context kept by the
 * plugin's sorting task.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.gui.list.NationListMenu;
import me.selsarel.lands.sorting.context.NationSortingContext;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TopCommand extends LandCommand {
    public TopCommand() {
        super("top", false);
    }

    @Override
    public boolean execute(@NotNull final CommandSender sender, final String[] arguments) {
        // The sender is cast to Player, so this command assumes it is run by a player.
        final Player player = (Player) sender;
        final Lands plugin = Lands.getPlugin();
        final PlayerLandData pl = plugin.getDatabase().getPlayerData(player);
        // getContext for Nation is cast to NationSortingContext, which the menu needs for its
        // ordering.
        new NationListMenu(pl, pl, (NationSortingContext) plugin.getSortingTask().getContext(Nation.class)).open();
        return true;
    }
}
