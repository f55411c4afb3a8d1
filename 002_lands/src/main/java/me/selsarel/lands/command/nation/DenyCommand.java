/*
 * Lets a player who can edit their current land turn down a nation's invitation for that land. The
 * invite is found the same way as when accepting: from the optional nation argument, or from the
 * land's single pending invite when no nation is named. The invite is then marked denied, saved
 * and published, and the player is told which nation was refused.
 */
package me.selsarel.lands.command.nation;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.command.argument.NationArguments;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.impl.invite.LandNationInvite;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DenyCommand extends NationCommand {

    public DenyCommand() {
        super("deny", false);

        addArguments(new ArgumentRegistry(NationArguments.inviteNationArg).setRequired(false));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);
        ClaimedLand land = landPlayer.getEditLandOrNull();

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

        // Without a nation argument exactly one pending invite must exist; none or several show
        // the usage.
        if (senderNation == null) {
            if (land.getNationInvites().size() != 1) {
                sendUsage(sender);
                return false;
            }

            nationInvite = (LandNationInvite) land.getNationInvites().iterator().next();
        } else {
            nationInvite = senderNation.getInvite(land);
            if (nationInvite == null) {
                // This reuses the accept command's "none" message key, with the raw first argument
                // as the nation text.
                landPlayer.sendMessage("nations.accept.none", new String[]{"{nation}", "{land}"}, new String[]{args[0], land.getColorName()});
                return false;
            }
        }

        // The denial is applied before saving, so the stored and published invite carries the
        // denied state.
        nationInvite.deny();
        nationInvite.saveAndPublishToRedis();

        landPlayer.sendMessage("nations.deny.success", new String[]{"{nation}"}, new String[]{nationInvite.getSenderNation().getColorName()});
        return true;
    }
}
