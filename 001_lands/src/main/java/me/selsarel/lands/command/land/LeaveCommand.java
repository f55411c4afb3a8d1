/*
 * Lets a player give up their trust in a land, either the land named in the optional argument or
 * the land or area they are standing in. Checks run in a fixed order: trust, then ownership of the
 * owning land, then area tenancy, which is handed off to the rent cancel command. A cancellable
 * leave event runs next. The player's rentals in every area of the owning land are then cancelled
 * and the player is untrusted, and both the land and the user are marked as changed.
 */
package me.selsarel.lands.command.land;

import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.core.command.argument.flag.ClaimFlagRef;
import me.selsarel.lands.core.event.EventBus;
import me.selsarel.lands.api.events.PlayerLeaveLandEvent;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandData;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.nation.argument.CommandArgumentType;
import me.selsarel.lands.rent.command.RentCommand;
import me.selsarel.lands.visualization.BorderVisualization;
import me.selsarel.lands.command.base.LandCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class LeaveCommand extends LandCommand {

    public LeaveCommand() {
        super("leave", false);

        // The land argument is not required; execute treats a null parse result as "use the area
        // at the player's location".
        setFlagRefs(new ClaimFlagRef[]{new ClaimFlagRef(CommandArgumentType.LAND).setRequired(false)});
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        final ClaimedLand specifiedLand;

        try {
            specifiedLand = (ClaimedLand) parseArgument(sender, args, 0);
        } catch (InvalidInputException ex) {
            // A parse failure ends the command with false; no further message is sent from here.
            return false;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();
        PlayerLandData user = LandPlayers.getLandPlayerByUuid(uuid);

        final LandData landData;
        // Records where the target came from: 0 means it was taken from the player's location, 1
        // means a land was named. It selects the "leave.area" or "leave.land" message keys and
        // decides whether the event gets an area.
        final int flag;

        if (specifiedLand == null) {
            landData = LandPlayers.getAreaAt(player.getLocation());

            if (landData == null) {
                user.sendLangMessage("general.wilderness");
                // Standing in wilderness with no land named: the border display is shown at the
                // player's location and the command still counts as handled.
                new BorderVisualization(user, player.getLocation());
                return true;
            }
            flag = 0;
        } else {
            landData = specifiedLand;
            flag = 1;
        }

        if (!landData.isTrusted(uuid)) {
            user.sendMessage("leave." + (flag != 0 ? "land" : "area") + ".untrusted", new String[]{"{land}", "{area}"},
                    new String[]{landData.getOwnerLand().getColorName(), landData.getColorName()});
            return false;
        }

        // Owners of the owning land cannot leave, even when the target is only one of its areas.
        if (landData.getOwnerLand().isOwner(uuid)) {
            user.sendMessage("leave.owner", new String[]{"{land}"},
                    new String[]{landData.getOwnerLand().getColorName()});
            return false;
        }

        if (landData instanceof AbstractArea) {
            // Tenants are not untrusted here. The "rent cancel" subcommand runs in their place,
            // and its result becomes this command's result.
            if (((AbstractArea) landData).isTenant(uuid)) {
                return Lands.getPlugin().getCommandHandler().executeCommand(player, "rent", new String[]{"cancel"});
            }
        }

        // A cancelled event aborts the leave. A named land passes a null area, while a location
        // lookup passes the found data cast to Area.
        if (EventBus.call(new PlayerLeaveLandEvent(landData.getOwnerLand(), flag != 0 ? null : (Area) landData, user))) {
            return false;
        }

        // end the rentals the player holds in this land's areas
        landData.getOwnerLand().getAllAreas().forEach(area -> {
            if (area.isTenant(uuid)) {
                RentCommand.cancelRent(area);
            }
        });

        landData.untrustPlayer(uuid);
        // Both sides are flagged after untrustPlayer, so the recorded change includes the removed
        // trust.
        landData.setUserInteractionChange();
        user.setUserInteractionChange();

        user.sendMessage("leave." + (flag != 0 ? "land" : "area") + ".success", new String[]{"{area}", "{land}"},
                new String[]{landData.getColorName(), landData.getOwnerLand().getColorName()});

        return true;
    }
}
