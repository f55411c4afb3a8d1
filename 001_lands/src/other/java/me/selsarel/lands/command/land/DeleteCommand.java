/*
 * Implements the "delete" subcommand, which removes a claimed land chosen by the sender. execute
 * picks the land by the player's position when general.edit-by-loc is on and the player stands in
 * a land, and otherwise uses the edit land. It then checks the land argument and hands off to
 * deleteLand. deleteLand refuses on missing access, an active war, the land being a nation's
 * capital, or any rented area. Otherwise it starts the deletion and reports the refund when the
 * future completes.
 */
package me.selsarel.lands.command.land;

import java.util.stream.Collectors;

import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandAreaImpl;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.command.map.user.PlayerUser;
import me.selsarel.lands.framework.LandsLog;
import me.selsarel.lands.framework.command.base.argument.Argument;
import me.selsarel.lands.framework.text.Formatter;
import me.selsarel.lands.utils.ChunkCosts;
import me.selsarel.lands.utils.MessageHelper;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class DeleteCommand extends LandCommand {

    public DeleteCommand() {
        super("delete", true);

        this.setArguments(new Argument[]{Argument.LAND});
    }

    /**
     * Each refusal sends its own message. The access refusal returns true and the others return
     * false. Once deletion starts, the method returns true without waiting for the result.
     */
    public static boolean deleteLand(PlayerLandData landPlayer, ClaimedLand land) {
        if (!land.canEditLand(landPlayer)) {
            landPlayer.sendMessage("general.noaccess.owner", new String[]{"{land}", "{bypass}"}, new String[]{land.getColorName(), "lands.admin.land_delete"});
            return true;
        }

        WarState state = land.getWarState();
        if (state != null) {
            landPlayer.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{land.getColorName(), state.getEnemy(land).getWarName()});
            return false;
        }

        NationImpl nation = land.getNationField();
        if (nation != null && nation.getCapitalLand().equals(land)) {
            landPlayer.sendMessage("delete.nation", new String[]{"{nation}"}, new String[]{nation.getColorName()});
            return false;
        }

        for (LandAreaImpl area : land.getAreas()) {
            if (area.isRented()) {
                landPlayer.sendMessage("delete.rented", new String[]{"{land}", "{area}", "{player}", "{cmd}"}, new String[]{land.getColorName(), area.getColorName(), area.getTenant(), "lands rent remove tenant"});
                return false;
            }
        }

        LandsConfig config = LandsConfig.getInstance();

        // The refund is the land's balance plus a chunk refund, and it is computed before deletion
        // runs. The chunk refund applies only to a LAND type deleted by a PlayerUser. Example: a
        // chunk refund of 50 and a balance of 120 report 170, while any other case with a balance
        // of 120 reports 120.
        double backAmount = (land.getLandType() == LandType.LAND && landPlayer instanceof PlayerUser ? ChunkCosts.getChunkRefund(landPlayer.getPlayer(), land.countInactiveAreas(), 1, true) : 0) + land.getBalance();
        final int chunksAmount = land.getChunksAmount();

        // The last argument is true only when chunk.cashback.value is above zero. The callback
        // sends nothing when success is false.
        land.deleteLand(landPlayer, DeleteReason.DEFAULT, true, config.getDouble("chunk.cashback.value") > 0).thenAccept(success -> {
            if (success) {
                // Uses the chunk count read before deletion, so a land that had no chunks is never
                // broadcast.
                if (config.getBoolean("land.broadcast.delete") && chunksAmount != 0) {
                    final Player player = landPlayer.getPlayer();
                    String[] replacements = {land.getColorName(), landPlayer.getDisplayName()};

                    // Every online player except the deleter gets the broadcast, and all of them
                    // get the same replacements.
                    MessageHelper.broadcastMessage(Bukkit.getOnlinePlayers().stream().filter(online -> !online.equals(player)).collect(Collectors.toList()), "delete.broadcast", new String[]{"{land}", "{player}"}, pl -> replacements);
                }

                landPlayer.sendMessage("delete.success", new String[]{"{land}", "{back}"}, new String[]{land.getColorName(), Formatter.format(backAmount)});
            }
        }).exceptionally(e -> {
            LandsLog.error("Failed to delete land: " + land.toString(), e);
            return null;
        });

        return true;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        PlayerLandData landPlayer = CommandHelper.getLandPlayer(sender);
        ClaimedLand land = landPlayer.findLandByMode(LandsConfig.getInstance().getBoolean("general.edit-by-loc") && CommandHelper.isInLand(landPlayer.getPlayer().getLocation()) ? LandGetMode.POSITION : LandGetMode.EDIT, true);
        if (land == null) {
            return false;
        }

        if (!checkArguments(sender, args, new String[]{"{land}"}, new String[]{land.getColorName()})) {
            return false;
        }

        return deleteLand(landPlayer, land);
    }
}
