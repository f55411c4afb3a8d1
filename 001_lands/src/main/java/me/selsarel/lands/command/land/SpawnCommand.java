/*
 * Teleports a player to a land's spawn. The custom argument type offers for completion only those
 * lands whose spawn check already returns SUCCESS for the sender. It resolves typed input with
 * getLand. Without an argument the player's edit land is used instead. The command reports true
 * only when teleportToSpawn returns SUCCESS.
 */
package me.selsarel.lands.command.land;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.data.objects.base.AbstractLand;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.utils.TeleportHelper;
import me.selsarel.lands.util.command.framework.FrameworkCommand;
import me.selsarel.lands.util.command.framework.argument.Argument;
import me.selsarel.lands.util.command.framework.argument.ArgumentType;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command to teleport to spawn location of land.
 * Example: /lands spawn [land]
 */
public class SpawnCommand extends LandCommand {

    public SpawnCommand() {
        super("spawn", false);

        setArguments(new Argument[]{
                new Argument(new ArgumentType("land") {
                    @Override
                    @Nullable
                    public List<String> tabComplete(@NotNull FrameworkCommand command, @Nullable Player sender, @NotNull String[] args, int argIndex, @NotNull String input) {
                        // Senders without a player, such as the console, get no completions.
                        if (sender != null) {
                            // Each completion request runs checkSpawnTeleport over every land, so
                            // its cost grows with the number of lands.
                            return FrameworkCommand.filterCompletions(input, SpawnCommand.this.landsData.getLands().stream()
                                    .filter(land -> land.checkSpawnTeleport(SpawnCommand.this.landsData.getLandPlayer(sender), false) == TeleportHelper.TeleportResult.SUCCESS)
                                    .map(AbstractLand::getCMDName).collect(Collectors.toList()));
                        }

                        return null;
                    }

                    @Override
                    public Object parse(@NotNull FrameworkCommand command, @Nullable Player sender, @NotNull String[] args, int argIndex, @NotNull String input) {
                        // An unknown name makes requireNonNull throw, so a missing land is never
                        // handed on as a parsed value.
                        return Objects.requireNonNull(SpawnCommand.this.landsData.getLand(input));
                    }
                }).setRequired(false)
        });
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        ClaimedLand land;

        try {
            land = (ClaimedLand) parseArgument(sender, args, 0);
        } catch (InvalidInputException e) {
            return false;
        }

        // The cast requires a player sender.
        Player player = (Player) sender;
        PlayerLandData data = landsData.getLandPlayer(player);

        if (land == null) {
            // Without an argument the player's edit land is used; if none is found the command
            // ends with false.
            land = data.getLand(LandGetMode.EDIT, true);

            if (land == null)
                return false;
        }

        // Holding lands.admin.land_edit is passed to teleportToSpawn as its third argument.
        TeleportHelper.TeleportResult result = TeleportHelper.teleportToSpawn(data, land, player.hasPermission("lands.admin.land_edit"), false, true);
        return result == TeleportHelper.TeleportResult.SUCCESS;
    }
}
