/*
 * Handles the command by which a player accepts a pending land invite, with an optional land
 * argument to pick which invite. `execute` finds the invite and passes its land data to
 * `checkInvite`. `checkInvite` runs the owner, land-limit and ban checks, and sends the player a
 * message on each failure. Only a `SUCCESS` result from it lets `execute` call `invite.accept`,
 * and the command reports success only when that returns `SUCCESS_TRUSTED`.
 */
package me.selsarel.lands.command.land;

import me.selsarel.lands.util.command.argument.ref.ClaimFlagRef;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.utils.TrustResult;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandData;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.invite.BaseInvite;
import me.selsarel.lands.nation.argument.CommandArgumentType;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AcceptCommand extends LandCommand {

	public enum AcceptResult {
		SUCCESS,
		FAILURE_OWNER,
		FAILURE_MAX_LANDS,
		FAILURE_BANNED
	}

	public AcceptCommand() {
		super("accept", false);
		setArguments(new ClaimFlagRef[]{new ClaimFlagRef(CommandArgumentType.LAND).setRequired(false)});
	}

	/**
	 * The owner and limit checks run only when the player is not already in the land, and the ban
	 * check always runs. Each failing check sends its message before returning, so callers need
	 * not message the player again.
	 */
	public static AcceptResult checkInvite(LandData landData, PlayerLandData playerData) {
		ClaimedLand land = landData.getLand();

		if (!playerData.containsLand(land)) {
			// With this setting off, any player who has a main land is refused.
			if (!LandsConfig.getInstance().getBoolean("land.invite.invite-owner")) {
				ClaimedLand ownLand = playerData.getMainLand();

				if (ownLand != null) {
					playerData.sendMessage("accept.own-land", new String[]{"{land}"}, new String[]{ownLand.getColorName()});
					return AcceptResult.FAILURE_OWNER;
				}
			}

			int maxLands = playerData.getLandLimit();

			// The comparison is `>=`, so with a limit of 3 a count of 3 is already refused.
			if (playerData.countUntrustedLands() >= maxLands) {
				playerData.sendMessage("accept.max", new String[]{"{max}"}, new String[]{String.valueOf(maxLands)});
				return AcceptResult.FAILURE_MAX_LANDS;
			}
		}

		if (landData.isBanned(playerData.getUID())) {
			playerData.sendMessage("accept.banned", new String[]{"{area}", "{land}"},
					new String[]{landData.getArea().getColorName(), land.getColorName()});
			return AcceptResult.FAILURE_BANNED;
		}

		return AcceptResult.SUCCESS;
	}

	@Override
	public boolean execute(@NotNull CommandSender sender, String[] args) {
		Player player = (Player) sender;
		PlayerLandData playerData = CommandHelper.getLandPlayer(player.getUniqueId());
		BaseInvite invite;

		@Nullable ClaimedLand land;

		try {
			// An unparseable argument ends the command with false.
			land = (ClaimedLand) parseArgument(sender, args, 0);
		} catch (InvalidInputException e) {
			return false;
		}

		if (land == null) {
			// Without a land argument the single invite is used, so zero invites or two or more
			// show the usage instead.
			if (playerData.getInvites().size() != 1) {
				sendUsage(sender);
				return false;
			}

			invite = (BaseInvite) playerData.getInvites().iterator().next();
		} else {
			invite = land.getInvite(player.getUniqueId());

			if (invite == null) {
				playerData.sendMessage("accept.not-exist", new String[]{"{land}"}, new String[]{land.getColorName()});
				return false;
			}
		}

		if (checkInvite(invite.getLandData(), playerData) != AcceptResult.SUCCESS) {
			return false;
		}

		// Any other trust result, as well as any failed check above, returns false.
		return invite.accept(player) == TrustResult.SUCCESS_TRUSTED;
	}

}
