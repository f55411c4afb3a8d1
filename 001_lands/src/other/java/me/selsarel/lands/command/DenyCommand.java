/*
 * Handles declining a nation's invitation for the land the player is editing. It resolves the
 * invite the same way as accepting: from the named nation, or from the land's only pending invite
 * when no nation is given. It then denies that invite. No war or land type checks apply before
 * denying.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.nation.argument.NationArguments;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.core.nation.NationLandInvite;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.framework.command.handler.argument.CommandArgument;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DenyCommand extends NationCommand {
    public DenyCommand() {
        super("deny", false);
        addArguments(new CommandArgument[]{
                new CommandArgument(NationArguments.nationInviteArgument).setRequired(false)
        });
    }

    @Override
    public boolean execute(@NotNull final CommandSender sender, final String[] arguments) {
        final Player player = (Player) sender;
        final PlayerLandData pl = database.getLandPlayer(player.getUniqueId());
        // A null edit land ends the command without a message here.
        final ClaimedLand land = pl.getConfiguredEditLand();

        if (land == null) {
            return false;
        }

        if (!land.canEditLand(pl)) {
            pl.sendMessage("general.noaccess.owner", new String[]{"{land}"}, new String[]{land.getColorName()});
            return false;
        }

        final @Nullable NationImpl nation;

        try {
            // parseArgument sends its own error on bad input; a null result means no nation was
            // given.
            nation = (NationImpl) parseArgument(sender, arguments, 0);
        } catch (final InvalidInputException e) {
            return false;
        }

        final NationLandInvite invite;

        if (nation == null) {
            // Without a nation name, only a single pending invite can be denied; 0 or several
            // invites show the usage text.
            if (land.getInvites().size() != 1) {
                sendUsage(sender);
                return false;
            } else {
                invite = (NationLandInvite) land.getInvites().iterator().next();
            }
        } else {
            invite = nation.findInvite(land);

            if (invite == null) {
                // This reuses the accept command's "none" message and echoes the raw typed
                // argument as the nation.
                pl.sendMessage("nations.accept.none",
                        new String[]{"{nation}", "{land}"},
                        new String[]{arguments[0], land.getColorName()}
                );
                return false;
            }
        }

        // Only the invite is denied here; the land's membership is not touched.
        invite.deny();
        pl.sendMessage("nations.deny.success", new String[]{"{nation}"}, new String[]{invite.getNation().getColorName()});
        return true;
    }
}
