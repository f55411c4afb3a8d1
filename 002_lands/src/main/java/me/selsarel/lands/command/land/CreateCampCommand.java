/*
 * Creates a camp, which is a land of type CAMP, at the player's location. Creation is passed on to
 * CreateLandCommand.createLandWithOptions with a fixed set of options, and its asynchronous result
 * becomes a boolean. The command reserves the CREATE_CAMP action before it starts and calls
 * setCurrentAction once the future settles. It returns true at once, without waiting for creation
 * to finish.
 */
package me.selsarel.lands.command.land;

import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class CreateCampCommand extends NationCommandBase {

    public CreateCampCommand() {
        super("createcamp", false);
        addArguments(new ArgumentRegistry[]{new ArgumentRegistry<>(CommandArgument.STRING, "name")});
    }

    /**
     * When name is null, a default comes from the "camp.default-name" config entry, with {player}
     * replaced by the player's name, and the database makes it unique. The resulting future is
     * true unless result.failed(landPlayer) reports a failure, which also reports it to the
     * player.
     */
    public static CompletableFuture<Boolean> createCamp(LandPlayerBase landPlayer, Location location, String name, int size, int nameSize) {
        return CreateLandCommand.createLandWithOptions(
                landPlayer,
                LandType.CAMP,
                true,
                name == null
                        ? Lands.getPlugin().getDatabase().makeUniqueName(LandsConfig.getInstance().getString("camp.default-name")
                        .replace("{player}", landPlayer.getName())) : name,
                location,
                size,
                nameSize,
                false,
                true,
                true,
                true,
                true,
                true,
                false
        ).thenApply(result -> !result.failed(landPlayer));
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        String name = null;
        try {
            // Argument 0 is the camp name. A parse error ends the command with false.
            name = (String) parseArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        final Player player = (Player) sender;
        final LandPlayerBase landPlayer = database.getLandPlayer(player);

        // The CREATE_CAMP action must start successfully. Otherwise nothing is created and the
        // failure is reported to the player.
        if (landPlayer.tryStartAction(ActionType.CREATE_CAMP).failed(landPlayer)) {
            return false;
        }

        final LandsConfig conf = LandsConfig.getInstance();
        final String finalName = name;

        // The radius comes from "camp.radius" and the name limit from "land.creation.name-length".
        createCamp(landPlayer, player.getLocation(), finalName, conf.getInt("camp.radius"), conf.getInt("land.creation.name-length"))
                .handle((result2, error) -> {
                    if (error != null) {
                        LandsLogger.error("Failed to create camp", error);
                    }

                    landPlayer.setCurrentAction(ActionType.CREATE_CAMP);
                    return null;
                });

        // Returns before the camp exists. Its outcome is reported only through the future.
        return true;
    }
}
