package me.selsarel.lands.command.nation;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.gui.list.NationListMenu;
import me.selsarel.lands.sorting.context.NationSortingContext;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ListCommand extends NationCommand {
    public ListCommand() {
        super("list", false);
    }

    @Override
    public boolean execute(@NotNull final CommandSender sender, final String[] arguments) {
        // The cast has no check. This opens the same nation list menu as TopCommand, but the class
        // extends NationCommand instead.
        final PlayerLandData pl = Lands.getPlugin().getDatabase().getPlayerData((Player) sender);
        new NationListMenu(pl, pl, (NationSortingContext) Lands.getPlugin().getSortingTask().getContext(Nation.class)).open();
        return true;
    }
}
