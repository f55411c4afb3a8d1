/*
 * Teleports a player to a land's spawn or to the spawn of one of its areas. The constructor
 * registers two optional arguments: a land, completed with lands the player may spawn at, and an
 * area name within the land named by the first argument. execute sends the player to the named
 * land's spawn, or the edit land when none is named, through SpawnUtil.teleportToSpawn. When both
 * land and area are given it uses resolveSpawn instead, which checks the cost, the TELEPORT_AREA
 * cooldown and the area's spawn status before building a Teleportation.
 */
package me.selsarel.lands.command;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.framework.blockutil.impl.Position;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.war.WarRoleFlag;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.util.EconomyUtils.ChargeResult;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.teleportation.Teleportation;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.map.SpawnType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.util.SpawnUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpawnCommand extends NationCommandBase {
    public SpawnCommand() {
        super("spawn", false);
        addArguments(new ArgumentRegistry(new CommandArgument("land") {

            @Override
            @Nullable
            public List<String> complete(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int arg, @NotNull String input) {
                // Completion lists only lands whose checkSpawnAccess returns SUCCESS for this
                // player. With no player, no suggestions are returned.
                return player != null ? ArgumentContext.filter(input, SpawnCommand.this.database.getLands().stream()
                        .filter(value -> value.checkSpawnAccess(SpawnCommand.this.database.getLandPlayer(player), false, false) == SpawnUtil.SpawnStatus.SUCCESS)
                        .map(AbstractMemberHolder::getCMDName)
                        .collect(Collectors.toList())) : null;
            }

            @Override
            public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int arg, @NotNull String input) {
                // An unknown land name makes requireNonNull throw a NullPointerException instead
                // of returning null.
                return Objects.requireNonNull(SpawnCommand.this.database.getLandByName(input));
            }
        }).setRequired(false),
                new ArgumentRegistry(new CommandArgument("area") {

                    @Override
                    @Nullable
                    public List<String> complete(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int arg, @NotNull String input) {
                        // Area completion only works when args[0] names an existing land, and
                        // returns null otherwise.
                        ClaimedLand land = SpawnCommand.this.database.getLandByName(args[0]);
                        return land != null ? ArgumentContext.filter(input, WarRoleFlag.getAreaNames(land)) : null;
                    }

                    @Override
                    public Object parse(@NotNull ArgumentContext context, @Nullable Player player, @NotNull String[] args, int arg, @NotNull String input) {
                        // Both the land from args[0] and the named area in it must exist. Either
                        // one being absent ends parsing with a NullPointerException.
                        return Objects.requireNonNull(SpawnCommand.this.database.getLandByName(args[0]).getArea(input));
                    }
                }).setRequired(false));
    }

    // Charges the spawn cost, checks the cooldown and starts the teleport to the area spawn.
    public static LandResult resolveSpawn(AbstractArea area, LandPlayerBase landPlayer) {
        // Payment is checked first. A failure is returned as is, and no cooldown or spawn check
        // happens.
        LandResult value = EconomyUtils.getChargeFailure(landPlayer, SpawnUtil.spawnCost(area.getLand(), landPlayer));

        if (value.failed((AreaFilter) null)) {
            return value;
        }

        // A running cooldown yields a failure whose {time} placeholder holds the remaining time
        // formatted for the player.
        if (!Cooldowns.checkCooldown(PlayerCooldown.TELEPORT_AREA, landPlayer)) {
            return new LandResult(ResultType.FAILURE, "spawn.area.cooldown", new String[]{"{time}"}, new String[]{TimeFormatter.format(landPlayer, Cooldowns.getRemaining(PlayerCooldown.TELEPORT_AREA, landPlayer.getUID()))});
        }

        // The status picks the result, and any value not listed below throws
        // IllegalStateException.
        SpawnUtil.SpawnStatus status = area.checkSpawnTeleport(landPlayer);

        switch (status) {
            case NO_SPAWN_SET: {
                return new LandResult(ResultType.FAILURE, "spawn.area.none", new String[]{"{land}", "{area}"}, new String[]{area.getLand().getColorName(), area.getColorName()});
            }

            case NOT_ALLOWED_ENTER: {
                return new LandResult(ResultType.FAILURE, "spawn.area.enter", null, null);
            }

            case NOT_ALLOWED: {
                return new LandResult(ResultType.FAILURE, "spawn.area.teleport", null, null);
            }

            case SUCCESS: {
                Position spawn = area.getSpawn();

                // Even on SUCCESS the spawn position may be null, and that case reports
                // spawn.area.none without placeholders.
                if (spawn != null) {
                    // The cooldown is saved and the success message sent only in the callback,
                    // once the teleport itself reports SUCCESS. The SUCCESS result returned below
                    // means only that the teleport was started. A safe Y is searched for only when
                    // hasSpawn is false.
                    new Teleportation.Builder(SpawnType.SUB_AREA, landPlayer, new OfflineBlockCoordinate(spawn)).setCallback(resultTeleport -> {
                        if (resultTeleport == Teleportation.TeleportResult.SUCCESS) {
                            Cooldowns.saveCooldown(PlayerCooldown.TELEPORT_AREA, landPlayer.getPlayer());
                            landPlayer.sendMessage("spawn.area.success", new String[]{"{land}", "{area}"}, new String[]{area.getLand().getColorName(), area.getColorName()});
                        }
                    }).setFindSafeY(!area.hasSpawn()).build();
                    return new LandResult(ResultType.SUCCESS, null, null, null);
                } else {
                    return new LandResult(ResultType.FAILURE, "spawn.area.none", null, null);
                }
            }

            default:
                throw new IllegalStateException("Unhandled area spawn response: " + status.toString());
        }
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        @Nullable ClaimedLand land;
        @Nullable AbstractArea area;

        try {
            // Both arguments are optional, and any parse failure ends the command with false.
            land = (ClaimedLand) getArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        try {
            area = (AbstractArea) getArgument(sender, args, 1);
        } catch (InvalidInputException ignored) {
            return false;
        }

        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);

        // With no land named, the land comes from getLandResult in EDIT mode, and a failed result
        // returns false.
        if (land == null) {
            LandResult result = landPlayer.getLandResult(LandGetMode.EDIT, true);

            if (result.failed(landPlayer)) {
                return false;
            }

            land = (ClaimedLand) result.getValue();
        } else if (area != null) {
            LandResult result = resolveSpawn(area, landPlayer);
            result.send(landPlayer);
            return result.getType() == ResultType.SUCCESS;
        }

        // Copied to a final local so the lambda can capture it, since land may be reassigned
        // above.
        final ClaimedLand finalLand = land;
        // Passes whether the player holds lands.admin.land_edit along with fixed flags. The
        // callback saves and publishes the land when it receives true, and success is judged only
        // by the returned status being SUCCESS.
        return SpawnUtil.teleportToSpawn(landPlayer, land, player.hasPermission("lands.admin.land_edit"), false,
                true, false, true, save -> {
                    if (save) {
                        finalLand.saveAndPublishToRedis();
                    }
                }
        ).status == SpawnUtil.SpawnStatus.SUCCESS;
    }
}
