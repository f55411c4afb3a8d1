/*
 * Handles removing the player's edited land from its nation. It refuses if the player cannot edit
 * the land. It also refuses if the land is the nation's capital, if the land is at war without the
 * bypass permission, or if the nation has a war running. Only after confirmation is the land
 * removed and the nation marked as changed.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.framework.command.handler.argument.CommandArgument;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class LeaveCommand extends NationCommand {
    public LeaveCommand() {
        super("leave", true);
        addArguments(new CommandArgument[]{
                CommandArgument.CONFIRM
        });
    }

    @Override
    public boolean execute(@NotNull final CommandSender sender, final String[] arguments) {
        final PlayerLandData pl = database.getLandPlayer(sender);
        // A null edit land ends the command without a message here.
        final ClaimedLand land = pl.getConfiguredEditLand();

        if (land == null) {
            return false;
        }

        if (!land.canEditLand(pl)) {
            pl.sendMessage("general.noaccess.owner", new String[]{"{land}"}, new String[]{land.getColorName()});
            return false;
        }

        // getPlayerNation returns null when no nation applies, and the command stops there.
        final NationImpl role = getPlayerNation(pl);
        if (role == null) return false;

        // The capital cannot leave; another capital must be set first through the set capital
        // command.
        if (role.isCapital(land)) {
            pl.sendMessage("nations.leave.capital", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), role.getColorName()});
            return false;
        }

        final WarState warState = land.getWarState();

        if (warState != null && !pl.hasPermission("lands.bypass.war.trust")) {
            pl.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{land.getColorName(), warState.getEnemy(land).getWarName()});
            return false;
        }

        // Any war of the nation blocks leaving, with no bypass, and the message includes the time
        // the war has left.
        final War war = role.getWar();

        if (war != null) {
            pl.sendMessage("nations.leave.war", new String[]{"{nation}", "{time}"}, new String[]{role.getColorName(), war.getTimeLeftFormatted(pl)});
            return false;
        }

        // The first call without confirmation only prompts, and nothing is removed.
        if (!confirm(sender, arguments, new String[]{"{nation}", "{land}"}, new String[]{role.getColorName(), land.getColorName()})) {
            return false;
        }

        // pl.getPlayer() may be null for an offline player; it is passed to removeLand as given.
        role.removeLand(land, pl.getPlayer());
        pl.sendMessage("nations.leave.success", new String[]{"{nation}", "{land}"}, new String[]{role.getColorName(), land.getColorName()});
        role.setUserInteractionChange();
        return true;
    }
}
