/*
 * Handles the createcamp subcommand. It reads a camp name argument, takes the camp radius and the
 * name-length limit from the config, and creates a camp-type land at the player's current
 * location. The static createCamp helper can also be called by other code, and it reduces the
 * asynchronous land creation to a future of whether a land was created.
 */
package me.selsarel.lands.command.land;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.Lands;
import me.selsarel.lands.util.command.base.argument.CLaimFlag;
import me.selsarel.lands.util.command.base.argument.ClaimFlagRef;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandType;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class CreateCampCommand extends LandCommand {
    public CreateCampCommand() {
        super("createcamp", false);
        // The single argument is parsed as a string and is read back as index 0 in execute.
        setArguments(new ClaimFlagRef[]{new ClaimFlagRef(CLaimFlag.STRING, "name")});
    }

    public static CompletableFuture<Boolean> createCamp(Player player, final Location location, final String name, final int radius, final int nameLength) {
        // When name is null, a default is built from the camp.default-name text with {player}
        // replaced by the player's name, then passed through the database's getUniqueName. The
        // future completes true when createLandAsync yields a non-null result and false when it
        // yields null.
        return CreateCommand.createLandAsync(player, LandType.CAMP, true, name == null ? Lands.getPlugin().getDatabase().getUniqueName(LandsConfig.getInstance().getText("camp.default-name").replace("{player}", player.getName())) : name, location, radius, nameLength, false, true, true, true, true, true, true, false).thenApply(Objects::nonNull);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] arguments) {
        String name;

        try {
            name = (String) getArgument(sender, arguments, 0);
        } catch (InvalidInputException ex) {
            // Unparseable input aborts the command with false before any land is created.
            return false;
        }

        final LandsConfig config = LandsConfig.getInstance();
        Player player = (Player) sender;

        // The returned future is not awaited, so the command returns true before creation
        // finishes, whatever its outcome.
        createCamp(player, player.getLocation(), name, config.getInt("camp.radius"), config.getInt("land.creation.name-length"));
        return true;
    }
}
