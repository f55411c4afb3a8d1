/*
 * Toggles a player's area selection and registers the subcommands that work on it. The base
 * command creates a new PlayerSelection when the player's landStorageView is null, and otherwise
 * clears the selection. The inline "expand" subcommand shifts the selection's lower and upper
 * heights by given amounts, or with no numbers flips whether height adjustment is on.
 * AreaAssignCommand is added only when sub-areas are enabled in LandsConfig.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.command.land.AreaAssignCommand;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class SelectionCommand extends NationCommandBase {
    public SelectionCommand() {
        super("selection", false);
        setSelfExecutable(true);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);

        // Toggles the selection: start a new one or clear the existing one
        if (landPlayer.landStorageView == null) {
            // The new selection object is not stored by this method.
            new PlayerSelection(landPlayer, true, true, true);
        } else {
            // The cast selects the PlayerSelection overload of setPlayerSelection for the null
            // argument.
            landPlayer.setPlayerSelection((PlayerSelection) null, true);
        }

        return true;
    }

    @Override
    protected void registerSubCommands() {
        // The config is read when subcommands are registered, not on each execution.
        if (LandsConfig.getInstance().isSubAreasEnabled()) {
            addSubCommands(
                    new AreaAssignCommand().setInheritPermission(true)
            );
        }

        // Defined inline with two optional integer arguments, y-min and y-max, registered on it
        // below. It inherits the parent's permission and uses the inherited database field.
        addSubCommands(new NationCommandBase("expand", false) {

            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                Player player = (Player) sender;
                LandPlayerBase landPlayer = database.getLandPlayer(player);
                PlayerSelection selection = landPlayer.getSelectionRef();

                // Expanding needs an existing selection that also passes isValid(true). Either
                // failure ends with false.
                if (selection == null) {
                    landPlayer.sendMessage("selection.status.not-complete");
                    return false;
                }

                if (!selection.isValid(true)) {
                    return false;
                }

                Integer yMin;

                try {
                    yMin = (Integer) getArgument(player, args, 0);
                } catch (InvalidInputException ignored) {
                    return false;
                }

                Integer yMax;

                try {
                    yMax = (Integer) getArgument(player, args, 1);
                } catch (InvalidInputException ignored) {
                    return false;
                }

                // yMin is negated before moveLowerPos. So "expand 5 10" moves the lower position
                // by -5 and the upper by +10, and the message reports 5 and 10. yMax is only read
                // when yMin is given, and the message shows 0 when yMax is absent.
                if (yMin != null) {
                    selection.moveLowerPos(yMin * -1);

                    if (yMax != null) {
                        selection.moveUpperPos(yMax);
                    }

                    landPlayer.sendMessage("selection.expand.y", new String[]{"{y-min}", "{y-max}"}, new String[]{
                            String.valueOf(yMin), yMax == null ? "0" : String.valueOf(yMax)
                    });
                } else {
                    // With no numbers, the adjust-height flag is flipped and the message reflects
                    // the new value.
                    selection.setAdjustHeight(!selection.isAdjustHeight());

                    if (selection.isAdjustHeight()) {
                        landPlayer.sendMessage("selection.expand.enabled");
                    } else {
                        landPlayer.sendMessage("selection.expand.disabled");
                    }
                }

                return true;
            }
        }.addArguments(
                new ArgumentRegistry(CommandArgument.INTEGER, "y-min").setRequired(false),
                new ArgumentRegistry(CommandArgument.INTEGER, "y-max").setRequired(false)
        ).setInheritPermission(true));
    }
}
