/*
 * Teleports a player to a nation's spawn at its capital land. Either a named nation is used or,
 * when none is given, the player's own nation. The optional nation argument comes with its own
 * argument type. Tab completion suggests only nations whose spawn check succeeds for the player.
 * Parsing looks a nation up by name. The command succeeds only if the teleport result is SUCCESS.
 */
package me.selsarel.lands.command;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.framework.command.handler.CommandContext;
import me.selsarel.lands.framework.command.handler.argument.ArgumentType;
import me.selsarel.lands.framework.command.handler.argument.CommandArgument;
import me.selsarel.lands.utils.TeleportHelper;
import me.selsarel.lands.utils.TeleportHelper.TeleportResult;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpawnCommand extends NationCommand {
    public SpawnCommand() {
        super("spawn", false);
        addArguments(new CommandArgument[]{
                new CommandArgument(new ArgumentType("nation") {
                    @Override
                    @Nullable
                    public List<String> tabComplete(@NotNull final CommandContext context, final @Nullable Player player, @NotNull final String[] previousArguments, final int currentIndex, @NotNull final String currentArgument) {
                        // checkSpawn is called with false for every nation on each completion
                        // request, so suggestions reflect the player's current spawn access.
                        if (player != null)
                            return CommandContext.filter(currentArgument, SpawnCommand.this.database.getNations().stream().filter(n -> n.checkSpawn(SpawnCommand.this.database.getPlayerData(player), false) == TeleportResult.SUCCESS).map(AbstractMemberHolder::getCMDName).collect(Collectors.toList()));
                        else return null;
                    }

                    @Override
                    public Object parse(@NotNull final CommandContext context, final @Nullable Player player, @NotNull final String[] previousArguments, final int currentIndex, @NotNull final String currentArgument) {
                        // An unknown name makes requireNonNull throw NullPointerException instead
                        // of returning null.
                        return Objects.requireNonNull(SpawnCommand.this.database.getNationByName(currentArgument));
                    }
                }).setRequired(false)
        });
    }

    @Override
    public boolean execute(@NotNull final CommandSender sender, final String[] arguments) {
        final Player player = (Player) sender;
        final @Nullable NationImpl nation;

        try {
            nation = (NationImpl) parseArgument(sender, arguments, 0);
        } catch (final InvalidInputException e) {
            return false;
        }

        PlayerLandData pl = database.getPlayerData(player);
        final NationImpl role;

        // With no nation argument, the player's own nation is used, and the command stops if there
        // is none.
        if (nation == null) {
            role = getPlayerNation(pl);
            if (role == null) return false;
        } else {
            role = nation;
        }

        // The confirm flag is true when the first argument equals "confirm", ignoring case; for
        // example, "/spawn CONFIRM" sets it.
        final TeleportResult result = TeleportHelper.teleportToSpawn(pl, role.getCapitalLand(), false, arguments.length != 0 && arguments[0].equalsIgnoreCase("confirm"), true);
        return result == TeleportResult.SUCCESS;
    }
}
