/*
 * Claims unclaimed chunks for a player's land, either one chunk at a time or as a batch. Every
 * path first gets a ClaimRequest from getClaimRequest, which resolves a land the player may edit
 * or creates a new one. Then come the checks: already claimed, region plugins, the force-near and
 * parts rules, max chunks, cost, distance to other lands, war and the pre-claim event. Only then
 * are chunks added and money charged. Single chunks go through claimChunk, while radius, selection
 * and fill claims collect coordinates for claimChunks. Most results pass through
 * ClaimRequest.finish, which on failure drops a still-empty new land and on success completes land
 * creation. Entry points reserve an action with tryStartAction and release it with
 * setCurrentAction when their future ends.
 */
package me.selsarel.lands.command.land;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.events.ChunkPostClaimEvent;
import me.selsarel.lands.api.events.ChunkPreClaimEvent;
import me.selsarel.lands.api.events.land.claiming.selection.LandClaimSelectionEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.claiming.ClaimResult;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.utils.ClaimLimits;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.map.MapRenderer;
import me.selsarel.lands.map.QueuedAction;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.visualization.WildernessVisualization;
import me.selsarel.lands.integration.claim.LandsClaimIntegration;
import me.selsarel.lands.integration.map.WebMapIntegration;
import me.selsarel.lands.integration.map.shape.MapArea;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.ChunkCosts;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.util.SpawnUtil;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as the "claim" command; execute handles the bare command, and registerSubCommands
 * adds the auto, fill, mlc and radius subcommands.
 */
public class ClaimCommand extends NationCommandBase {

    public ClaimCommand() {
        super("claim", false);
        setSelfExecutable(true);
    }

    /**
     * Builds a square chunk selection centred on the chunk that holds location, spanning radius
     * chunks each way and the world's full height range. No lower bound is applied here; the
     * radius subcommand clamps negatives to 0 before calling.
     */
    @NotNull
    public static PlayerSelection createRadiusSelection(@NotNull LandPlayerBase landPlayer, @NotNull Location location, @NotNull LandWorldImpl landWorld, int radius) {
        // Caps the radius at ClaimLimits.MAX_RADIUS, so a larger request silently shrinks to that
        // maximum instead of failing.
        radius = radius > ClaimLimits.MAX_RADIUS ? ClaimLimits.MAX_RADIUS : radius;

        PlayerSelection selection = new PlayerSelection(landPlayer, false, false, false);
        // Shifting right by 4 is floor division by 16, so negative blocks map correctly: block X
        // 37 gives chunk 2, and block X -1 gives chunk -1.
        int x = location.getBlockX() >> 4;
        int z = location.getBlockZ() >> 4;
        // Additive operators bind tighter than shifts, so this is (x - radius) << 4. For chunk 2
        // with radius 1, pos1 X is 16 and pos2 X is 48, which are the first blocks of chunks 1 and
        // 3.
        selection.setPos1(new Location(location.getWorld(), x - radius << 4, landWorld.minY, z - radius << 4));
        selection.setPos2(new Location(location.getWorld(), x + radius << 4, landWorld.maxY, z + radius << 4));

        return selection;
    }

    /**
     * Claims the square around location as a RADIUS batch. The last argument becomes claimChunks'
     * createMode, which decides whether the batch is priced; the radius subcommand passes true.
     */
    public static CompletableFuture<LandResult<ClaimResult>> claimRadius(@NotNull LandPlayerBase landPlayer, @NotNull Location location, @NotNull LandWorldImpl landWorld, int radius, @NotNull ClaimRequest request, boolean hasFreeCooldown, boolean call) {
        PlayerSelection selection = createRadiusSelection(landPlayer, location, landWorld, radius);
        return claimSelection(landPlayer, selection, landWorld, request, ClaimSource.RADIUS, radius, hasFreeCooldown, call);
    }

    /**
     * Resolves the claim request, optionally naming a land in args starting at index, then claims
     * the single chunk at location. A failed lookup is returned with ClaimResult.FAILED and its
     * message kept.
     */
    public static CompletableFuture<LandResult<ClaimResult>> claimLocation(@NotNull LandPlayerBase landPlayer, @NotNull LandWorldImpl landWorld, @NotNull Location location, @Nullable String[] args, int index, @NotNull ClaimSource source, @Nullable Runnable runnable) {
        // Creation of a new land is allowed here; the text flag passed on to land creation is set
        // only for map clicks.
        return getClaimRequest(landPlayer, landWorld, args, index, true, source == ClaimSource.MAP, true).thenCompose(result -> {
            if (result.failed(null)) {
                return CompletableFuture.completedFuture(new LandResult<>(result, ClaimResult.FAILED));
            }

            ClaimRequest request = result.getValue();
            return claimChunk(landPlayer, landWorld, location, request, source, runnable);
        });
    }

