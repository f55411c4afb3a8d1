/*
 * Lets a player refuse a pending land invite, either for a named land or, when the optional
 * argument is left out, for the player's single open invite. The chosen invite is denied, then
 * saved and published to Redis, and the player is told which land's invite was refused.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DenyCommand extends NationCommandBase {

    public DenyCommand() {
        super("deny", false);

        addArguments(
                new ArgumentRegistry(InputArguments.INVITED_LAND)
                        .setRequired(false)
        );
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);
        @Nullable ClaimedLand land;

        try {
            land = (ClaimedLand) parseArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        AbstractInvite invite;

        if (land == null) {
            // With no land given, the invite is only unambiguous when the player holds exactly
            // one; with zero or two or more invites, the usage text is shown instead.
            if (landPlayer.getInvites().size() != 1) {
                sendUsage(sender);
                return false;
            } else {
                invite = (AbstractInvite) landPlayer.getInvites().iterator().next();
            }
        } else {
            // The invite is looked up by the player's UUID, so null means this land has no open
            // invite for this player.
            invite = land.getInvite(player.getUniqueId());

            if (invite == null) {
                landPlayer.sendMessage("deny.not-exist", new String[]{"{land}"}, new String[]{land.getColorName()});
                return false;
            }
        }

        // The denial is applied before saving, so the saved and published invite already carries
        // the denied state.
        invite.deny();
        invite.saveAndPublishToRedis();
        landPlayer.sendMessage("deny.success", new String[]{"{land}"}, new String[]{invite.getLandImpl().getColorName()});
        return true;
    }
}
