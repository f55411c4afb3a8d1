/*
 * Removes the calling player's trust from a land or from one of its sub areas, chosen by a land
 * argument or by where the player stands. execute resolves the holder, leaveArea runs the checks
 * and untrusts, and saveAfterLeave persists the change only when leaveArea reports success. A
 * holder with default settings stands for the whole land, so leaving it needs confirmation, fires
 * a cancellable PlayerLeaveLandEvent and ends the player's rents in its sub areas.
 */
package me.selsarel.lands.command;

import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.PlayerLeaveLandEvent;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.rent.commands.RentCommand;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.visualization.WildernessVisualization;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LeaveCommand extends NationCommandBase {

    public LeaveCommand() {
        super("leave", false);

        addArguments(
                new ArgumentRegistry(InputArguments.LAND_OR_HERE),
                ArgumentRegistry.CONFIRM
        );
    }

    /**
     * Returns true only after the player was untrusted; every refusal sends its own message and
     * returns false with nothing changed. Checks run in order: trusted, not the land owner, not
     * tenant or owner of this area, confirmation for a land, event not cancelled.
     */
    private boolean leaveArea(LandHolder holder, LandPlayerBase landPlayer, String[] args) {
        // True when the holder is the land's default area, which this method treats as leaving the
        // land itself.
        boolean land = holder.getSettings().isDefault();
        UUID uuid = landPlayer.getUUID();

        if (!holder.isTrusted(uuid)) {
            landPlayer.sendMessage("leave." + (land ? "land" : "area") + ".untrusted", new String[]{"{land}", "{area}"}, new String[]{holder.getParent().getColorName(), holder.getColorName()});
            return false;
        }

        if (holder.getParent().isOwner(uuid)) {
            landPlayer.sendMessage("leave.owner", new String[]{"{land}"}, new String[]{holder.getParent().getColorName()});
            return false;
        }

        // A tenant or owner of this area is sent to the "rent cancel" command instead of being
        // untrusted here.
        if (holder instanceof AbstractArea area && area.isTenantOrOwner(uuid)) {
            Lands.getPlugin().getCommandHandler().dispatch(landPlayer.getPlayer(), "rent", new String[]{"cancel"});
            return false;
        }

        if (land) {
            ClaimedLand claimedLand = holder.getParent();

            // The CONFIRM argument is registered for this; without confirmation the land is left
            // untouched.
            if (!confirm(landPlayer.getPlayer(), args, new String[]{"{land}"}, new String[]{claimedLand.getColorName()})) {
                return false;
            }
        }

        // A true result from callEvent is treated as cancelled; for a whole land the event carries
        // a null area.
        if (EventManager.callEvent(new PlayerLeaveLandEvent(holder.getParent(), land ? null : (Area) holder, landPlayer))) {
            return false;
        }

        // Cancel rents
        if (land) {
            // Rents are ended before the untrust, while the player is still a member of the land.
            holder.getParent().getSubAreaList().forEach(sub -> {
                if (sub.isTenantOrOwner(uuid)) {
                    RentCommand.endRent(sub);
                }
            });
        }

        // Leaving a land ends the membership in every area of it.
        if (land) holder.getParent().untrustPlayer(uuid);
        else holder.untrustPlayer(uuid);
        landPlayer.sendMessage("leave." + (land ? "land" : "area") + ".success", new String[]{"{area}", "{land}"}, new String[]{holder.getColorName(), holder.getParent().getColorName()});
        return true;
    }

    /**
     * When the player is no longer trusted in the parent land, the land is recalculated and
     * published, then the player record is saved after that finishes. Otherwise, only the holder
     * that was left is saved.
     */
    private static void saveAfterLeave(LandHolder holder, LandPlayerBase landPlayer) {
        if (!holder.getParent().isTrusted(landPlayer.getUUID())) {
            holder.getParent().calculateAndPublish().thenCompose(v -> landPlayer.saveAndPublishToRedis());
        } else {
            holder.saveAndPublishToRedis();
        }
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase landPlayer = database.getLandPlayer((Player) sender);
        @Nullable ClaimedLand input;

        try {
            input = (ClaimedLand) parseArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        LandHolder holder;

        if (input == null) {
            Location location = landPlayer.getPlayer().getLocation();
            // Null means the player stands in wilderness, which is shown to them instead of
            // leaving anything.
            holder = database.getAreaAt(location);

            if (holder == null) {
                landPlayer.sendMessage("general.wilderness");
                new WildernessVisualization(landPlayer, location);
                return false;
            }
        } else {
            // A named land is always left as a whole, through its default area.
            holder = input.defaultArea();
        }

        if (leaveArea(holder, landPlayer, args)) {
            saveAfterLeave(holder, landPlayer);
            return true;
        } else {
            return false;
        }
    }
}
