/*
 * Opens the object info menu for a land, either the one named by the optional argument or the one
 * at the sender's location. An unparsable argument ends the command with false, and wilderness
 * with no argument sends a message instead.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.gui.admin.relations.ObjectInfoMenu;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class InfoCommand extends NationCommandBase {

	public InfoCommand() {
		super("info", false);
		addArguments(new ArgumentRegistry(InputArguments.LAND).setRequired(false));
	}

	@Override
	public boolean execute(@NotNull CommandSender sender, String[] args) {
		ClaimedLand land;
		try {
			land = parseArgument(sender, args, 0);
		} catch (InvalidInputException ignored) {
			return false;
		}

		// The Player is needed for the location fallback and as the viewer of the menu.
		Player player = ((Player) sender);

		LandPlayerBase landPlayer = database.getLandPlayer(player);

		// without a land argument, use the land at the player's location
		if (land == null) {
			land = database.getLandAt(player.getLocation());

			if (land == null) {
				landPlayer.sendMessage("general.wilderness");
				return false;
			}
		}

		new ObjectInfoMenu(landPlayer, landPlayer, land).open();
		return true;
	}
}
