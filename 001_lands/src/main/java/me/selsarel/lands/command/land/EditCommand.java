/*
 * Selects the land a sender will edit: the parsed optional land argument or, for players without
 * one, the land they stand on. Players who are not trusted there and lack lands.admin.land_edit
 * are refused. On success the edit land is stored, an interaction change is marked and a
 * confirmation is sent.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.nation.argument.CommandArgumentType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.command.map.user.PlayerUser;
import me.selsarel.lands.util.command.framework.argument.Argument;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command to select the land to edit: the given land or the land the player is standing on.
 * Example: /lands edit [land]
 */
public class EditCommand extends LandCommand {

    public EditCommand() {
        super("edit", true);

        setArguments(new Argument[]{
                new Argument(CommandArgumentType.LAND).setRequired(false)
        });
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        @Nullable ClaimedLand land;

        try {
            land = (ClaimedLand) parseArgument(sender, args, 0);
        } catch (InvalidInputException e) {
            // Invalid input ends the command without further messages here; an omitted argument
            // instead leaves land null.
            return false;
        }

        PlayerLandData data = landsData.getSenderData(sender);

        if (land == null) {
            // Non-player senders have no position, so they must name the land or get the usage
            // text.
            if (!(sender instanceof Player)) {
                sendUsage(sender);
                return false;
            }

            // Getting land player is standing on
            Player player = (Player) sender;
            land = landsData.getLandAt(player.getLocation());

            if (land == null) {
                data.sendSimpleMessage("general.wilderness");
                return false;
            }
        }

        // Checking trust
        if (data instanceof PlayerUser && !land.isTrusted(data.getUID()) && !data.hasPermission("lands.admin.land_edit")) {
            data.sendMessage("general.noaccess.untrusted", new String[]{"{land}", "{bypass}"}, new String[]{land.getColorName(), "lands.admin.land_edit"});
            return false;
        }

        // This is reached only by trusted players, holders of lands.admin.land_edit, or sender
        // data that is not a PlayerUser.
        data.setEditLand(land);
        data.setUserInteractionChange();

        // Sending success message
        data.sendMessage("edit.success", new String[]{"{land}"}, new String[]{land.getColorName()});
        return true;
    }
}
