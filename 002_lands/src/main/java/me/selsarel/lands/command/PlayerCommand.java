/*
 * Handles the player command, which opens an info menu about another player. The required player
 * argument is parsed, that player's data loads asynchronously, and the menu opens in a task
 * scheduled at the sender's entity. The command returns true as soon as loading starts, before the
 * menu exists.
 */
package me.selsarel.lands.command;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.framework.input.PlayerArgument;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.gui.player.PlayerInfoMenu;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Player info
 */
public class PlayerCommand extends NationCommandBase {

    public PlayerCommand() {
        super("player", false);

        addArguments(new ArgumentRegistry(CommandArgument.PLAYER));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        Player player = (Player) sender;

        PlayerArgument arg;
        try {
            arg = (PlayerArgument) parseArgument(sender, args, 0);
        } catch (InvalidInputException invalid) {
            return false;
        }

        database.getPlayerAsync(arg.getUuid()).thenAccept(lands -> {
            // Opening is scheduled at the sender entity instead of running directly in the load
            // callback.
            LandsLogger.getScheduler().runTaskAtEntity(player, () -> {
                // The observer record is fetched inside the scheduled task, at the time the menu
                // opens.
                LandPlayerBase observer = database.getLandPlayer(player);
                new PlayerInfoMenu(observer, lands, null).open();
            }, null);
        }).exceptionally(ex -> {
            // Load failures are only logged; the sender gets no message from here.
            LandsLogger.error("Failed to load player data for player info menu", ex);
            return null;
        });

        return true;
    }
}
