/*
 * Removes the land the player is editing from its nation after a series of refusals and a
 * confirmation step. The player must be able to edit the land, and the land must be in a nation
 * and not be its capital. Neither the land (without the bypass) nor the nation may be at war, and
 * the action must be confirmed. After removal it recalculates and publishes the nation, then saves
 * and publishes the land.
 */
package me.selsarel.lands.command.nation;

import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class LeaveCommand extends NationCommand {

    public LeaveCommand() {
        super("leave", true);

        addArguments(ArgumentRegistry.CONFIRM);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase landPlayer = database.getSenderPlayer(sender);
        ClaimedLand land = landPlayer.getEditLandOrNull();

        if (land == null) {
            return false;
        }

        if (!land.canEdit(landPlayer)) {
            landPlayer.sendMessage("general.noaccess.owner", new String[]{"{land}"}, new String[]{land.getColorName()});
            return false;
        }

        NationImpl nation = getNation(landPlayer);
        if (nation == null) {
            return false;
        }

        // A capital land is refused outright rather than removed.
        if (nation.isCapital(land)) {
            landPlayer.sendMessage("nations.leave.capital", new String[]{"{land}", "{nation}"}, new String[]{land.getColorName(), nation.getColorName()});
            return false;
        }

        // the land itself is currently involved in a war.
        WarState warState = land.getWarState();
        // Unlike the accept command, this bypass is checked through the land player's own
        // permission check.
        if (warState != null && !landPlayer.checkPermission("lands.bypass.war.trust")) {
            landPlayer.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{land.getColorName(), warState.getEnemy(land).getWarName()});
            return false;
        }

        War war = nation.getWar();
        // While the nation has a war, the message shows the war's remaining time, so the player
        // knows how long leaving stays blocked.
        if (war != null) {
            landPlayer.sendMessage("nations.leave.war", new String[]{"{nation}", "{time}"}, new String[]{nation.getColorName(), war.getTimeLeftFormatted(landPlayer)});
            return false;
        }

        // Nothing changes until confirm reports the action confirmed; the nation and land names
        // fill its placeholders.
        if (!confirm(sender, args, new String[]{"{nation}", "{land}"}, new String[]{nation.getColorName(), land.getColorName()})) {
            return false;
        }

        if (nation.removeLand(land, landPlayer)) {
            // The land is saved only after the nation's recalculation and publish complete, and
            // the success message is sent without waiting.
            nation.calculateAndPublish()
                    .thenCompose((y) -> land.saveAndPublishToRedis());

            landPlayer.sendMessage("nations.leave.success", new String[]{"{nation}", "{land}"}, new String[]{nation.getColorName(), land.getColorName()});
            return true;
        }

        // The checks above are expected to make removal succeed, so a false result is treated as
        // an inconsistent state, not a user error.
        throw new IllegalStateException("expected different result");
    }
}
