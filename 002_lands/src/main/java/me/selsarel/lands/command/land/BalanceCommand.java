/*
 * Shows the balance of a land to the sender. An optional land argument is read first, and the
 * sender's currently edited land is used when none is given; a parse error or having no land at
 * all ends the command with false before any message is sent.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BalanceCommand extends NationCommandBase {

    public BalanceCommand() {
        super("balance", true);
        addArguments(new ArgumentRegistry[]{
                new ArgumentRegistry<>(InputArguments.LAND)
                        .setRequired(false)
        });
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        @Nullable ClaimedLand land;
        try {
            // A parse error stops the command here. A null result means no land was given and
            // falls through to the fallback below.
            land = (ClaimedLand) parseArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        LandPlayerBase landPlayer = database.getSenderPlayer(sender);

        if (land == null) {
            land = landPlayer.getEditLandOrNull();
            if (land == null) return false;
        }

        // The {balance} placeholder gets the land's display form of its balance, and {land} gets
        // its coloured name.
        landPlayer.sendMessage("balance", new String[]{"{balance}", "{land}"},
                new String[]{land.getBalanceDisplay(), land.getColorName()});
        return true;
    }
}
