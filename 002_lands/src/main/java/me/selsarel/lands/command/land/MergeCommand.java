/*
 * Merges a target land into the land the sender is editing. The edited land survives, and the
 * target is deleted. Checks run in order: admin rights on both lands, distinct lands, the chunk
 * limit, no war, the target not being a nation capital, and world connection when near-claiming is
 * forced. Then the charge is planned and confirmation asked. After confirmation the target's
 * chunks are snapshotted, the LAND_MERGE action reserved, and the target deleted asynchronously.
 * Its chunks are then re-added to the surviving land, and the player is charged afterwards. The
 * command returns true before this work finishes.
 */
package me.selsarel.lands.command.land;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.command.argument.InputArguments;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.util.ChunkCosts;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.util.EconomyUtils.ChargeResult;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.player.OnlineLandPlayer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MergeCommand extends NationCommandBase {

    public MergeCommand() {
        super("merge", true);
        addArguments(new ArgumentRegistry<>(InputArguments.PLAYER_LAND), ArgumentRegistry.CONFIRM);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        LandPlayerBase landPlayer = database.getSenderPlayer(sender);

        // The edited land is the one that keeps existing and receives the other land's chunks.
        ClaimedLand mainLand = landPlayer.getEditLandOrNull();
        if (mainLand == null) return false;

        if (!mainLand.canAdminister(landPlayer)) {
            landPlayer.sendMessage("general.noaccess.owner", new String[]{"{land}", "{bypass}"},
                    new String[]{mainLand.getColorName(), "lands.admin.land_delete"});
            return false;
        }

        ClaimedLand mergeLand;
        try {
            mergeLand = (ClaimedLand) parseArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        // Both lands need administer rights. For the target land this path returns true rather
        // than false.
        if (!mergeLand.canAdminister(landPlayer)) {
            landPlayer.sendMessage("general.noaccess.owner", new String[]{"{land}", "{bypass}"},
                    new String[]{mergeLand.getColorName(), "lands.admin.land_delete"});
            return true;
        }

        if (mainLand.equals(mergeLand)) {
            landPlayer.sendMessage("merge.same", new String[]{"{merge}"}, new String[]{mergeLand.getColorName()});
            return false;
        }

        // Players who can edit any land skip the chunk limit check here, and their cost is forced
        // to 0 below.
        boolean bypassChunkLimit = landPlayer.canEditAnyLand();
        if (!bypassChunkLimit) {
            int mainMax = mainLand.getMaxChunks();
            // For example, 20 chunks plus 15 gives 35. Against a maximum of 30 the merge is
            // refused, and the message reports 35 and 30.
            int chunks = mainLand.getChunksAmount() + mergeLand.getChunksAmount();

            if (chunks > mainMax) {
                landPlayer.sendMessage("merge.max.chunks", new String[]{"{land}", "{merge}", "{chunks}", "{max}"},
                        new String[]{
                                mainLand.getColorName(),
                                mergeLand.getColorName(),
                                String.valueOf(chunks),
                                String.valueOf(mainMax)
                        }
                );
                return false;
            }
        }

        // The merge is refused if either land has a war state. The message names the first land
        // found at war and its enemy.
        for (ClaimedLand land : new ClaimedLand[]{mainLand, mergeLand}) {
            WarState state = land.getWarState();
            if (state != null) {
                landPlayer.sendMessage("war", new String[]{"{object}", "{enemy}"},
                        new String[]{land.getColorName(), state.getEnemy(land).getWarName()});
                return false;
            }
        }

        NationImpl nation = mergeLand.getNation();
        // A land that is its nation's capital cannot be merged away.
        if (nation != null && nation.getCapitalLand().equals(mergeLand)) {
            landPlayer.sendMessage("merge.nation", new String[]{"{nation}", "{merge}", "{land}"},
                    new String[]{nation.getColorName(), mergeLand.getColorName(), mainLand.getColorName()});
            return false;
        }

        // Only worlds of the main land where the target also has chunks are checked. Worlds where
        // just the target has chunks are not compared.
        if (ClaimCommand.shouldForceNear(landPlayer)) {
            // checking if every container is connected to a "mainLand" container
            for (LandContainer mainContainer : mainLand.getWorldContainers()) {
                LandContainer mergeContainer = mergeLand.getWorldLand(mainContainer.getWorldInternal().getWorld());
                if (mergeContainer == null) continue;

                if (!mainContainer.canMergeWith(mergeContainer)) {
                    landPlayer.sendMessage("merge.connection", new String[]{"{land}", "{merge}", "{world}"},
                            new String[]{
                                    mainLand.getColorName(),
                                    mergeLand.getColorName(),
                                    mainContainer.getWorldInternal().getName()
                            }
                    );

                    return false;
                }
            }
        }

        // A player object exists only for online players. For any other sender it stays null, so
        // the cost stays 0 and no charge is made at the end.
        @Nullable Player player = landPlayer instanceof OnlineLandPlayer ? Objects.requireNonNull(landPlayer.getPlayer(), "player can't be null") : null;
        double cost = 0;

        if (player != null) {
            // The cost comes from the main land's current chunk count and the free chunks of both
            // lands combined.
            cost = bypassChunkLimit ? 0 : ChunkCosts.getChunkCosts(player, mainLand.getChunksAmount(), mainLand.getFreeChunks() + mergeLand.getFreeChunks());
        }

        // The charge is planned before confirmation, so a NO result stops the merge before the
        // player is asked to confirm.
        LandResult plan = EconomyUtils.planCharge(player, cost, mainLand);
        if (plan.failsWith(ChargeResult.NO, landPlayer)) return false;

        if (!confirm(sender, args, new String[]{"{land}", "{merge}"}, new String[]{mainLand.getColorName(), mergeLand.getColorName()})) {
            return false;
        }

        // The target's chunk coordinates are copied into new lists before the land is deleted. The
        // re-add below works from this snapshot, not from the live containers.
        Map<LandWorldImpl, List<LandChunkCoord>> chunks = new HashMap<>();
        for (LandContainer container : mergeLand.getWorldContainers()) {
            chunks.put(container.getWorldInternal(), new ArrayList<>(container.getChunkValues()));
        }

        // The action is reserved only after confirmation. Every later path reaches
        // setCurrentAction in the handle below.
        if (landPlayer.tryStartAction(ActionType.LAND_MERGE).failed(landPlayer)) return false;
        final double finalCost = cost;

        // Chunks are re-added only if deleteLand reports true. The outer future completes only
        // once re-adding, registration, charging and messaging are done.
        mergeLand.deleteLand(landPlayer, DeleteReason.DEFAULT, true, false).thenCompose(deleted -> {
            CompletableFuture<Void> future = new CompletableFuture<>();

            if (deleted) {
                // The re-add is scheduled 100 milliseconds after the deletion result arrives.
                LandsLogger.getScheduler().runTaskLater(() -> {
                    Collection<CompletableFuture<Boolean>> add = new ArrayList<>();
                    HashMap<LandWorldImpl, Map<LandChunkCoord, CompletableFuture<Boolean>>> addition = new HashMap<>();

                    chunks.forEach((world, coords) -> {
                        HashMap<LandChunkCoord, CompletableFuture<Boolean>> coordAddition = new HashMap<>();

                        coords.forEach(coord -> {
                            // Each coordinate keeps its own was-free marker. Every add future is
                            // kept both in a flat list for allOf and per world for registration.
                            CompletableFuture<Boolean> added = mainLand.addChunk(null, coord.getBukkitWorld(), coord.x, coord.z, coord.isWasFree(), true, null);
                            coordAddition.put(coord, added);
                            add.add(added);
                        });

                        addition.put(world, coordAddition);
                    });

                    // whenComplete runs even when some additions failed, so the chunks that did
                    // succeed still get registered.
                    CompletableFuture.allOf(add.toArray(new CompletableFuture[0])).whenComplete((ignored, failure) -> {
                        addition.forEach((world, map) -> {
                            List<LandChunkCoord> success = new ArrayList<>();

                            map.forEach((coord, result) -> {
                                // Exceptionally completed futures are checked first, because join
                                // would throw on them. Only chunks whose add returned true are
                                // registered for their world.
                                if (!result.isCompletedExceptionally() && result.join()) {
                                    success.add(coord);
                                }
                            });

                            mainLand.registerChunks(world.getWorld(), success);
                        });

                        // The main land is saved once, after every world's chunks are registered.
                        mainLand.saveAndPublishToRedis();

                        if (player != null) {
                            // The charge uses the cost computed before deletion and is taken only
                            // after the merge has completed.
                            EconomyUtils.chargeMember(player, finalCost, mainLand, null);
                        }

                        landPlayer.sendMessage("merge.success", new String[]{"{land}", "{merge}", "{cost}"},
                                new String[]{
                                        mainLand.getColorName(),
                                        mergeLand.getColorName(),
                                        NumberFormatter.format(finalCost)
                                }
                        );

                        future.complete(null);
                    });

                }, 100, TimeUnit.MILLISECONDS);
            } else {
                // If deletion returned false, nothing is re-added, charged or announced, and the
                // chain just completes.
                future.complete(null);
            }

            return future;
        }).handle((result, error) -> {
            if (error != null) {
                LandsLogger.error("Failed to merge land", error);
            }

            landPlayer.setCurrentAction(ActionType.LAND_MERGE);
            return null;
        });

        // Returns true as soon as the asynchronous merge has started.
        return true;
    }
}
