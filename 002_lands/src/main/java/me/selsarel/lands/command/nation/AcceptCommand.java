/*
 * Lets a player who can edit their current land accept a nation's invitation on that land's
 * behalf. It resolves the editable land, then takes the invite from the optional nation argument
 * or, when none is given, from the land's only pending invite. Before joining, it refuses a land
 * that is in a war (unless the sender may bypass), a land not of the plain LAND type, and an
 * inviting nation that is at war. After a successful join it recalculates the inviting nation's
 * level and then saves and publishes the invite.
 */
package me.selsarel.lands.command.nation;

import java.util.Objects;

import me.selsarel.lands.api.exceptions.LandAlreadyInNationException;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.command.argument.NationArguments;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.impl.invite.LandNationInvite;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AcceptCommand extends NationCommand {

    public AcceptCommand() {
        super("accept", false);
        addArguments(new ArgumentRegistry(NationArguments.inviteNationArg).setRequired(false));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        // The cast assumes the sender is a player, since the command reads the player's edit land
        // and permissions below.
        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);
        ClaimedLand land = landPlayer.getEditLandOrNull();
        // A null edit land ends the command with no message from this method.
        if (land == null) {
            return false;
        }

        if (!land.canEdit(landPlayer)) {
            landPlayer.sendMessage("general.noaccess.owner", new String[]{"{land}"}, new String[]{land.getColorName()});
            return false;
        }

        @Nullable NationImpl senderNation;
        try {
            senderNation = (NationImpl) parseArgument(sender, args, 0);
        } catch (InvalidInputException exception) {
            return false;
        }

        LandNationInvite nationInvite;

        // With no nation argument the parse yields null, so the invite must be unambiguous:
        // exactly one pending invite is accepted, while zero or two or more show the usage
        // instead.
        if (senderNation == null) {
            if (land.getNationInvites().size() != 1) {
                sendUsage(sender);
                return false;
            }

            nationInvite = (LandNationInvite) land.getNationInvites().iterator().next();
        } else {
            nationInvite = senderNation.getInvite(land);
            if (nationInvite == null) {
                // The raw first argument is echoed here as the nation text, because that nation
                // has no invite for this land.
                landPlayer.sendMessage("nations.accept.none", new String[]{"{nation}", "{land}"}, new String[]{args[0], land.getColorName()});
                return false;
            }
        }

        // the land itself is currently involved in a war.
        WarState warState = land.getWarState();
        // The war bypass is checked on the Bukkit player's permissions directly.
        if (warState != null && !player.hasPermission("lands.bypass.war.trust")) {
            landPlayer.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{land.getColorName(), warState.getEnemy(land).getWarName()});
            return false;
        }

        // only normal lands can be added to nations.
        if (land.getLandType() != LandType.LAND) {
            Messages.getInstance().send(player, ChatColor.RED + "You can only add normal lands to a nation.");
            return false;
        }

        // user wants to join a nation which is currently at war.
        warState = nationInvite.sender.getWarState();
        if (warState != null) {
            landPlayer.sendMessage("nations.accept.war", new String[]{"{nation}", "{object}"}, new String[]{nationInvite.sender.getColorName(), warState.getEnemy(nationInvite.sender).getWarName()});
            return false;
        }

        try {
            // A false result from acceptInto ends the command without a message here.
            if (!nationInvite.acceptInto(landPlayer)) {
                return false;
            }
        } catch (LandAlreadyInNationException exception) {
            // The exception means the land already belongs to a nation, so its current nation
            // should be non-null; requireNonNull fails with "expected nation" if it is not.
            landPlayer.sendMessage("nations.accept.already", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), Objects.requireNonNull(land.getCurrentNation(), "expected nation").getColorName()});
            return false;
        }

        sendCommandMessage(landPlayer, "success", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), nationInvite.sender.getColorName()});

        // The invite is saved and published only after the level recalculation completes, and the
        // command returns true without waiting for either.
        nationInvite.getSenderNation().calculateLevelDefault()
                .thenCompose((n) -> nationInvite.saveAndPublishToRedis());
        return true;
    }
}
