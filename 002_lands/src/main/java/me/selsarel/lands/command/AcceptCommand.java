/*
 * Handles the accept subcommand, which lets a player join a land through a pending invite. execute
 * finds the invite from the optional land argument or, when none is given, from the player's
 * single pending invite. It then runs checkAccept and, only on SUCCESS, calls invite.accept.
 * checkAccept is public and static so other callers can apply the same owner, max-lands and ban
 * gates. A trusted accept is saved and published, and a level recalculation runs first when the
 * player was not trusted before.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.utils.TrustResult;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AcceptCommand extends NationCommandBase {

    public AcceptCommand() {
        super("accept", false);

        // The land argument is optional, so parseArgument can return null, which execute reads as
        // a request to use the only pending invite.
        addArguments(new ArgumentRegistry(InputArguments.INVITED_LAND).setRequired(false));
    }

    /**
     * Checks run in a fixed order (owner, max lands, ban), and the first failure sends its own
     * message and returns. Only SUCCESS lets an accept go ahead. When containsLand(parent) is
     * true, the owner and max-lands checks are skipped, but the ban check always runs.
     */
    public static AcceptResult checkAccept(@NotNull LandHolder holder, @NotNull LandPlayerBase landPlayer) {
        ClaimedLand parent = holder.getParent();

        if (!landPlayer.containsLand(parent)) {
            if (!LandsConfig.getInstance().getBoolean("land.invite.invite-owner")) {
                ClaimedLand other;

                if ((other = landPlayer.getOwningLandOrNull()) != null) {
                    landPlayer.sendMessage("accept.own-land", new String[]{"{land}"}, new String[]{other.getColorName()});
                    return AcceptResult.FAILURE_OWNER;
                }
            }

            int max = landPlayer.getMaxLands();
            // The count is compared with >=, so reaching the limit already blocks the accept: with
            // getMaxLands at 3 and the player in three lands they do not own, 3 >= 3 sends
            // accept.max.
            if (landPlayer.countUnownedLands() >= max) {
                landPlayer.sendMessage("accept.max", new String[]{"{max}"}, new String[]{String.valueOf(max)});
                return AcceptResult.FAILURE_MAX_LANDS;
            }
        }

        // The ban check sits outside the containsLand branch, so it applies even to a player who
        // already belongs to the parent land.
        if (holder.isBanned(landPlayer.getUID())) {
            landPlayer.sendMessage("accept.banned", new String[]{"{area}", "{land}"}, new String[]{holder.getSettings().getColorName(), parent.getColorName()});
            return AcceptResult.FAILURE_BANNED;
        }

        return AcceptResult.SUCCESS;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        Player player = (Player) sender;
        LandPlayerBase disposable = database.getLandPlayer(player);

        @Nullable ClaimedLand land;
        try {
            land = (ClaimedLand) parseArgument(sender, args, 0);
        } catch (InvalidInputException invalid) {
            // A parse failure ends the command with false, and no further message is sent here.
            return false;
        }

        AbstractInvite invite;
        if (land == null) {
            // Accept invite without specifying land
            if (disposable.getInvites().size() == 1) {
                invite = (AbstractInvite) disposable.getInvites().iterator().next();
            } else {
                sendUsage(sender);
                return false;
            }
        } else {
            // A null result means this land holds no invite for the player's UUID.
            invite = land.getInviteFor(player.getUniqueId());
            if (invite == null) {
                disposable.sendMessage("accept.not-exist", new String[]{"{land}"}, new String[]{land.getColorName()});
                return false;
            }
        }

        @NotNull LandHolder inviting = invite.getLandRecord();
        if (checkAccept(inviting, disposable) != AcceptResult.SUCCESS) {
            return false;
        }

        // Trust is read before accept because accept can change it; afterwards there would be no
        // way to tell whether this accept added the player.
        boolean was_trusted = invite.getLandImpl().isTrusted(player.getUniqueId());
        if (invite.accept(disposable) == TrustResult.SUCCESS_TRUSTED) {
            if (!was_trusted) {
                // Only a newly trusted player triggers a level recalculation, and the save and
                // publish are chained with thenCompose so they run after the calculation
                // completes.
                invite.getLandImpl().calculateLevelDefault().thenCompose(ign -> invite.saveAndPublishToRedis());
            } else {
                invite.saveAndPublishToRedis();
            }

            return true;
        }

        // Any TrustResult other than SUCCESS_TRUSTED ends with false and nothing is saved.
        return false;
    }

    /**
     * Results of checkAccept; each failure value names the check that stopped the accept.
     */
    public enum AcceptResult {
        SUCCESS,
        FAILURE_OWNER,
        FAILURE_MAX_LANDS,
        FAILURE_BANNED,
    }
}
