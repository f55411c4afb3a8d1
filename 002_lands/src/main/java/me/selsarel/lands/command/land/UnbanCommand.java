/*
 * Lifts a player ban from a whole land or from one of its areas, under the player-ban flag.
 * execute parses the target player, runs checkNotSelf and finds the holder through getTargetArea.
 * unbanFrom then fires a cancellable event and removes the ban. A holder with default settings
 * stands for the land itself. The holder is saved and published only when the returned result is
 * handled as a success.
 */
package me.selsarel.lands.command.land;

import java.util.UUID;

import me.selsarel.lands.command.war.WarRoleFlag;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.framework.input.PlayerArgument;
import me.selsarel.lands.api.events.LandUnbanPlayerEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.Area;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class UnbanCommand extends WarRoleFlag {

    public UnbanCommand() {
        super("unban", true, Flags.PLAYER_BAN, CommandArgument.PLAYER);
    }

    public static LandResult unbanFrom(LandHolder holder, LandPlayerBase landPlayer, PlayerArgument target) {
        UUID unbanned = target.getUuid();
        // With default settings, the event gets a null area and the ban is removed from the parent
        // land.
        boolean byLand = holder.getSettings().isDefault();

        if (EventManager.fireEvent(new LandUnbanPlayerEvent(holder.getParent(), byLand ? null : (Area) holder, landPlayer.getUID(), unbanned))) {
            // A cancelled event gives a FAILURE result with no message key.
            return new LandResult(ResultType.FAILURE, null, null, null, false);
        }

        // A land ban stands in every area of the land, so a land unban lifts it in all of them.
        if (byLand) holder.getParent().unbanPlayer(unbanned);
        else holder.unbanPlayer(unbanned);
        // Builds the key unban.land.success or unban.area.success, depending on byLand.
        return new LandResult(ResultType.SUCCESS, "unban."
                + (byLand ? "land" : "area")
                + ".success", new String[]{"{player}", "{land}", "{area}"},
                new String[]{target.getName(), holder.getParent().getColorName(), holder.getColorName()}, true);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        final PlayerArgument target;

        try {
            target = (PlayerArgument) parseArgument(sender, args, 0);
        } catch (InvalidInputException e) {
            return false;
        }

        UUID uuid = target.getUuid();
        LandPlayerBase landPlayer = database.getSenderPlayer(sender);

        if (!checkNotSelf(landPlayer, uuid, Flags.PLAYER_BAN, true)) {
            return false;
        }

        LandHolder holder = getTargetArea(landPlayer, args, Flags.PLAYER_BAN);

        if (holder == null) {
            return false;
        }

        // Saves and publishes only when handle reports success.
        if (unbanFrom(holder, landPlayer, target).handle(landPlayer)) {
            holder.saveAndPublishToRedis();
            return true;
        } else {
            return false;
        }
    }
}
