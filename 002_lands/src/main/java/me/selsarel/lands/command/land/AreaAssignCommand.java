/*
 * Handles the "assign" subcommand, which puts the player's block selection into a named area of
 * the land at their position. If no area has that name, one is created while the land is under its
 * area limit. Tab completion and execution both find the land through getAreaAssign. Execution
 * checks the selection, land and area, starts an action slot, then runs assignCuboid off the main
 * thread. The area is saved only when assignCuboid returns true, and the future's handler ends the
 * action whether the task succeeds or throws.
 */
package me.selsarel.lands.command.land;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.impl.blockcoord.WorldBlockCoord;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedLand.LandLimitType;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.gui.menu.claims.AreaMenu;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.land.enums.LandType;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AreaAssignCommand extends NationCommandBase {

    /**
     * Minimum selection height in blocks. A shorter region is still accepted, but only after the
     * player confirms, and this value fills {min} in the prompt.
     */
    public static final int MIN_SIZE = 8;

    public AreaAssignCommand() {
        super("assign", false);

        addArguments(
                new ArgumentRegistry(CommandArgument.AREA, "area") {
                    @Override
                    protected List<String> getSuggestions(@NotNull ArgumentContext context, @Nullable Player player, String input) {
                        if (player != null) {
                            // Passes false so tab completion sends no failure messages.
                            // Suggestions come only when the land resolves; otherwise the list is
                            // empty.
                            LandResult<ClaimedLand> result = getAreaAssign(database.getLandPlayer(player), false);

                            if (!result.failed(null)) {
                                return ArgumentContext.filter(input, result.getValue().getAreaNames(true, false));
                            }
                        }

                        return Collections.emptyList();
                    }
                }, ArgumentRegistry.CONFIRM);
    }

    /**
     * Finds the land at the player's position for the area-assign flag and forwards
     * failureMessage, so each caller chooses whether a failure is reported.
     */
    public static LandResult<ClaimedLand> getAreaAssign(LandPlayerBase landPlayer, boolean failureMessage) {
        return landPlayer.resolveLand(Flags.AREA_ASSIGN, LandGetMode.POSITION, false, null, failureMessage);
    }

    @Override
    public @NotNull String getMessagePrefix() {
        return "assign.";
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        // Relies on the sender being a player, since the selection and position lookups need one.
        Player player = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player);
        PlayerSelection selection = landPlayer.getSelectionRef();

        if (selection == null) {
            landPlayer.sendMessage("assign.selection");
            return false;
        }

        if (!selection.isValid(true)) {
            return false;
        }

        // True here, so result.failed(landPlayer) can report the reason for a failure to the
        // player.
        LandResult<ClaimedLand> result = AreaAssignCommand.getAreaAssign(landPlayer, true);

        if (result.failed(landPlayer)) {
            return false;
        }

        Cuboid region = selection.getRegion();

        // args[0] is the area name. For example, a selection 5 blocks tall with MIN_SIZE 8 stops
        // here until the player runs "lands assign <area> confirm".
        if (region.getHeight() < MIN_SIZE
                && !confirm(sender, args,
                new String[]{"{min}", "{cmd_confirm}", "{cmd_expand}"},
                new String[]{String.valueOf(MIN_SIZE), "lands assign " + args[0] + " confirm", "lands selection expand"})) {
            return false;
        }

        ClaimedLand land = result.getValue();
        // When no area has this name, a new one is made only while the land's area count is below
        // its AREAS limit. With a limit of 3 and 3 areas, the player gets area.not-exist.
        AbstractArea area = land.getAreaByName(args[0]);

        if (area == null) {
            if (land.getAreaCount() >= land.getLimit(LandLimitType.AREAS)) {
                landPlayer.sendMessage("area.not-exist", new String[]{"{land}", "{area}"}, new String[]{land.getColorName(), args[0]});
                return false;
            }

            // createArea may return null, and the command then ends with no further message from
            // this method.
            area = AreaMenu.createArea(landPlayer, land, args[0]);

            if (area == null) {
                return false;
            }
        }

        // The default area can never take an assigned cuboid, and a rented area is refused next,
        // naming its tenant.
        if (area.isDefault()) {
            landPlayer.sendMessage("assign.default");
            return false;
        }

        if (area.isOwnedByOffer()) {
            landPlayer.sendMessage("rent.edit",
                    new String[]{"{area}", "{land}", "{player}"},
                    new String[]{area.getColorName(), land.getColorName(), area.getTenantName()});
            return false;
        }

        // For admin lands with adjust-height set, both corners keep their x and z but span Y -64
        // to 319. This happens only for worlds the database knows. Clearing adjustHeight means the
        // stretch is applied once.
        if (selection.isAdjustHeight() && land.getLandType() == LandType.ADMIN) {
            World world = selection.getPos1Coordinate().getWorld();

            if (database.getWorld(world) != null) {
                WorldBlockCoord pos1 = selection.getPos1Coordinate();
                WorldBlockCoord pos2 = selection.getPos2Coordinate();

                selection.pos1 = new Location(world, pos1.getX(), -64, pos1.getZ());
                selection.pos2 = new Location(world, pos2.getX(), 319, pos2.getZ());

                selection.adjustHeight = false;

                selection.updateSelection();
            }
        }

        // The cooldown is checked after every validation, so rejected commands never reach the
        // action. setCurrentAction in the handler below releases it.
        if (landPlayer.tryStartAction(ActionType.ASSIGN_AREA).failed(landPlayer)) {
            return false;
        }

        // The lambda needs an effectively final copy because area may be reassigned above.
        AbstractArea finalArea = area;
        CompletableFuture.runAsync(() -> {
            // The area is saved and published only when assignCuboid returns true.
            if (((ClaimedArea) finalArea).assignCuboid(region, landPlayer)) {
                finalArea.saveAndPublishToRedis();
            }
        }).handle((v, e) -> {
            if (e != null) {
                LandsLogger.error("Failed to assign selection to area", e);
            }

            landPlayer.setCurrentAction(ActionType.ASSIGN_AREA);
            return null;
        });
        // Returns true as soon as the task is scheduled, before the assignment finishes.
        return true;
    }
}
