/*
 * Handles the edit subcommand, which sets the land the sender will edit. The target comes from the
 * optional land argument, or for a player from the land at their location; a non-player sender
 * must name one. An OnlineLandPlayer must be trusted in the land or hold lands.admin.land_edit.
 * The choice is then stored on the sender's player record, saved and published.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditCommand extends NationCommandBase {

    public EditCommand() {
        super("edit", true);

        addArguments(new ArgumentRegistry(InputArguments.PLAYER_LAND).setRequired(false));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        @Nullable ClaimedLand land;
        try {
            land = (ClaimedLand) parseArgument(sender, args, 0);
        } catch (InvalidInputException invalid) {
            return false;
        }

        LandPlayerBase menu = database.getSenderPlayer(sender);

        if (land == null) {
            // Without an argument a player falls back to the land they stand in; standing in the
            // wilderness ends with general.wilderness.
            if (sender instanceof Player player) {
                land = database.getLandAt(player.getLocation());
                if (land == null) {
                    menu.sendMessage("general.wilderness");
                    return false;
                }
            } else {
                sendUsage(sender);
                return false;
            }
        }

        // The trust and permission test applies only when the sender record is an
        // OnlineLandPlayer; other records skip it.
        if (menu instanceof OnlineLandPlayer && !land.isTrusted(menu.getUID()) && !menu.checkPermission("lands.admin.land_edit")) {
            menu.sendMessage("general.noaccess.untrusted", new String[]{"{land}", "{bypass}"}, new String[]{land.getColorName(), "lands.admin.land_edit"});
            return false;
        }

        menu.setEditLand(land);
        // Saving right after setEditLand persists and publishes the new edit target.
        menu.saveAndPublishToRedis();
        menu.sendMessage("edit.success", new String[]{"{land}"}, new String[]{land.getColorName()});
        return true;
    }
}
