/*
 * Opens an info menu for a nation. It uses the nation named in the optional argument, or, when
 * none is given, the sender's nation found through NationCommand.getNation. Invalid input or no
 * nation ends the command with false and opens no menu.
 */
package me.selsarel.lands.command.nation;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.command.argument.NationArguments;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InfoCommand extends NationCommand {

    public InfoCommand() {
        super("info", false);
        addArguments(new ArgumentRegistry(NationArguments.allNationsArg).setRequired(false));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);

        @Nullable NationImpl nation;
        try {
            // Position 0 holds the optional nation. Input that cannot be parsed throws and stops
            // here, while a null result is treated as "not given".
            nation = (NationImpl) getArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        // The fallback only runs without an argument, so a named nation is never replaced by the
        // sender's own.
        if (nation == null) {
            nation = NationCommand.getNation(landPlayer);

            if (nation == null) {
                return false;
            }
        }

        new ObjectInfoMenu(landPlayer, landPlayer, nation).open();
        return true;
    }

}