    /**
     * Claims one chunk for request.land. Checks run in a fixed order, and each failure returns at
     * once: already claimed, a blocking region plugin, the force-near rule, max chunks, payment,
     * distance to other lands, war, and the pre-claim event. Only after all of them is money
     * charged and the chunk added. runnable is handed to addChunk.
     */
    public static CompletableFuture<LandResult<ClaimResult>> claimChunk(@NotNull LandPlayerBase landPlayer, @NotNull LandWorldImpl landWorld, @NotNull Location location, @NotNull ClaimRequest request, @NotNull ClaimSource source, @Nullable Runnable runnable) {
        // The assert only runs when assertions are enabled, so the world is otherwise used without
        // a check.
        assert location.getWorld() != null;
        World world = location.getWorld();

        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;

        // A non-null container means some land already holds this chunk.
        LandContainer container = landWorld.getChunkAt(chunkX, chunkZ, false);

        Player player = landPlayer.getPlayer();
        if (container != null) {
            // The visualization is created only for its effect on the player; its reference is not
            // kept.
            new WildernessVisualization(landPlayer, container, location, false);

            // already claimed
            return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.already", new String[]{"{land}"}, new String[]{container.getLandData().getColorName()}, request.finish(source, ClaimResult.FAILED)));
        }

        // Asks the claim integration whether another plugin's region covers this chunk; a non-null
        // name is shown in the failure message.
        String plugin = ((LandsClaimIntegration) LandsClaimIntegration.getInstance()).getBlockingPlugin(player, landWorld, request.land, chunkX, chunkZ);
        if (plugin != null) {
            return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.region.chunk", new String[]{"{plugin}"}, new String[]{plugin}, request.finish(source, ClaimResult.FAILED)));
        }

        // Set by the force-near branch below. A value holding a null request carries a refusal
        // message, and null itself becomes the far-land failure.
        CompletableFuture<LandResult<ClaimRequest>> requestFuture = null;

        LandContainer worldContainer = request.land.getContainer(world);
        // Force-near is skipped when the rule is off or bypassed, when the land has no chunks in
        // this world (so a first claim may go anywhere), or when the chunk already touches the
        // land.
        if (!shouldForceNear(landPlayer) || worldContainer == null || worldContainer.getChunkCount(false) == 0 || landWorld.isAdjacentLand(request.land, chunkX, chunkZ)) {
            // no force-near check needed
            requestFuture = CompletableFuture.completedFuture(new LandResult<>(request));
        } else {
            // check if should force claim to near land
            ClaimedLand near = null;
            // Only claim blocks may redirect the claim to another land of the player that borders
            // this chunk.
            if (source == ClaimSource.CLAIM_BLOCK) {

                // check if near own land
                near = landWorld.getAdjacentLand(landPlayer, chunkX, chunkZ);

            }

            // Reached with near still null for every source except CLAIM_BLOCK, where a bordering
            // land was not found.
            LandsConfig config = LandsConfig.getInstance();
            if (near == null) {
                // Auto claims get no second chance here: requestFuture stays null and they end in
                // the far-land failure.
                if (source != ClaimSource.AUTO) {

                    // check if a new land should be created if far away
                    if (config.getBoolean("land.force-near.treat-as-new")) {
                        // With treat-as-new set, a far chunk starts a new land in FORCE_NEAR mode,
                        // named after the player and placed at their location. A failed creation
                        // keeps a null value so the step below returns the far-land message.
                        requestFuture = createLandRequest(landPlayer, true, true, ClaimMode.FORCE_NEAR).thenApply(result -> {
                            return result.failed(null) ? new LandResult<>(ResultType.FAILURE, "claim.force-near.far-land", new String[]{"{land}"}, new String[]{request.land.getColorName()}, null) : result;
                        });
                    } else {

                        // Asks whether the land's part limit allows this single chunk as a
                        // separate part; see checkParts for the rule.
                        LandResult<ClaimDecision> parts = checkParts(worldContainer, Collections.singleton(LandChunkCoord.create(worldContainer, chunkX, chunkZ)));
                        if (parts.getValue().allowed) {
                            requestFuture = CompletableFuture.completedFuture(new LandResult<>(request));
                        } else {

                            // A denial with forceNear carries the parts message. Its null value
                            // makes the step below return that message as the failure. A plain
                            // denial leaves requestFuture null and ends in the far-land message.
                            if (parts.getValue().forceNear) {
                                requestFuture = CompletableFuture.completedFuture(new LandResult<>(parts, null));
                            }
                        }
                    }
                }

                // This failure does not pass through finish, so nothing is cleaned up for the
                // request.
                if (requestFuture == null) {
                    return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.force-near.far-land", new String[]{"{land}"}, new String[]{request.land.getColorName()}, ClaimResult.FAILED));
                }
            } else {
                // withLand keeps the mode and isNew flag but points the request at the bordering
                // land.
                requestFuture = CompletableFuture.completedFuture(new LandResult<>(request.withLand(near)));
            }
        }

        return requestFuture.thenCompose(requestResult -> {
            ClaimRequest claimRequest = requestResult.getValue();
            // A null request means a force-near rule refused the chunk or the new land could not
            // be created. The message held by requestResult is passed on.
            if (claimRequest == null) {
                // The existing message is reused, so the player sees why force-near refused the
                // chunk.
                return CompletableFuture.completedFuture(new LandResult<>(requestResult, ClaimResult.FAILED));
            }

            double cost;
            LandResult<EconomyUtils.ChargeResult> chargeResult;

            LandsConfig config = LandsConfig.getInstance();
            // Claim blocks skip this limit when land.claimblock.ignore-max is set. Otherwise a
            // land with 10 chunks in this world and a maximum of 10 fails, with "{chunks}" shown
            // as 1.
            int maxChunks = claimRequest.land.getMaxChunks();
            if ((source != ClaimSource.CLAIM_BLOCK || !config.getBoolean("land.claimblock.ignore-max")) && claimRequest.land.countChunks(player.getWorld(), true) >= maxChunks) {
                return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.max-chunk", new String[]{"{chunks}", "{land}", "{max}"}, new String[]{"1", claimRequest.land.getColorName(), String.valueOf(maxChunks)}, claimRequest.finish(source, ClaimResult.FAILED)));
            }

            // check if should charge for claim
            if (canAccess(landPlayer, claimRequest.land) && source != ClaimSource.CLAIM_BLOCK && !claimRequest.isNew) {
                // will charge money for claim
                cost = ChunkCosts.getChunkCost(player, claimRequest.land);

                // Money is planned only when the player can access the land, the claim is not from
                // a claim block and the land was not just created, so a new land's first chunk is
                // free. planCharge may allow or refuse; only NO stops the claim.
                chargeResult = EconomyUtils.planCharge(player, cost, claimRequest.land);
                if (chargeResult.getValue() == EconomyUtils.ChargeResult.NO) {
                    return CompletableFuture.completedFuture(new LandResult<>(chargeResult, claimRequest.finish(source, ClaimResult.FAILED)));
                }
            } else {
                // free claim
                cost = 0d;
                // The free path plans YES with a zero cost, so the chargeMember call below still
                // runs but takes nothing.
                chargeResult = new LandResult<>(EconomyUtils.ChargeResult.YES);
            }

            // A non-null hit names a land within the distance the world checks. Its message key
            // and distance fill the failure text.
            LandWorldImpl.ChunkLandHit hit = landWorld.findLandHit(landPlayer, claimRequest.land, chunkX, chunkZ, false);

            // too near
            if (hit != null) {
                return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, hit.getClaimDistanceKey(), new String[]{"{land}", "{distance}"}, new String[]{hit.land.getColorName(), String.valueOf(hit.distance)}, claimRequest.finish(source, ClaimResult.FAILED)));
            }

            // A land at war cannot claim unless the player has the lands.bypass.war.claim
            // permission.
            WarState activeWar = claimRequest.land.getWarState();
            if (activeWar != null && !player.hasPermission("lands.bypass.war.claim")) {
                return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "war", new String[]{"{object}", "{enemy}"}, new String[]{claimRequest.land.getColorName(), activeWar.getEnemy(claimRequest.land).getWarName()}, claimRequest.finish(source, ClaimResult.FAILED)));
            }

            // A true result from callEvent is treated as cancelled. This failure has no message
            // and skips finish.
            if (EventManager.callEvent(new ChunkPreClaimEvent(claimRequest.land, landPlayer, landWorld, chunkX, chunkZ))) {
                return CompletableFuture.completedFuture(new LandResult<>(ClaimResult.FAILED));
            }

            // Money is taken here, after every check has passed and before the chunk is added.
            EconomyUtils.chargeMember(player, cost, claimRequest.land, chargeResult.getValue());
            // Captured before addChunk so the spawn step can tell whether this is the land's first
            // chunk.
            int amountBefore = claimRequest.land.getChunksAmount();
            // The fifth argument tells addChunk whether the claim comes from a claim block.
            return claimRequest.land.addChunk(landPlayer, world, chunkX, chunkZ, source == ClaimSource.CLAIM_BLOCK, true, runnable).thenCompose((success) -> {
                // The spawn is set only if the land had no chunks before this claim.
                // The spawn future is mapped to true so setting a spawn keeps the claim a success.
                if (success && amountBefore == 0 && config.getBoolean("land.spawn.creation.auto")) {
                    return SetSpawnCommand.applySpawn(claimRequest.land, landPlayer, player.getLocation()).thenApply(v -> true);
                } else {
                    return CompletableFuture.completedFuture(success);
                }
            }).thenApply(success -> {
                if (success) {
                    EventManager.callEvent(new ChunkPostClaimEvent(landPlayer, claimRequest.land, landWorld, chunkX, chunkZ));

                    landPlayer.clearInbox();

                    // Creation modes and radius claims skip the level update and save here. The
                    // future is not awaited, so the result returns before the save ends. The chunk
                    // is saved with its container, which saves the land first.
                    if (!claimRequest.mode.isCreation() && source != ClaimSource.RADIUS) {
                        claimRequest.land.updateLevel(true).thenCompose(level -> {
                            return claimRequest.land.getContainer(world).saveAndPublishToRedis();
                        });
                    }

                    // Clearing isNew makes later claims with the same request charged. Auto claim
                    // reuses one request, so only its first chunk of a new land is free.
                    claimRequest.isNew = false;

                    // Only claims to an existing land get the success message and the configured
                    // "claim" action. Creation modes return without a message, and finish sends
                    // the claim.create message instead.
                    if (claimRequest.mode == ClaimMode.ALREADY) {

                        String[] keys = new String[]{"{cost}", "{next}", "{land}", "{x}", "{z}"};
                        // The "{next}" price is computed after the chunk was added, so it quotes
                        // the cost of the following chunk.
                        String[] args = new String[]{NumberFormatter.format(cost), NumberFormatter.format(ChunkCosts.getChunkCost(player, claimRequest.land)), claimRequest.land.getColorName(), String.valueOf(chunkX), String.valueOf(chunkZ)};
                        return new LandResult<>(ResultType.SUCCESS, "claim.success", keys, args, claimRequest.finish(source, ClaimResult.SUCCESS, () -> {
                            Lands.getPlugin().getConfiguration().runAction(player, player.getLocation(), "claim");
                        }));

                    } else {
                        return new LandResult<>(claimRequest.finish(source, ClaimResult.SUCCESS, null));
                    }
                } else {
                    // failed
                    return new LandResult<>(ResultType.FAILURE, null, null, null, ClaimResult.FAILED);
                }
            });
        });
    }

    /**
     * Force-near applies when land.force-near.enabled is on and the player lacks the
     * lands.bypass.option.force-near permission.
     */
    public static boolean shouldForceNear(@NotNull LandPlayerBase landPlayer) {
        return LandsConfig.getInstance().getBoolean("land.force-near.enabled") && !landPlayer.checkPermission("lands.bypass.option.force-near");
    }

    /**
     * Same as {@link #claim(Player)}, the name its other callers use.
     */
    public static void claimForPlayer(Player player) {
        claim(player);
    }

    /**
     * Creates a plain land named after the player at their current location and wraps it in a
     * request with isNew true and the given mode. On failure the creation message is kept with a
     * null value.
     */
    private static CompletableFuture<LandResult<ClaimRequest>> createLandRequest(LandPlayerBase landPlayer, boolean hasFreeCooldown, boolean text, ClaimMode mode) {
        return CreateLandCommand.createLandWithOptions(landPlayer, LandType.LAND, true, landPlayer.getPlayer().getName(), landPlayer.getPlayer().getLocation(), 0, NameRules.DEFAULT, true, false, true, true, true, hasFreeCooldown, text).thenApply(result -> {
            return result.failed(null) ? new LandResult<>(result, null) : new LandResult<>(new ClaimRequest(landPlayer, result.getValue(), mode, true));
        });
    }

    /**
     * Resolves the land a claim goes to. Args from argStart on name a land by input. Otherwise a
     * player with no lands and no edit land gets a new one, but only when create is true and
     * land.creation.force is off; anyone else gets their current land. Camps and the initial-world
     * rules are checked last. Every failure carries a null value.
     */
    protected static CompletableFuture<LandResult<ClaimRequest>> getClaimRequest(LandPlayerBase landPlayer, LandWorldImpl landWorld, @Nullable String[] args, int argStart, boolean hasFreeCooldown, boolean text, boolean create) {
        ClaimRequest request;
        // Requires at least one argument at or after argStart; with args of length 2 and argStart
        // 2, the default path is used.
        if (args != null && args.length > argStart) {

            // further args given, find by input
            LandResult<ClaimedLand> result = landPlayer.getFlagResultAt(Flags.LAND_CLAIM, LandGetMode.EDIT, args, argStart);
            if (result.failed(null)) {
                return CompletableFuture.completedFuture(new LandResult<>(result, null));
            }

            request = new ClaimRequest(landPlayer, result.getValue(), ClaimMode.ALREADY, false);

        } else {

            // getSize of 0 and no edit land means the player owns no land to fall back to.
            if (landPlayer.getSize() == 0 && landPlayer.getEditLandRef() == null && create && !LandsConfig.getInstance().getBoolean("land.creation.force")) {
                // should create a land
                return createLandRequest(landPlayer, hasFreeCooldown, text, ClaimMode.AUTO);
            } else {

                // get current one
                LandResult<ClaimedLand> result = landPlayer.resolveLand(Flags.LAND_CLAIM, LandGetMode.EDIT, false, null, true);
                if (result.failed(null)) {
                    return CompletableFuture.completedFuture(new LandResult<>(result, null));
                }

                request = new ClaimRequest(landPlayer, result.getValue(), ClaimMode.ALREADY, false);
            }
        }

        // Camps cannot claim chunks through this command.
        if (request.land.getLandType() == LandType.CAMP) {
            return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.camp", new String[]{"{land}"}, new String[]{request.land.getColorName()}, null));
        }

        // With chunk.initial-world enabled, a land may only grow on its own server and in the
        // world it was created in.
        if (LandsConfig.getInstance().getBoolean("chunk.initial-world")) {
            // The variable named world holds the current server's name, compared with the server
            // stored on the land.
            String world = LandsLogger.getPlatform().getServerName();
            String server = request.land.getServerName();

            // land must be claimed on its own server
            if (!server.equals(world)) {
                return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.initial.server", new String[]{"{server}", "{land}", "{current}"}, new String[]{server, request.land.getColorName(), world}, null));
            }

            // land must be claimed in its initial world
            if (!request.land.getWorldUlid().equals(landWorld.getUlidKey())) {
                // If the land's initial world is not known to the database, the world rule is not
                // applied and the claim continues.
                LandWorldImpl initialWorld = Lands.getPlugin().getDatabase().getWorldByKey(request.land.getWorldUlid());
                if (initialWorld != null) {
                    return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.initial.world", new String[]{"{world}", "{land}", "{current}"}, new String[]{initialWorld.getName(), request.land.getColorName(), landWorld.getName()}, null));
                }
            }
        }

        return CompletableFuture.completedFuture(new LandResult<>(request));
    }

    /**
     * Wraps the plugin's world record; a null record means the world is disabled for lands, and
     * the failure names it.
     */
    @NotNull
    public static LandResult<LandWorldImpl> getLandWorld(World world) {
        LandWorldImpl landWorld = Lands.getPlugin().getDatabase().getWorld(world);
        if (landWorld == null) {
            return new LandResult<>(ResultType.FAILURE, "general.input.world-disabled", new String[]{"{input}"}, new String[]{world.getName()}, null);
        }

        return new LandResult<>(landWorld);
    }

    /**
     * Gets the corner positions that enclose the given chunks.
     *
     * @param landWorld world
     * @param chunks    Collection of coordinates
     * @return lowest and highest corner
     */
    public static BlockPosition[] getBounds(LandWorldImpl landWorld, Collection<ChunkCoordinate> chunks) {
        // Starts from opposite extremes so the first coordinate sets all four bounds. For chunks
        // (2,3) and (-1,5) the bounds become x -1 to 2 and z 3 to 5.
        int minx = Integer.MAX_VALUE;
        int maxx = Integer.MIN_VALUE;
        int minz = Integer.MAX_VALUE;
        int maxz = Integer.MIN_VALUE;

        for (ChunkCoordinate coordinate : chunks) {
            if (coordinate.x < minx) {
                minx = coordinate.x;
            }

            if (coordinate.x > maxx) {
                maxx = coordinate.x;
            }

            if (coordinate.z < minz) {
                minz = coordinate.z;
            }

            if (coordinate.z > maxz) {
                maxz = coordinate.z;
            }
        }

        // Chunk bounds become block corners: the example gives (-16, minY, 48) and (47, maxY, 95).
        // The 15 added to the high side reaches the last block of that chunk.
        return new BlockPosition[]{new BlockPosition(landWorld.getWorld(), minx << 4, landWorld.minY, minz << 4), new BlockPosition(landWorld.getWorld(), (maxx << 4) + 15, landWorld.maxY, (maxz << 4) + 15)};
    }

    /**
     * Validates the selection and claims its chunks as a batch, passing the selection corners for
     * the region-plugin check. The last two flags pass straight on to claimChunks, where the last
     * one decides pricing.
     */
    public static CompletableFuture<LandResult<ClaimResult>> claimSelection(LandPlayerBase landPlayer, PlayerSelection selection, LandWorldImpl landWorld, ClaimRequest request, ClaimSource source, int radius, boolean hasFreeCooldown, boolean clear) {
        LandResult<Boolean> valid = selection.validate();
        if (!valid.getValue()) {
            return CompletableFuture.completedFuture(new LandResult<>(valid, ClaimResult.FAILED));
        }

        // The unchecked cast relies on getChunks returning chunk coordinates.
        Collection<ChunkCoordinate> chunks = (Collection<ChunkCoordinate>) selection.getChunks();

        return claimChunks(landPlayer, chunks, landWorld, request, source, new BlockPosition[]{selection.getMinPosition(), selection.getMaxPosition()}, radius, hasFreeCooldown, clear);
    }

    /**
     * Claims the area of the land's outline that holds the player's chunk, filling its enclosed
     * cells up to the land's remaining chunk allowance. The outline work runs in supplyAsync; the
     * claim itself goes through claimChunks.
     */
    private static CompletableFuture<LandResult<ClaimResult>> claimFill(LandPlayerBase landPlayer, LandWorldImpl landWorld, ClaimRequest request) {
        Player player = landPlayer.getPlayer();
        LandContainer container = request.land.getContainer(landWorld.getWorld());
        // Fill needs a land that already has chunks in this world.
        if (container == null) {
            return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.fill.none", null, null, ClaimResult.FAILED));
        }

        return CompletableFuture.<LandResult<MapArea>>supplyAsync(() -> {
            Location location = player.getLocation();
            int x = location.getBlockX() >> 4;
            int z = location.getBlockZ() >> 4;

            // Only the first outline area returned for the player's chunk is used.
            Collection<MapArea> collection = container.getOutline(new ChunkCoordinate(x, z));
            if (!collection.isEmpty()) {
                MapArea part = collection.iterator().next();

                Rectangle bounds = part.getShape().getBounds();
                // Width times height of the area's bounding box, used only in the failure message:
                // a 5 by 4 box reports 20.
                int total = bounds.width * bounds.height;

                int maxChunks = request.land.getMaxChunks();

                // The last argument is the chunks still allowed. A maximum of 50 with 45 counted
                // gives 5, and a negative difference is held at 0. A null style is reported as the
                // max-chunk failure below.
                WebMapIntegration.AreaStyle style = WebMapIntegration.fillArea(part, x, z, (int) bounds.getMinX(), (int) bounds.getMaxX(), (int) bounds.getMinY(), (int) bounds.getMaxY(), Math.max(0, maxChunks - request.land.countChunks(landWorld.getWorld(), true)));

                if (style == null) {
                    // finish is called here because the failure below carries a null value and
                    // does not reach claimChunks; this drops a still-empty new land.
                    request.finish(ClaimSource.FILL, ClaimResult.FAILED);
                    return new LandResult<>(ResultType.FAILURE, "claim.max-chunk", new String[]{"{chunks}", "{land}", "{max}"}, new String[]{String.valueOf(total), request.land.getColorName(), String.valueOf(maxChunks)}, null);
                }

                part.setStyle(style);
                return new LandResult<>(part);
            }

            return new LandResult<>(ResultType.FAILURE, "claim.fill.none", null, null, null);
        }).exceptionally(e -> {
            LandsLogger.error("Failed to check part for fill claim", e);
            return new LandResult<>(ResultType.FAILURE, null, null, null, null);
        }).thenCompose(select -> {
            if (select.failed(null)) {
                return CompletableFuture.completedFuture(new LandResult<>(select, ClaimResult.FAILED));
            }

            MapArea part = select.getValue();
            // Each filled cell's row key becomes chunk X and its column key chunk Z.
            Collection<ChunkCoordinate> chunks = part.style.cells.cellSet().stream().map(cell -> new ChunkCoordinate(cell.getRowKey(), cell.getColumnKey())).collect(Collectors.toList());
            // Fill claims run with radius 0 and createMode true, so the batch is priced; FILL also
            // skips the force-near and distance checks in claimChunks.
            return claimChunks(landPlayer, chunks, landWorld, request, ClaimSource.FILL, getBounds(landWorld, chunks), 0, true, true);
        });
    }

    /**
     * Claims many chunks in one pass. It checks war, region plugins, max chunks and payment, keeps
     * the unclaimed chunks that pass the pre-claim event, and applies force-near and distance.
     * Then it adds all chunks at once, waits, fires post events, sets a spawn, saves, charges and
     * builds a message naming the count and cost. createMode decides whether the batch is priced.
     */
    private static CompletableFuture<LandResult<ClaimResult>> claimChunks(LandPlayerBase landPlayer, Collection<ChunkCoordinate> chunks, LandWorldImpl landWorld, ClaimRequest request, ClaimSource source, BlockPosition[] positions, int radius, boolean isRadius, boolean createMode) {
        WarState war = request.land.getWarState();
        if (war != null && !landPlayer.getPlayer().hasPermission("lands.bypass.war.claim")) {
            return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "war", new String[]{"{object}", "{enemy}"}, new String[]{request.land.getColorName(), war.getEnemy(request.land).getWarName()}, ClaimResult.FAILED));
        }

        // The current selection is kept for LandClaimSelectionEvent and then cleared on the
        // player, whether or not the claim goes ahead.
        PlayerSelection selection = landPlayer.getSelectionRef();
        landPlayer.setPlayerSelection((PlayerSelection) null, false);

        ClaimedLand land = request.land;
        int maxChunks = land.getMaxChunks();
        Player player = landPlayer.getPlayer();

        // The region check covers the box between the two corner positions rather than each chunk.
        String plugin = ((LandsClaimIntegration) LandsClaimIntegration.getInstance()).getBlockingPlugin(player, positions[0], positions[1]);
        if (plugin != null) {
            return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.region.selection", new String[]{"{plugin}"}, new String[]{plugin}, request.finish(source, ClaimResult.FAILED)));
        }

        LandsConfig config = LandsConfig.getInstance();

        int amount = chunks.size();

        // Only LAND-type lands are limited here. amount counts every chunk passed in, even ones
        // already claimed: 8 held, 9 passed and a maximum of 16 fails because 17 > 16.
        if (request.land.getLandType() == LandType.LAND && (source != ClaimSource.CLAIM_BLOCK || !config.getBoolean("land.claimblock.ignore-max"))) {
            int current = request.land.countChunks(landWorld.getWorld(), true);
            if (current + amount > maxChunks) {
                return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.max-chunk", new String[]{"{chunks}", "{land}", "{max}"}, new String[]{String.valueOf(amount), land.getColorName(), String.valueOf(maxChunks)}, request.finish(source, ClaimResult.FAILED)));
            }
        }

        // The estimate only gates planCharge. The amount charged is recomputed once the claims
        // finish.
        double cost = createMode ? ChunkCosts.getChunkCosts(player, land.getChunksAmount(), amount + land.getTotalChunks()) : 0.0d;
        // Payment is planned against the estimate above; only NO stops the batch.
        LandResult<EconomyUtils.ChargeResult> chargeResult = EconomyUtils.planCharge(player, cost, land);
        if (chargeResult.getValue() == EconomyUtils.ChargeResult.NO) {
            return CompletableFuture.completedFuture(new LandResult<>(chargeResult, request.finish(source, ClaimResult.FAILED)));
        }

        // The pre-claim event fires here for each unclaimed chunk, before the force-near and
        // distance checks, and a cancelled chunk is left out. toClaim is trimmed again later to
        // the chunks that succeed.
        Collection<ChunkCoordinate> toClaim = chunks.stream().filter(chunk -> !landWorld.hasChunk(chunk.x, chunk.z) && !EventManager.callEvent(new ChunkPreClaimEvent(request.land, landPlayer, landWorld, chunk.x, chunk.z))).collect(Collectors.toList());

        // force near claim check
        LandContainer container = request.land.getContainer(landWorld.getWorld());
        // Runs only for non-fill claims on a land that already has chunks in this world, under the
        // same force-near rule as single claims.
        if (source != ClaimSource.FILL && container != null && container.getChunkCount(false) != 0 && shouldForceNear(landPlayer)) {

            boolean nearLand = false;
            // One chunk touching the land is enough to let the whole batch through.
            for (ChunkCoordinate chunk : toClaim) {

                if (landWorld.isAdjacentLand(land, chunk.getX(), chunk.getZ())) {
                    nearLand = true;
                    break;
                }
            }

            if (!nearLand) {

                // All far chunks are checked together, so they must form one new part that the
                // land's part limit allows.
                LandResult<ClaimDecision> partResult = checkParts(container, toClaim.stream().map((Function<ChunkCoordinate, LandChunkCoord>) c -> LandChunkCoord.create(container, c.x, c.z)).collect(Collectors.toList()));
                if (!partResult.getValue().allowed) {
                    // A forceNear denial returns the parts message; a single-part land gets the
                    // far-land message.
                    if (partResult.getValue().forceNear) {
                        return CompletableFuture.completedFuture(new LandResult<>(partResult, request.finish(source, ClaimResult.FAILED)));
                    } else {
                        return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.force-near.far-land", new String[]{"{land}"}, new String[]{land.getColorName()}, request.finish(source, ClaimResult.FAILED)));
                    }
                }
            }
        }

        // check if in range of other land
        if (source != ClaimSource.FILL) {
            // The first chunk too close to another land fails the whole batch before anything is
            // added.
            for (ChunkCoordinate chunk : toClaim) {
                LandWorldImpl.ChunkLandHit hit = landWorld.findLandHit(landPlayer, request.land, chunk.getX(), chunk.getZ(), false);
                if (hit != null) {
                    return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, hit.getClaimDistanceKey(), new String[]{"{land}", "{distance}"}, new String[]{hit.land.getColorName(), String.valueOf(hit.distance)}, request.finish(source, ClaimResult.FAILED)));
                }
            }
        }

        CompletableFuture<Void> future;
        // A one-element array so the lambda below can store the final cost for the message.
        double[] costs = new double[1];

        if (!toClaim.isEmpty()) {

            // Only selection claims fire LandClaimSelectionEvent, with the selection saved above;
            // a cancel fails the batch without a message.
            if (source == ClaimSource.SELECTION) {
                if (EventManager.callEvent(new LandClaimSelectionEvent(request.land, landPlayer, Objects.requireNonNull(selection, "selection expected to exist"), new HashSet<>(toClaim)))) {
                    return CompletableFuture.completedFuture(new LandResult<>(request.finish(source, ClaimResult.FAILED)));
                }
            }

            // Recorded before any chunk is added, so the spawn and cost steps know the land's size
            // before this batch.
            int amountBefore = land.getChunksAmount();
            Map<ChunkCoordinate, CompletableFuture<Boolean>> results = new HashMap<>();

            toClaim.forEach(chunk -> {
                // All adds start at once, and each future is kept under its coordinate to be
                // matched to its result later.
                results.put(chunk, land.addChunk(landPlayer, landWorld.getWorld(), chunk.getX(), chunk.getZ(), false, false, null));
            });

            // allOf completes only when every add has finished, so join below returns at once. An
            // exceptional add fails this chain, and the error reaches the caller's handle.
            future = CompletableFuture.allOf(results.values().toArray(new CompletableFuture[0])).thenCompose(v -> {
                for (Map.Entry<ChunkCoordinate, CompletableFuture<Boolean>> entry : results.entrySet()) {
                    boolean success = entry.getValue().join();
                    ChunkCoordinate chunk = entry.getKey();

                    if (success) {
                        EventManager.callEvent(new ChunkPostClaimEvent(landPlayer, land, landWorld, chunk.getX(), chunk.getZ()));
                    } else {
                        // Failed chunks are removed so updateChunks, the cost and the reported
                        // count only cover chunks actually claimed.
                        toClaim.remove(chunk);
                    }
                }

                // Passes the successful chunks to the land.
                land.updateChunks(landWorld.getWorld(), toClaim);

                CompletableFuture<Void> post = CompletableFuture.completedFuture(null);
                // A spawn is set only when the land had no chunks before and the player stands in
                // a chunk it now holds.
                if (amountBefore == 0 && config.getBoolean("land.spawn.creation.auto")) {
                    Location location = player.getLocation();
                    if (land.hasChunk(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                        post = SetSpawnCommand.applySpawn(request.land, landPlayer, location);
                    }
                }

                CompletableFuture<Void> save;
                // Creation modes update the level but skip saveAndPublishToRedis. Both branches
                // yield a Void future. Claimed chunks are saved with their container, which saves
                // the land first.
                if (!request.mode.isCreation()) {
                    // If no chunk succeeded the land itself is saved; otherwise its container in
                    // this world, after the level update.
                    save = post.thenCompose(v1 -> land.updateLevel(true)).thenCompose(level -> toClaim.isEmpty() ? request.land.saveAndPublishToRedis() : land.getContainer(landWorld.getWorld()).saveAndPublishToRedis());
                } else {
                    // Creation modes only update the level; the thenApply turns the level result
                    // into a Void future.
                    save = post.thenCompose(v1 -> land.updateLevel(true).thenApply(level -> null));
                }

                // This uses the land's total after the claims instead of the estimate checked at
                // planCharge.
                costs[0] = createMode ? ChunkCosts.getChunkCosts(player, amountBefore, land.getTotalChunks()) : 0.0d;

                // Charged with a null plan, unlike claimChunk, which passes its planned
                // ChargeResult.
                EconomyUtils.chargeMember(player, costs[0], land, null);
                if (request.mode == ClaimMode.ALREADY) {
                    // The configured "claim" action runs once per batch, and only for claims to an
                    // existing land.
                    Lands.getPlugin().getConfiguration().runAction(player, player.getLocation(), "claim");
                }

                // Returning the save future makes the success message wait until saving is done,
                // unlike claimChunk.
                return save;
            });
        } else {
            // nothing to claim
            costs[0] = 0.0d;
            // Nothing left to claim still counts as success, reporting 0 chunks at zero cost.
            future = CompletableFuture.completedFuture(null);
        }

        return future.thenApply(v -> {
            landPlayer.clearInbox();

            // The message key is built from the source name, so each source has its own success
            // text; "{chunks}" is the count after failed adds were removed.
            return new LandResult<>(ResultType.SUCCESS, "claim." + ConfigUtil.toKey(source.toString()) + ".success", new String[]{"{chunks}", "{radius}", "{land}", "{cost}"}, new String[]{String.valueOf(toClaim.size()), String.valueOf(radius), land.getColorName(), NumberFormatter.format(costs[0])}, request.finish(source, ClaimResult.SUCCESS));
        });
    }

    /**
     * Handles /claim with no subcommand. With a selection open it claims the selection, otherwise
     * the chunk the player stands in. setCurrentAction runs in handle, so the action is released even
     * when the future fails.
     */
    public static void claim(Player player) {
        // Entry points pass the player to failed, while internal steps pass null and carry the
        // failure forward inside their result.
        LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getLandPlayer(player);

        // not allowed while in war
        if (checkWar(landPlayer).failed(landPlayer)) {
            return;
        }

        @NotNull LandResult<LandWorldImpl> landWorld = getLandWorld(player.getWorld());
        if (landWorld.failed(landPlayer)) {
            return;
        }

        // A non-null landStorageView is treated as an open selection and is what gets claimed.
        if (landPlayer.landStorageView != null) {

            // invalid selection
            if (landPlayer.landStorageView.validate().failed(landPlayer)) {
                return;
            }

            // The action is reserved before any async work, so a second claim cannot start until
            // handle releases it.
            if (landPlayer.tryStartAction(ActionType.SELECTION_CLAIM).failed(landPlayer)) {
                return;
            }

            // A new land may be created; the last two flags of claimSelection make the batch
            // priced.
            getClaimRequest(landPlayer, landWorld.getValue(), null, 0, false, false, true).thenCompose(result -> {
                if (result.failed(null)) {
                    return CompletableFuture.completedFuture(new LandResult<>(result, ClaimResult.FAILED));
                }

                return claimSelection(landPlayer, landPlayer.landStorageView, landWorld.getValue(), result.getValue(), ClaimSource.SELECTION, 0, true, true);
            }).handle((result, error) -> {
                if (error == null) {
                    result.send(landPlayer);
                } else {
                    LandsLogger.error("Failed to claim selection", error);
                }

                landPlayer.setCurrentAction(ActionType.SELECTION_CLAIM);
                return result;
            });

        } else {
            if (landPlayer.tryStartAction(ActionType.CLAIM).failed(landPlayer)) {
                return;
            }

            // Without a selection, the chunk at the player's feet is claimed as a DEFAULT claim.
            claimLocation(landPlayer, landWorld.getValue(), player.getLocation(), null, 0, ClaimSource.DEFAULT, null).handle((result, error) -> {
                if (error == null) {
                    result.send(landPlayer);
                } else {
                    LandsLogger.error("Error at radius or location claim", error);
                }

                landPlayer.setCurrentAction(ActionType.CLAIM);
                return null;
            });

        }

    }

    /**
     * Returns a failure naming the enemy when the player is in any war, else a true value. The raw
     * type lets callers read the value as Boolean.
     */
    @NotNull
    private static LandResult checkWar(LandPlayerBase landPlayer) {
        @Nullable War war = landPlayer.getFirstWar();
        if (war != null) {
            // requireNonNull throws if the war has no enemy for this player, instead of showing a
            // null name.
            return new LandResult(ResultType.FAILURE, "claim.war", new String[]{"{object}"}, new String[]{Objects.requireNonNull(war.getEnemy(landPlayer.getUID()), "enemy is null but player is in war").getWarName()}, false);
        }

        return new LandResult(true);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
        // The sender is cast to Player, so the bare command expects a player sender.
        claim((Player) sender);
        return true;
    }

    @Override
    protected void registerSubCommands() {
        // Toggles automatic claiming as the player walks. A second call while the CLAIM task runs
        // stops it.
        addSubCommands(new NationCommandBase("auto", false) {
                      @Override
                      public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                          Player player = (Player) sender;
                          LandPlayerBase landPlayer = database.getLandPlayer(player);

                          // not allowed while in war
                          if (ClaimCommand.checkWar(landPlayer).failed(landPlayer)) {
                              return false;
                          }

                          @NotNull LandResult<LandWorldImpl> landWorld = ClaimCommand.getLandWorld(player.getWorld());
                          if (landWorld.failed(landPlayer)) {
                              return false;
                          }

                          QueuedAction task = landPlayer.getCooldownTask();
                          // Stopping an existing task counts as success and does not reserve a new
                          // action.
                          if (task != null && task.type == QueuedAction.AutoActionType.CLAIM) {
                              task.stop(true);
                              return true;
                          }

                          if (landPlayer.tryStartAction(ActionType.AUTO_CLAIM).failed(landPlayer)) {
                              return false;
                          }

                          // One request is made up front and reused for every chunk the task
                          // claims, so a newly created land is reused rather than created again.
                          ClaimCommand.getClaimRequest(landPlayer, landWorld.getValue(), null, 0, true, false, true).thenAccept((result) -> {

                              if (result.failed(landPlayer)) {
                                  // failed to get or create a land

                              } else {
                                  if (LandsConfig.getInstance().getBoolean("chunk.auto-action.enabled")) {

                                      // The callback returns false only when the player is in
                                      // another world; standing still or being on a claimed chunk
                                      // keeps polling.
                                      new QueuedAction(QueuedAction.AutoActionType.CLAIM, landPlayer, 10, () -> {
                                          if (!landPlayer.hasMovedBlock(player.getLocation())) {
                                              // still standing on same block
                                              return true;
                                          }

                                          if (!landWorld.getValue().getWorld().equals(player.getWorld())) {
                                              // different world
                                              return false;
                                          }

                                          // Chunks already held by any land are skipped without a
                                          // message.
                                          if (database.getChunk(player.getLocation()) != null) {
                                              // is already a chunk. should have been claimed
                                              return true;
                                          }

                                          // Source AUTO skips force-near's claim-block redirect
                                          // and land creation, so far chunks fail with the
                                          // far-land message.
                                          ClaimCommand.claimChunk(landPlayer, landWorld.getValue(), player.getLocation(), result.getValue(), ClaimSource.AUTO, null).thenAccept(claimResult -> claimResult.send(landPlayer));
                                          return true;

                                      }, () -> {
                                          // The second runnable releases the action when the task
                                          // ends, which is why the return below keeps it held.
                                          landPlayer.setCurrentAction(ActionType.AUTO_CLAIM);
                                      });

                                      // the action keeps running
                                      return;
                                  } else {
                                      // Finishing as FAILED drops a land this request just created
                                      // if it is still empty.
                                      result.getValue().finish(ClaimSource.AUTO, ClaimResult.FAILED);
                                      landPlayer.sendMessage("feature-disabled", new String[]{"{setting}"}, new String[]{"chunk.auto-action.enabled"});
                                  }
                              }

                              // Reached after a failed request or when the feature is disabled, so
                              // the action is released right away.
                              landPlayer.setCurrentAction(ActionType.AUTO_CLAIM);
                          }).exceptionally((e) -> {
                              LandsLogger.error("Error at auto claim", e);
                              return null;
                          });

                          return true;
                      }
                  }, new NationCommandBase("fill", false) {
                      @Override
                      public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                          Player player = (Player) sender;
                          LandPlayerBase landPlayer = database.getLandPlayer(player);

                          // not allowed while in war
                          if (ClaimCommand.checkWar(landPlayer).failed(landPlayer)) {
                              return false;
                          }

                          LandResult<LandWorldImpl> landWorld = ClaimCommand.getLandWorld(player.getWorld());
                          if (landWorld.failed(landPlayer)) {
                              return false;
                          }

                          if (landPlayer.tryStartAction(ActionType.CLAIM_FILL).failed(landPlayer)) {
                              return false;
                          }

                          // A failed request is passed on with its message; otherwise claimFill
                          // does the work.
                          ClaimCommand.getClaimRequest(landPlayer, landWorld.getValue(), null, 0, true, false, false).thenCompose(result -> {
                              if (result.failed(null)) {
                                  return CompletableFuture.completedFuture(new LandResult<>(result, ClaimResult.FAILED));
                              }

                              return ClaimCommand.claimFill(landPlayer, landWorld.getValue(), result.getValue());
                          }).handle((result, error) -> {
                              if (error == null) {
                                  result.send(landPlayer);
                              } else {
                                  LandsLogger.error("Failed to process fill claiming", error);
                              }

                              landPlayer.setCurrentAction(ActionType.CLAIM_FILL);
                              return result;
                          });

                          return true;
                      }
                  }.setPlayerOnly(true),
                new NationCommandBase("mlc", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        World world;
                        try {
                            world = parseArgument(sender, args, 0);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        // The chunk must be in the sender's current world, or the command quietly
                        // fails.
                        if (!world.equals(((Player) sender).getWorld())) {
                            return false;
                        }

                        Integer x;
                        try {
                            x = parseArgument(sender, args, 1);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        Integer z;
                        try {
                            z = parseArgument(sender, args, 2);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        Player player = (Player) sender;
                        LandPlayerBase landPlayer = database.getLandPlayer(player);

                        if (landPlayer.tryStartAction(ActionType.CLAIM_MAP).failed(landPlayer)) {
                            return false;
                        }

                        // checkRadius is true, so without an open map the chunk must lie within
                        // map range of the player.
                        ClaimCommand.claimFromMap(landPlayer, world, x, z, true, null).handle((result, error) -> {
                            if (error == null) {
                                result.send(landPlayer);
                            } else {
                                LandsLogger.error("Failed to map claim", error);
                            }

                            landPlayer.setCurrentAction(ActionType.CLAIM_MAP);
                            return null;
                        });

                        return true;
                    }
                }.setPlayerOnly(true).setVisible(false).addArguments(new ArgumentRegistry(CommandArgument.WORLD), new ArgumentRegistry(CommandArgument.INTEGER, "x"), new ArgumentRegistry(CommandArgument.INTEGER, "z")),
                new NationCommandBase("radius", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = (Player) sender;
                        LandPlayerBase landPlayer = database.getLandPlayer(player);

                        // not allowed while in war
                        LandResult<Boolean> invalid = ClaimCommand.checkWar(landPlayer);
                        // Tests the Boolean value directly and sends the war message itself, with
                        // the same effect as failed(landPlayer).
                        if (!invalid.getValue()) {
                            invalid.send(landPlayer);
                            return false;
                        }

                        @NotNull LandResult<LandWorldImpl> landWorld = ClaimCommand.getLandWorld(player.getWorld());
                        if (landWorld.getValue() == null) {
                            landWorld.send(landPlayer);
                            return false;
                        }

                        int radius;
                        try {
                            // Negative input is raised to 0, which claims a single chunk below.
                            radius = Math.max((Integer) parseArgument(sender, args, 0), 0);
                        } catch (InvalidInputException ignored) {
                            return false;
                        }

                        if (landPlayer.tryStartAction(ActionType.CLAIM_RADIUS).failed(landPlayer)) {
                            return false;
                        }

                        ClaimCommand.getClaimRequest(landPlayer, landWorld.getValue(), null, 0, true, false, true).thenCompose(result -> {
                            if (result.failed(null)) {
                                return CompletableFuture.completedFuture(new LandResult<>(result, ClaimResult.FAILED));
                            }

                            // A radius of 0 goes through claimChunk as a DEFAULT claim rather than
                            // a one-chunk batch.
                            if (radius > 0) {
                                return ClaimCommand.claimRadius(landPlayer, player.getLocation(), landWorld.getValue(), radius, result.getValue(), true, true);
                            } else {
                                return ClaimCommand.claimChunk(landPlayer, landWorld.getValue(), player.getLocation(), result.getValue(), ClaimSource.DEFAULT, null);
                            }
                        }).handle((result, error) -> {
                            if (error == null) {
                                result.send(landPlayer);
                            } else {
                                LandsLogger.error("Failed to process claiming", error);
                            }

                            landPlayer.setCurrentAction(ActionType.CLAIM_RADIUS);
                            return result;
                        });

                        return true;
                    }
                }.setPlayerOnly(true).addArguments(new ArgumentRegistry[]{

                        new ArgumentRegistry(CommandArgument.INTEGER, "radius")

                }));
    }

    /**
     * Claims the chunk at chunk coordinates x and z for a map click. The Boolean result value is
     * true only when the claim succeeded. War blocks it first, then either the open map's bounds
     * or, with checkRadius, the map range around the player.
     */
    @NotNull
    public static CompletableFuture<LandResult> claimFromMap(LandPlayerBase landPlayer, World world, int x, int z, boolean checkRadius, @Nullable Runnable runnable) {
        @Nullable LandResult<Boolean> pair = checkWar(landPlayer);
        if (pair.getValue()) {

            // map view is open: only accept clicks on visible tiles
            MapRenderer renderer = landPlayer.getMapRenderer();
            if (renderer != null) {

                // With a map renderer open, claiming by map needs visualization.map.claim.
                if (!LandsConfig.getInstance().getBoolean("visualization.map.claim")) {
                    return CompletableFuture.completedFuture(new LandResult(ResultType.FAILURE, "feature-disabled", new String[]{"{setting}"}, new String[]{"visualization.map.claim"}, false));
                }

                // check if clicked one of the 2d visible chunks / areas
                try {
                    // Parse or index errors from the renderer are treated like a click outside the
                    // map.
                    if (!renderer.isInside(x, z)) {
                        return CompletableFuture.completedFuture(new LandResult(ResultType.FAILURE, null, null, null, false));
                    }
                } catch (IndexOutOfBoundsException | NumberFormatException ignored) {
                    return CompletableFuture.completedFuture(new LandResult(ResultType.FAILURE, null, null, null, false));
                }
            } else {

                // check if the chunk is within map range
                if (checkRadius) {
                    Location start = landPlayer.getPlayer().getLocation();

                    // Distance is measured in chunks between the player's chunk and the target,
                    // against the larger of the map's configured length and height.
                    double distance = SpawnUtil.distance2d(start.getBlockX() >> 4, start.getBlockZ() >> 4, x, z);
                    int max = Math.max(LandsConfig.getInstance().getInt("visualization.map.length"), LandsConfig.getInstance().getInt("visualization.map.height"));

                    if (distance > max) {
                        return CompletableFuture.completedFuture(new LandResult(ResultType.FAILURE, null, null, null, false));
                    }

                }
            }

            @NotNull LandResult<LandWorldImpl> landWorld = getLandWorld(world);
            if (landWorld.failed(null)) {
                return CompletableFuture.completedFuture(new LandResult(landWorld, false));
            }

            // The corner block of the chunk is used; claimChunk takes only X and Z to pick the
            // chunk, so the Y of 63 only fills the Location.
            return claimLocation(landPlayer, landWorld.getValue(), new Location(world, x << 4, 63d, z << 4), null, 0, ClaimSource.MAP, runnable).thenApply(result -> {
                if (result.getValue() == ClaimResult.SUCCESS) {

                    // refresh the map tiles after claiming
                    MapRenderer currentRenderer = landPlayer.getMapRenderer();

                    if (currentRenderer != null) {

                        // refresh later asynchronously
                        LandsLogger.getScheduler().runTaskLaterAsynchronously(() -> {

                            // remove old tiles
                            currentRenderer.update();

                            // render new ones
                            currentRenderer.display();

                        }, 150L, TimeUnit.MILLISECONDS);
                    }
                }

                // Keeps the claim's message and turns the result into true for success and false
                // for anything else.
                return new LandResult(result, result.getValue() == ClaimResult.SUCCESS);
            });
        }

        // Reached only when checkWar failed; its message is returned unchanged.
        return CompletableFuture.completedFuture(pair);
    }

    /**
     * Result of checkParts. allowed decides the claim, and forceNear is true when the land's part
     * limit was consulted, so its answer stands; when false, callers use the far-land message.
     */
    private static class ClaimDecision {

        public final boolean allowed;
        public final boolean forceNear;

        public ClaimDecision(boolean allowed) {
            this(allowed, false);
        }

        public ClaimDecision(boolean allowed, boolean forceNear) {
            this.allowed = allowed;
            this.forceNear = forceNear;
        }
    }

    /**
     * Decides whether chunks far from the land may form a new part. A land whose part limit is 1
     * or less is refused. Otherwise the new chunks are refused only if they would push the part
     * count over the limit while standing alone as one part. Example: a limit of 3, three parts,
     * and one isolated new chunk makes four parts and is refused.
     */
    private static LandResult<ClaimDecision> checkParts(LandContainer container, Collection<LandChunkCoord> collection) {
        int max = container.getLandData().getLimit(ClaimedLand.LandLimitType.PARTS);
        if (max > 1) {
            // is allowed to have more than one part

            Collection<LandChunkCoord> all = new ArrayList<>(container.getChunkValues());
            // The new chunks are added to the land's current chunks before parts are rebuilt, so
            // the count reflects the land after the claim.
            all.addAll(collection);

            Collection<MapArea> parts = container.buildMapAreas(all);
            if (parts.size() > max) {
                // would be too many parts

                for (MapArea part : parts) {

                    // Matches a part made of exactly the new chunks. New chunks that merge with an
                    // existing part are not matched and are allowed.
                    if (part.parts.size() == collection.size() && part.parts.containsAll(collection)) {
                        // is the same
                        return new LandResult<>(ResultType.FAILURE, "claim.force-near.parts", new String[]{"{land}", "{max}"}, new String[]{container.getLandData().getColorName(), String.valueOf(max)}, new ClaimDecision(false, true));
                    }
                }
            }

            // Allowed with forceNear true, meaning the parts rule applied and let the chunks
            // through.
            return new LandResult<>(new ClaimDecision(true, true));
        }

        // A single-part land cannot take a separate part.
        return new LandResult<>(new ClaimDecision(false));
    }

    /**
     * Where a claim comes from. It picks the success message key and which rules apply:
     * CLAIM_BLOCK may ignore max chunks, FILL skips force-near and distance, and MAP keeps the
     * player's map renderer in finish.
     */
    public enum ClaimSource {
        DEFAULT, CLAIM_BLOCK, MAP, RADIUS, SELECTION, FILL, AUTO
    }

    /**
     * How the request's land was obtained. ALREADY is an existing land; finish runs its creation
     * steps for AUTO and FORCE_NEAR only.
     */
    public enum ClaimMode {

        MANUAL, AUTO, ALREADY, FORCE_NEAR;

        /**
         * True for MANUAL, AUTO and FORCE_NEAR. Claims in these modes skip the level update and
         * save in claimChunk and the save in claimChunks.
         */
        public boolean isCreation() {
            return this != ALREADY;
        }

    }

    /**
     * One claim attempt for a fixed land, owned by the player who asked. mode and isNew are
     * changed after the first success, so reusing a request, as auto claim does, treats later
     * chunks as claims to an existing land.
     */
    public static class ClaimRequest {

        @NotNull
        public final ClaimedLand land;
        private final LandPlayerBase owner;
        public boolean isNew;
        public ClaimMode mode;

        public ClaimRequest(@NotNull LandPlayerBase landPlayer, @NotNull ClaimedLand land, ClaimMode mode, boolean isNew) {
            this.land = land;
            this.mode = mode;
            this.isNew = isNew;
            this.owner = landPlayer;
        }

        /**
         * Copies owner, mode and isNew onto a different land, used when a claim block redirects to
         * a bordering land.
         */
        public ClaimRequest withLand(ClaimedLand land) {
            return new ClaimRequest(owner, land, mode, isNew);
        }

        /**
         * Finishes without a success action.
         */
        public ClaimResult finish(ClaimSource source, ClaimResult result) {
            return finish(source, result, null);
        }

        /**
         * Closes out a claim. On failure it removes a land this request created if it still has no
         * chunks. On success it completes creation and sends the claim.create message for creation
         * modes, runs runnable, switches the mode to ALREADY, and clears the map renderer for
         * non-map claims. It returns result unchanged.
         */
        public ClaimResult finish(ClaimSource source, ClaimResult result, @Nullable Runnable runnable) {
            if (result == ClaimResult.FAILED) {
                // ALREADY lands are never removed here, even when empty.
                if (mode != ClaimMode.ALREADY && land.getChunksAmount() == 0) {
                    owner.removeLand(land);
                }
            } else {
                boolean creation = mode == ClaimMode.AUTO || mode == ClaimMode.FORCE_NEAR;

                if (creation) {

                    boolean success = false;

                    // The land's initial world is looked up by key; if it is missing, creation
                    // cannot be finished.
                    LandWorldImpl world = Lands.getPlugin().getDatabase().getWorldByKey(land.getWorldUlid());
                    if (world != null) {
                        success = CreateLandCommand.finishCreation(land, world, owner, owner.getPlayer().getLocation(), false, false);
                        if (success) {
                            owner.sendMessage("claim.create." + ConfigUtil.toKey(mode.toString()), new String[]{"{land}"}, new String[]{land.getColorName()});
                        }
                    }

                    if (!success) {
                        // Thrown inside a future chain, this completes the future exceptionally,
                        // which the command handlers log in their handle step.
                        throw new IllegalStateException("Failed to run after creation routine.");
                    }
                }

                if (runnable != null) {
                    runnable.run();
                }

                // After creation the mode becomes ALREADY, so a later finish on the same request
                // neither repeats creation nor removes the land.
                if (creation) {

                    // is not creating land anymore.
                    mode = ClaimMode.ALREADY;
                }

                // Map claims keep the renderer so claimFromMap can refresh its tiles.
                if (source != ClaimSource.MAP) {

                    // remove because no longer needed
                    owner.setMapRenderer((MapRenderer) null);
                }
            }

            return result;
        }
    }
}
