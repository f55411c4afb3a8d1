/*
 * Opens the land membership menu over the lands in the order held by the plugin's sorting task,
 * optionally narrowed to one category. The only argument, the category, is optional, and a parse
 * failure ends the command with false before any menu opens.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.gui.membership.LandMembershipMenu;
import me.selsarel.lands.area.LandCategoryData;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListCommand extends NationCommandBase {

    public ListCommand() {
        super("list", false);
        addArguments(
                new ArgumentRegistry(
                        InputArguments.CATEGORY
                ).setRequired(false)
        );
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        @Nullable LandCategoryData category;

        try {
            // An InvalidInputException means the category text could not be used, so nothing is
            // shown.
            category = (LandCategoryData) getArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        Player player = (Player) sender;
        LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getLandPlayer(player);
        // getSorted(Land.class) supplies the already-sorted land list, and the category, which may
        // be null, is passed through unchanged.
        new LandMembershipMenu(landPlayer, landPlayer, Lands.getPlugin().getSortingTask().getSorted(Land.class), category).open();
        return true;
    }
}
