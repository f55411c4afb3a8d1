/*
 * Handles the info subcommand. It resolves a land either from the optional argument or, failing
 * that, from the land at the player's position, and opens an ObjectInfoMenu for it. When neither
 * gives a land, the player gets the wilderness message and the command returns false.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.nation.argument.CommandArgumentType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;
import me.selsarel.lands.util.command.base.argument.ClaimFlagRef;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InfoCommand extends LandCommand {
    public InfoCommand() {
        super("info", false);
        // Marked not required, so getArgument can yield null when no land is named, and execute
        // then falls back to the player's location.
        setArguments(new ClaimFlagRef[]{
                new ClaimFlagRef(CommandArgumentType.LAND).setRequired(false)
        });
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] arguments) {
        @Nullable ClaimedLand land;
        try {
            land = (ClaimedLand) getArgument(sender, arguments, 0);
        } catch (InvalidInputException ex) {
            return false;
        }

        // The sender is cast straight to Player, so this path expects a player sender.
        Player player = (Player) sender;
        PlayerLandData senderData = CommandHelper.getLandPlayer(player.getUniqueId());
        // Example: running info with no argument while standing in a claimed land shows that land.
        // Standing outside any claim sends general.wilderness and returns false.
        if (land == null) {
            // choose player position if no land given.
            land = CommandHelper.getLandAt(player.getLocation());

            if (land == null) {
                // Nothing chosen.
                senderData.sendMessageKey("general.wilderness");
                return false;
            }
        }

        // display in menu
        new ObjectInfoMenu(senderData, senderData, land).open();
        return true;
    }
}
