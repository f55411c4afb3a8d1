/*
 * Handles accepting a nation's invitation on behalf of the land the player is editing. The player
 * must be able to edit that land. The invite comes from the named nation, or from the land's only
 * pending invite when no nation is given. Checks follow in order: the land's war (bypassable by
 * permission), that the land is a normal land, and the inviting nation's war (not bypassable).
 * Only then is the invite accepted and the nation marked as changed.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.api.exceptions.LandAlreadyInNationException;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.nation.argument.NationArguments;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.core.nation.NationLandInvite;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.framework.command.handler.argument.CommandArgument;
import me.selsarel.lands.framework.message.Messages2;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AcceptCommand extends NationCommand {
    public AcceptCommand() {
        super("accept", false);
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
            nation = (NationImpl) parseArgument(sender, arguments, 0);
        } catch (final InvalidInputException e) {
            return false;
        }

        final NationLandInvite invite;

        // A null nation means no argument was given, and the command tries to pick the invite
        // without one.
        if (nation == null) {
            // Picking an invite without a name works only when exactly one exists; for example,
            // with 0 or 2 pending invites the usage text is shown instead.
            if (land.getInvites().size() != 1) {
                sendUsage(sender);
                return false;
            } else {
                invite = (NationLandInvite) land.getInvites().iterator().next();
            }
        } else {
            invite = nation.findInvite(land);

            if (invite == null) {
                pl.sendMessage("nations.accept.none",
                        new String[]{"{nation}", "{land}"},
                        new String[]{arguments[0], land.getColorName()}
                );
                return false;
            }
        }

        final WarState warState = land.getWarState();

        // The land's own war blocks joining unless the player holds the war trust bypass
        // permission.
        if (warState != null && !player.hasPermission("lands.bypass.war.trust")) {
            pl.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{land.getColorName(), warState.getEnemy(land).getWarName()});
            return false;
        }

        if (land.getLandType() != LandType.LAND) {
            Messages2.get().send(player, ChatColor.RED + "You can only add normal lands to a nation.");
            return false;
        }

        // A war of the inviting nation has no bypass, unlike the land's war check above.
        final WarState state = invite.nation.getWarState();

        if (state != null) {
            pl.sendMessage("nations.accept.war", new String[]{"{nation}", "{object}"}, new String[]{invite.nation.getColorName(), state.getEnemy(invite.nation).getWarName()});
            return false;
        }

        try {
            // A false result ends silently; any message is left to acceptFor.
            if (!invite.acceptFor(player)) {
                return false;
            }
        } catch (LandAlreadyInNationException ex) {
            // land.nation is the nation the land already belongs to, shown as the reason the
            // accept failed.
            pl.sendMessage("nations.accept.already",
                    new String[]{"{land}", "{nation}"},
                    new String[]{land.getColorName(), land.nation.getColorName()}
            );
            return false;
        }

        sendNationMessage(pl, "success", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), invite.nation.getColorName()});
        invite.getNation().setUserInteractionChange();
        return true;
    }
}
