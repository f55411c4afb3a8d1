/*
 * Shows a chunk map through MapRenderer, resending the renderer stored on the player's land data
 * while they are still inside it, and otherwise building a new one on the database executor.
 */
package me.selsarel.lands.command.subcommands;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.command.map.MapRenderer;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class MapViewCommand extends LandCommand {

    public MapViewCommand() {
        super("map", false);
        // Each construction calls MapRenderer.load() before any map can be shown.
        MapRenderer.load();
    }

    public static void showMap(PlayerLandData landPlayer) {
        CompletableFuture.runAsync(() -> {
            Location location = landPlayer.getPlayer().getLocation();
            // Block coordinates become chunk coordinates by an arithmetic shift of 4, which
            // floors: block -1 gives chunk -1, block 31 gives chunk 1.
            new MapRenderer(landPlayer, location.getBlockX() >> 4, location.getBlockZ() >> 4);
        }, Lands.getPlugin().getDatabase().getExecutor()).exceptionally((e) -> {
            LandsLog.logError("Error while sending /lands map", e);
            return null;
        });
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, String[] args) {
        final Player player = (Player) sender;

        ClaimedWorld claimedWorld = database.getClaimedWorld(player.getWorld());
        PlayerLandData landPlayer = database.getLandPlayer(player);

        if (claimedWorld == null) {
            landPlayer.sendMessage("general.input.world-disabled", new String[]{"{input}"}, new String[]{player.getWorld().getName()});
            return false;
        }

        MapRenderer renderer = landPlayer.getCombatTagInfo();

        // A stored renderer is resent only while isPlayerInside() holds; with none stored, or the
        // player outside it, a new map is built.
        if (renderer != null && renderer.isPlayerInside()) {
            renderer.send();
        } else {
            showMap(landPlayer);
        }

        return true;
    }
}
