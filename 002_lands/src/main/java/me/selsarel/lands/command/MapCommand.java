/*
 * Handles the map command and its chat subcommand. With no chat mode set, execute opens the map
 * menu. With a chat mode set, or through map chat, a chunk map goes to chat via sendChatMap.
 * sendChatMap refuses worlds the database has no entry for and redraws the player's stored
 * renderer while they are still inside it. Otherwise it builds a new MapRenderer on the database
 * executor.
 */
package me.selsarel.lands.command;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.Lands;
import me.selsarel.lands.map.MapRenderer;
import me.selsarel.lands.menu.map.PlayerMapMenu;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class MapCommand extends NationCommandBase {

    public MapCommand() {
        super("map", false);

        setPlayerOnly(true);
    }

    public static void sendMap(@NotNull LandPlayerBase landPlayer) {
        // The renderer is built on the database executor rather than the calling thread, and the
        // new MapRenderer is not stored here.
        CompletableFuture.runAsync(() -> {
            Location loc = landPlayer.getPlayer().getLocation();
            // Shifting block coordinates right by 4 gives chunk coordinates: block X 35 gives
            // chunk 2, and block X -1 gives chunk -1 because the shift rounds toward negative
            // infinity.
            new MapRenderer(landPlayer, loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
        }, Lands.getPlugin().getDatabase().getExecutor()).exceptionally(ex -> {
            LandsLogger.error("Error while sending /lands map", ex);
            return null;
        });
    }

    @Override
    protected void registerSubCommands() {
        // MapRenderer.init runs when the subcommands are registered, before any map command
        // executes.
        MapRenderer.init();

        addSubCommands(new NationCommandBase("chat", false) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                Player player = (Player) sender;
                return sendChatMap(database.getLandPlayer(player));
            }
        }.setPlayerOnly(true));
    }

    private boolean sendChatMap(@NotNull LandPlayerBase landPlayer) {
        if (database.getWorld(landPlayer.getPlayer().getWorld()) == null) {
            landPlayer.sendMessage("general.input.world-disabled", new String[]{"{input}"}, new String[]{landPlayer.getPlayer().getWorld().getName()});
            return false;
        }

        MapRenderer renderer = landPlayer.getMapRenderer();
        // The stored renderer is reused only while the player is still inside it; otherwise a
        // fresh one is built at the current position.
        if (renderer != null && renderer.isPlayerInside()) {
            renderer.display();
        } else {
            sendMap(landPlayer);
        }

        return true;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        Player player = (Player) sender;
        LandPlayerBase disposable = database.getLandPlayer(player);

        // A set chat mode switches the base command from the menu to the chat map.
        if (disposable.getChatMode() != null) {
            return sendChatMap(disposable);
        }

        LandResult<PlayerMapMenu> handle = PlayerMapMenu.create((AreaFilter) disposable);
        // When the menu cannot be created, the reason is sent and the command returns false.
        if (handle.failed(disposable)) {
            return false;
        }

        handle.getValue().open();
        return true;
    }
}
