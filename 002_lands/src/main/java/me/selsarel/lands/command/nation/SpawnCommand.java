/*
 * Teleports the player to the spawn of a nation's capital land, either a named nation or the
 * player's own. Its custom nation argument suggests only nations whose spawn check for this player
 * returns SUCCESS, and it parses a name straight to the stored nation. The teleport status decides
 * the return value, and the capital land is saved and published when the teleport callback reports
 * a save.
 */
package me.selsarel.lands.command.nation;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.util.SpawnUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpawnCommand extends NationCommand {

    public SpawnCommand() {
        super("spawn", false);

        ArgumentRegistry nationArg = new ArgumentRegistry(new CommandArgument("nation") {
            @Override
            public @Nullable List<String> complete(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int i, @NotNull String input) {
                // Without a player there is nothing to check spawn access against, so no
                // suggestions are offered.
                if (player == null) {
                    return null;
                }

                return ArgumentContext.filter(input, database.getNations().stream()
                        .filter((nation) -> nation.getLandPlayerInfo(database.getLandPlayer(player), false, false) == SpawnUtil.SpawnStatus.SUCCESS)
                        .map(AbstractMemberHolder::getCMDName)
                        .collect(Collectors.toList()));
            }

            @Override
            public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int i, @NotNull String input) {
                // An unknown name makes requireNonNull throw a NullPointerException rather than
                // return null.
                return Objects.requireNonNull(database.getNationByName(input));
            }
        }).setRequired(false);

        addArguments(nationArg);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;
        @Nullable NationImpl nation;

        try {
            // "confirm" alone stands for the own nation's spawn, confirmed.
            nation = args.length != 0 && args[0].equalsIgnoreCase("confirm") ? null : (NationImpl) parseArgument(sender, args, 0);
        } catch (InvalidInputException exception) {
            return false;
        }

        LandPlayerBase landPlayer = database.getLandPlayer(player);

        // A leading "confirm" and an omitted argument both fall back to the player's own nation.
        if (nation == null) {
            nation = getNation(landPlayer);
            if (nation == null) {
                return false;
            }
        }

        ClaimedLand land = nation.getCapitalLand();

        // Only the first argument is tested for "confirm", so a nation name followed by "confirm"
        // passes false for that flag. The callback saves the capital land only when it reports
        // true, and the command succeeds only with a SUCCESS status.
        return SpawnUtil.teleportToSpawn(
                landPlayer,
                land,
                false,
                args.length != 0 && args[0].equalsIgnoreCase("confirm"),
                true,
                false,
                true,
                saved -> {
                    if (saved) {
                        land.saveAndPublishToRedis();
                    }
                }).status == SpawnUtil.SpawnStatus.SUCCESS;
    }
}
