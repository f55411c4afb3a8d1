/*
 * Claims chunks for a land in several ways: the chunk the player stands in, a square radius, a
 * saved selection, a flood-filled enclosed area, a map click, or repeated claiming while the
 * player walks. Each entry point first gets a ClaimSession from resolveTargetLand, which picks the
 * land named in the arguments, the player's current land, or a newly created one. Single chunks
 * then go through claimChunk and chunk sets through claimChunks, both returning a
 * CompletableFuture of ClaimResult. They check in turn for an existing claim, region plugins, the
 * force-near and parts limits, the max chunk count, payment, chunk distance, war state and
 * cancelling events, and only then charge and claim. Most results pass through
 * ClaimSession.finish, which removes a land created for a failed attempt that got no chunks, or
 * runs the creation flow once after a success.
 */
package me.selsarel.lands.command.land;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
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
import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.claiming.ClaimResult;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.utils.ChunkCosts;
import me.selsarel.lands.utils.EconomyUtils;
import me.selsarel.lands.utils.TeleportHelper;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.command.map.ClaimPermission;
import me.selsarel.lands.command.map.MapRenderer;
import me.selsarel.lands.command.map.QueueAction;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.visualization.BorderVisualization;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.integration.hooks.LandsClaimRegionIntegration;
import me.selsarel.lands.integration.map.MapIntegration;
import me.selsarel.lands.integration.map.area.MapArea;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.command.argument.types.ClaimFlag;
import me.selsarel.lands.util.command.argument.types.ClaimFlagRef;
import me.selsarel.lands.util.format.Formatter;
import me.selsarel.lands.util.helper.ClaimLimits;
import me.selsarel.lands.util.helper.ColorUtil;
import me.selsarel.lands.util.helper.EventBus;
import me.selsarel.lands.util.helper.LandDefaults;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Root "claim" command; a bare call claims for the sender, and registerSubcommands adds auto,
 * fill, mlc and radius.
 */
public class ClaimCommand extends LandCommand {
    public ClaimCommand() {
        super("claim", false);
        setHasSubcommands(true);
    }

    @NotNull
    public static PlayerSelection buildRadiusLand(PlayerLandData user, Location location, ClaimedWorld claimedWorld, int radius) {
        // Radii above ClaimLimits.MAX_RADIUS are silently reduced to it rather than rejected.
        if (radius > ClaimLimits.MAX_RADIUS) {
            radius = ClaimLimits.MAX_RADIUS;
        }
        PlayerSelection selection = new PlayerSelection(user, false, false, false);
        // An arithmetic shift by 4 turns a block coordinate into its chunk and floors negatives,
        // so block -1 lands in chunk -1, not 0.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        // Shift binds looser than minus, so this is (chunkX - radius) << 4, the first block of the
        // lowest chunk.
        selection.setPos1(new Location(location.getWorld(), chunkX - radius << 4, claimedWorld.minY, chunkZ - radius << 4));
        selection.setPos2(new Location(location.getWorld(), chunkX + radius << 4, claimedWorld.maxY, chunkZ + radius << 4));
        return selection;
    }

    /**
     * Radius claim: builds the square selection and hands it to selectionClaim as a RADIUS claim,
     * passing radius on so the success message can show it.
     */
    public static CompletableFuture<ClaimResult> claimRadius(PlayerLandData user, Location location, ClaimedWorld claimedWorld, int radius, ClaimSession session, boolean notify, boolean charge) {
        return selectionClaim(user, buildRadiusLand(user, location, claimedWorld, radius), claimedWorld, session, ClaimType.RADIUS, radius, notify, charge);
    }

    /**
     * Resolves the target land from args, starting at argIndex, and claims the chunk holding
     * location once the land is known. MAP claims set fromMap for a land created on the way; a
     * null session becomes FAILED.
     */
    public static CompletableFuture<ClaimResult> claimAtLocation(PlayerLandData user, ClaimedWorld claimedWorld, Location location, @Nullable String[] args, int argIndex, ClaimType type) {
        return resolveTargetLand(user, claimedWorld, args, argIndex, true, type == ClaimType.MAP, true).thenCompose(session -> {
            if (session == null) {
                return CompletableFuture.completedFuture(ClaimResult.FAILED);
            }
            return claimChunk(user, claimedWorld, location, session, type);
        }).exceptionally(e -> {
            LandsLog.log("Error at location claim no land", e);
            return null;
        });
    }

    /**
     * Force-near is in effect when the config enables it and the player lacks the bypass
     * permission.
     */
    public static boolean isForceNearEnabled(PlayerLandData user) {
        return LandsConfig.getInstance().getBoolean("land.force-near.enabled") && !user.hasPermission("lands.bypass.option.force-near");
    }

    /**
     * Decides whether chunks that do not touch the land may form a separate part. It joins the
     * land's chunks in this container with the candidates, groups them into connected areas, and
     * refuses only if the area count goes over the "lands.parts" limit and one area is made of
     * exactly the candidates. A limit of 1 or less returns allowed false with forceNear false, so
     * callers send the far-land message themselves.
     */
    private static ChunkClaimOutcome checkPartsLimit(PlayerLandData user, LandContainer container, Collection<ChunkPos2> collection) {
        int partsLimit = container.land.getLimit("lands.parts");
        if (partsLimit > 1) {
            // Works on a new list so the candidates are never added to the container's own chunk
            // collection.
            Collection allChunks = new ArrayList(container.getLandChunks());
            allChunks.addAll(collection);
            Collection areas = container.groupChunks(allChunks);
            // Example: limit 3 and a land already in 3 parts; one isolated candidate makes 4
            // areas, and since the fourth area is just that chunk the claim is refused.
            if (areas.size() > partsLimit) {
                for (MapArea area : (Collection<MapArea>) areas) {
                    // An area equal to the candidate set means the candidates join no existing
                    // part; if they bridge into one, no area matches and the claim is allowed.
                    if (area.regions.size() == collection.size() && area.regions.containsAll(collection)) {
                        user.sendMessage("claim.force-near.parts", new String[]{"{land}", "{max}"}, new String[]{container.land.getColorName(), String.valueOf(partsLimit)});
                        return new ChunkClaimOutcome(false, true);
                    }
                }
            }
            return new ChunkClaimOutcome(true, true);
        }
        return new ChunkClaimOutcome(false);
    }

    /**
     * Claims the single chunk holding location for the session's land. Cheap synchronous checks
     * run first and may return at once; the rest runs in a later stage once the target session is
     * known, which force-near may swap for a newly created land.
     */
    public static CompletableFuture<ClaimResult> claimChunk(PlayerLandData user, ClaimedWorld claimedWorld, Location location, @NotNull ClaimSession session, ClaimType type) {
        assert location.getWorld() != null;
        World world = location.getWorld();
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        LandContainer existing;
        // Map claims look the chunk up with getContainerAt(..., false), all other types with
        // getContainer.
        if (type == ClaimType.MAP) {
            existing = claimedWorld.getContainerAt(chunkX, chunkZ, false);
        } else {
            existing = claimedWorld.getContainer(chunkX, chunkZ);
        }
        Player player = user.getPlayer();
        // Already claimed: shows that land's border to the player and fails through finish, which
        // may drop a land created only for this attempt.
        if (existing != null) {
            user.sendMessage("claim.already", new String[]{"{land}"}, new String[]{existing.getLand().getColorName()});
            new BorderVisualization(user, existing, location, false);
            return CompletableFuture.completedFuture(session.finish(type, ClaimResult.FAILED));
        }
        // The region integration returns the name of the plugin that blocks the chunk, or null
        // when claiming is allowed.
        String blockingPlugin = ((LandsClaimRegionIntegration) LandsClaimRegionIntegration.getInstance()).canClaim(player, claimedWorld, session.land, chunkX, chunkZ);
        if (blockingPlugin != null) {
            user.sendMessage("claim.region.chunk", new String[]{"{plugin}"}, new String[]{blockingPlugin});
            return CompletableFuture.completedFuture(session.finish(type, ClaimResult.FAILED));
        }
        // Will complete with the session that receives the chunk; completing with null means the
        // claim was refused and a message was already sent.
        CompletableFuture future = null;
        LandContainer container = session.land.isWorldAllowed(world);
        // Force-near applies only to a chunk not next to this land, and only when the land has a
        // container in this world.
        if (isForceNearEnabled(user) && container != null && container.initDefaultRoles(false) != 0 && !claimedWorld.isAdjacentTo(session.land, chunkX, chunkZ)) {
            // A claim-block claim may redirect the chunk to the land that owns the player's claim
            // block there, skipping force-near.
            ClaimedLand claimBlockLand = null;
            if (type == ClaimType.CLAIM_BLOCK) {
                claimBlockLand = claimedWorld.getClaimBlockLand(player.getUniqueId(), chunkX, chunkZ);
            }
            LandsConfig config = LandsConfig.getInstance();
            if (claimBlockLand == null) {
                // AUTO claims never create a land or a separate part here, so future stays null
                // and the far-land message below is sent.
                if (type != ClaimType.AUTO) {
                    // With treat-as-new, a far chunk starts a new land instead; its session has
                    // origin FORCE_NEAR and newlyCreated set, so the chunk is free and the
                    // creation flow runs on success.
                    if (config.getBoolean("land.force-near.treat-as-new")) {
                        future = createAutoLand(user, true, true, ClaimOrigin.FORCE_NEAR, false).thenApply(created -> {
                            if (created == null) {
                                user.sendMessage("claim.force-near.far-land", new String[]{"{land}"}, new String[]{session.land.getColorName()});
                            }
                            return created;
                        });
                    } else {
                        // Without treat-as-new, the far chunk may still be claimed as a new part
                        // if the parts limit allows it.
                        ChunkClaimOutcome outcome = checkPartsLimit(user, container, Collections.singleton(ChunkPos2.of(container, chunkX, chunkZ)));
                        if (outcome.allowed) {
                            future = CompletableFuture.completedFuture(session);
                        } else if (outcome.forceNear) {
                            future = CompletableFuture.completedFuture(null);
                        }
                    }
                }
                if (future == null) {
                    user.sendMessage("claim.force-near.far-land", new String[]{"{land}"}, new String[]{session.land.getColorName()});
                    return CompletableFuture.completedFuture(ClaimResult.FAILED);
                }
            } else {
                // The claim-block land keeps this session's origin and newlyCreated values.
                future = CompletableFuture.completedFuture(session.withLand(claimBlockLand));
            }
        } else {
            future = CompletableFuture.completedFuture(session);
        }
        // Runs once the target session is known; all remaining checks use target.land, which may
        // differ from session.land.
        return future.thenApply((Function<ClaimSession, ClaimResult>) target -> {
            if (target == null) {
                // No finish call here; the path that produced null has already sent its message.
                return ClaimResult.FAILED;
            }
            LandsConfig settings = LandsConfig.getInstance();
            int maxChunks = target.land.getMaxChunks();
            // && binds tighter than ||, so a claim-block claim with ignore-max skips the limit;
            // otherwise the land's chunks in the player's world must be below max. With max 10, a
            // land holding 9 may claim and one holding 10 gets the max-chunk message.
            if (type == ClaimType.CLAIM_BLOCK && settings.getBoolean("land.claimblock.ignore-max") || target.land.countChunks(player.getWorld(), true) < maxChunks) {
                double cost;
                EconomyUtils.PaymentResult payment;
                // Claim-block claims and the first chunk of a just-created land are free, with
                // payment marked YES and a cost of 0.
                if (isPaymentRequired(user, target.land) && type != ClaimType.CLAIM_BLOCK && !target.newlyCreated) {
                    cost = ChunkCosts.getChunkCost(player, target.land);
                    payment = EconomyUtils.checkPayment((OfflinePlayer) player, cost, (BalanceHolder) target.land);
                    // Only NO stops here; other payment results are kept and handed to charge
                    // after every check passes.
                    if (payment == EconomyUtils.PaymentResult.NO) {
                        return target.finish(type, ClaimResult.FAILED);
                    }
                } else {
                    cost = 0.0;
                    payment = EconomyUtils.PaymentResult.YES;
                }
                // A chunk-distance of 0 turns the check off; otherwise any other land within that
                // many chunks blocks the claim.
                int chunkDistance = settings.getInt("land.chunk-distance");
                if (chunkDistance != 0 && !player.hasPermission("lands.bypass.option.chunk-distance")) {
                    ClaimedLand near = Lands.getPlugin().getDatabase().findLandNear(target.land, world, chunkX, chunkZ, chunkDistance);
                    if (near != null) {
                        user.sendMessage("claim.near-other", new String[]{"{land}", "{distance}"}, new String[]{near.getColorName(), String.valueOf(chunkDistance)});
                        return target.finish(type, ClaimResult.FAILED);
                    }
                }
                // A land in a war cannot claim unless the player has the war bypass permission;
                // the message names the enemy.
                WarState state = target.land.getWarState();
                if (state != null && !player.hasPermission("lands.bypass.war.claim")) {
                    user.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{target.land.getColorName(), state.getEnemy(target.land).getWarName()});
                    return target.finish(type, ClaimResult.FAILED);
                }
                // A true result from EventBus.call is treated as a cancelled pre-claim event, and
                // FAILED is returned directly without finish.
                if (EventBus.call(new ChunkPreClaimEvent(target.land, user, claimedWorld, chunkX, chunkZ))) {
                    return ClaimResult.FAILED;
                }
                // Charging comes after all checks so a refused claim costs nothing.
                EconomyUtils.charge(player, cost, target.land, payment);
                // When this is the land's first chunk and auto spawn is enabled, the spawn is set
                // at the player's location before the chunk is claimed.
                if (target.land.getChunksAmount() == 0 && settings.getBoolean("land.spawn.creation.auto")) {
                    SetSpawnCommand.setSpawnLocation(target.land, user, player.getLocation());
                }
                target.land.claimChunks(user, world, chunkX, chunkZ, type == ClaimType.CLAIM_BLOCK, type != ClaimType.RADIUS, true);
                // Cleared so later claims through the same session, as auto claiming repeats, are
                // charged like any other chunk.
                target.newlyCreated = false;
                EventBus.call(new ChunkPostClaimEvent(user, target.land, claimedWorld, chunkX, chunkZ));
                user.startVisualization();
                // finish runs the creation flow first for a created land, then this callback; only
                // ALREADY sessions get the success message and claim actions, while created ones
                // get the creation message from finish. The {next} cost is computed after
                // claiming, so it prices the following chunk.
                return target.finish(type, ClaimResult.SUCCESS, () -> {
                    if (target.origin == ClaimOrigin.ALREADY) {
                        user.sendMessage("claim.success", new String[]{"{cost}", "{next}", "{land}", "{x}", "{z}"}, new String[]{Formatter.format(Double.valueOf(cost)), Formatter.format(Double.valueOf(ChunkCosts.getChunkCost(player, target.land))), target.land.getColorName(), String.valueOf(chunkX), String.valueOf(chunkZ)});
                        Lands.getPlugin().getConfiguration().runActions(player, player.getLocation(), "claim");
                    }
                });
            }
            // Reached only when the max chunk check failed; {chunks} is 1 because one chunk was
            // requested.
            user.sendMessage("claim.max-chunk", new String[]{"{chunks}", "{land}", "{max}"}, new String[]{"1", target.land.getColorName(), String.valueOf(maxChunks)});
            return target.finish(type, ClaimResult.FAILED);
        });
    }

    /**
     * Creates a LAND named after the player at the player's location through
     * CreateCommand.createLand and wraps it in a session marked newlyCreated with the given
     * origin; a failed creation yields null instead of a session.
     */
    private static CompletableFuture<ClaimSession> createAutoLand(PlayerLandData user, boolean claimCurrentChunk, boolean fromMap, ClaimOrigin origin, boolean isAuto) {
        return CreateCommand.createLand(user.getPlayer(), LandType.LAND, true, user.getPlayer().getName(), user.getPlayer().getLocation(), 0, LandDefaults.CREATE_OPTION, true, false, true, true, true, isAuto, claimCurrentChunk, fromMap).thenApply(land -> land == null ? null : new ClaimSession(user, land, origin, true));
    }

    /**
     * Picks the land to claim for. Arguments past argIndex name the land, which must pass the
     * LAND_CLAIM flag in EDIT mode; without them a player with no lands and no selected land gets
     * one created unless creation is forced manual, else the current land is used. Camps and lands
     * bound to another loaded initial world are then refused; every refusal completes with null.
     */
    protected static CompletableFuture<ClaimSession> resolveTargetLand(PlayerLandData user, ClaimedWorld claimedWorld, @Nullable String[] args, int argIndex, boolean claimCurrentChunk, boolean fromMap, boolean allowAutoCreate) {
        ClaimSession session;
        if (args != null && args.length > argIndex) {
            ClaimedLand land = user.getLandFromArgs(Flags.LAND_CLAIM, LandGetMode.EDIT, args, argIndex, true);
            // A land named in the arguments is always treated as existing, with origin ALREADY.
            session = land == null ? null : new ClaimSession(user, land, ClaimOrigin.ALREADY, false);
        } else {
            // players without any land get one created for them, unless creation must be done manually
            if (user.getSize() == 0 && user.selectedLand == null && allowAutoCreate && !LandsConfig.getInstance().getBoolean("land.creation.force")) {
                // Passing allowAutoCreate false, as the fill subcommand does, skips this branch.
                return createAutoLand(user, claimCurrentChunk, fromMap, ClaimOrigin.AUTO, true);
            }
            ClaimedLand land = user.getLand(Flags.LAND_CLAIM, LandGetMode.EDIT, false, null, true);
            if (land == null) {
                return CompletableFuture.completedFuture(null);
            }
            session = new ClaimSession(user, land, ClaimOrigin.ALREADY, false);
        }
        if (session == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Camps cannot claim chunks through this command.
        if (session.land.landType == LandType.CAMP) {
            user.sendMessage("claim.camp", new String[]{"{land}"}, new String[]{session.land.getColorName()});
            return CompletableFuture.completedFuture(null);
        }
        // The initial-world rule is only enforced when that world is loaded; if Bukkit.getWorld
        // returns null the claim goes on.
        if (LandsConfig.getInstance().getBoolean("chunk.initial-world") && !session.land.getInitialWorldId().equals(claimedWorld.world.getUID())) {
            World world = Bukkit.getWorld(session.land.getInitialWorldId());
            if (world != null) {
                user.sendMessage("claim.initial-world", new String[]{"{world}", "{land}", "{current}"}, new String[]{world.getName(), session.land.getColorName(), claimedWorld.getName()});
                return CompletableFuture.completedFuture(null);
            }
        }
        return CompletableFuture.completedFuture(session);
    }

    /**
     * Returns the claim data for world, or null after telling the player when the world has none,
     * which every caller treats as a stop.
     */
    public static ClaimedWorld getWorldHolder(Player player, World world) {
        ClaimedWorld claimedWorld = Lands.getPlugin().getDatabase().getClaimedWorld(world);
        if (claimedWorld == null) {
            Lands.getPlugin().getDatabase().getLandPlayer(player).sendMessage("general.input.world-disabled", new String[]{"{input}"}, new String[]{world.getName()});
            return null;
        }
        return claimedWorld;
    }

    // Returns the block corners of the bounding box around the given chunks
    public static BlockPosition[] getChunkBounds(ClaimedWorld claimedWorld, Collection<ChunkCoordinate> collection) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (ChunkCoordinate coordinate : collection) {
            if (coordinate.x < minX) {
                minX = coordinate.x;
            }
            if (coordinate.x > maxX) {
                maxX = coordinate.x;
            }
            if (coordinate.z < minZ) {
                minZ = coordinate.z;
            }
            if (coordinate.z > maxZ) {
                maxZ = coordinate.z;
            }
        }
        // The min corner is the lowest block of its chunk and the max corner the highest. For
        // example, chunks x 2 to 5 give block x 32 and 95, and y spans the world's minY to maxY.
        return new BlockPosition[]{new BlockPosition(claimedWorld.world, minX << 4, claimedWorld.minY, minZ << 4), new BlockPosition(claimedWorld.world, (maxX << 4) + 15, claimedWorld.maxY, (maxZ << 4) + 15)};
    }

    /**
     * Claims every chunk in a valid selection, using its min and max positions for the region
     * plugin check. hasMemberLand(SELECTION_CLAIM) must return true to go on, and
     * hasMemberLand(null) is called once the claim completes, failed or not.
     */
    public static CompletableFuture<ClaimResult> selectionClaim(PlayerLandData user, PlayerSelection selection, ClaimedWorld claimedWorld, ClaimSession session, ClaimType type, int radius, boolean notify, boolean charge) {
        if (!selection.isValid(true)) {
            return CompletableFuture.completedFuture(ClaimResult.FAILED);
        }
        if (!user.hasMemberLand(ClaimPermission.SELECTION_CLAIM)) {
            return CompletableFuture.completedFuture(ClaimResult.FAILED);
        }
        // exceptionally comes before thenApply, so the reset call still runs after an error, with
        // a null result.
        return claimChunks(user, (Collection<ChunkCoordinate>) selection.getChunks(), claimedWorld, session, type, new BlockPosition[]{selection.getMinPosition(), selection.getMaxPosition()}, radius, notify, charge).exceptionally(e -> {
            LandsLog.log("Failed to execute selection claim: " + type.toString(), e);
            return null;
        }).thenApply(result -> {
            user.hasMemberLand((ClaimPermission) null);
            return result;
        });
    }

    /**
     * Claims the enclosed gap the player stands in. Off the main thread, it traces the outlines of
     * the land's areas around the player's chunk, takes the polygon that contains that chunk, and
     * flood fills inside its bounds, capped by the land's remaining chunk allowance. The filled
     * cells are then claimed as a FILL claim.
     */
    private static CompletableFuture<ClaimResult> fillClaim(PlayerLandData user, ClaimedWorld claimedWorld, ClaimSession session) {
        Player player = user.getPlayer();
        LandContainer container = session.land.isWorldAllowed(claimedWorld.world);
        // With no container in this world the land has nothing to enclose a gap with.
        if (container == null) {
            user.sendMessage("claim.fill.none");
            return CompletableFuture.completedFuture(ClaimResult.FAILED);
        }
        if (!user.hasMemberLand(ClaimPermission.FILL_CLAIM)) {
            return CompletableFuture.completedFuture(ClaimResult.FAILED);
        }
        return CompletableFuture.supplyAsync(() -> {
            LandsLog.debug("Processing claim fill for land: " + session.land.toString());
            Location location = player.getLocation();
            int chunkX = location.getBlockX() >> 4;
            int chunkZ = location.getBlockZ() >> 4;
            for (MapArea area : container.traceOutline(new ChunkCoordinate(chunkX, chunkZ))) {
                Polygon polygon = area.getPolygon();
                Rectangle bounds = polygon.getBounds();
                // Bounding box area in chunks, used in the log and as {chunks} in the max-chunk
                // message; a 4 by 5 box gives 20.
                int size = bounds.width * bounds.height;
                LandsLog.debug("Reactangle size: " + size);
                boolean contains = polygon.contains(chunkX, chunkZ);
                LandsLog.debug("Polygon contains search: " + contains);
                if (contains) {
                    int maxChunks = session.land.getMaxChunks();
                    // The cap is the land's remaining chunks in this world, never negative: with
                    // max 50 and 45 held it is 5. A null result means the fill needed more than
                    // that.
                    MapIntegration.@Nullable FillResult fill = MapIntegration.floodFill(area, chunkX, chunkZ, (int) bounds.getMinX(), (int) bounds.getMaxX(), (int) bounds.getMinY(), (int) bounds.getMaxY(), Math.max(0, maxChunks - session.land.countChunks(claimedWorld.world, true)));
                    if (fill == null) {
                        user.sendMessage("claim.max-chunk", new String[]{"{chunks}", "{land}", "{max}"}, new String[]{String.valueOf(size), session.land.getColorName(), String.valueOf(maxChunks)});
                        session.finish(ClaimType.FILL, ClaimResult.FAILED);
                        return null;
                    }
                    // The fill result is kept on the area so the next stage can read its cells.
                    area.setIntegration(fill);
                    return area;
                }
            }
            user.sendMessage("claim.fill.none");
            return null;
        }).thenApply(area -> {
            if (area == null) {
                return ClaimResult.FAILED;
            }
            // Cells are read with the row key as chunk x and the column key as chunk z.
            Collection collection = (Collection) area.integration.cells.cellSet().stream().map(cell -> new ChunkCoordinate((Integer) cell.getRowKey(), (Integer) cell.getColumnKey())).collect(Collectors.toList());
            // The claim future is not waited on; this stage reports SUCCESS once the claim has
            // started, and the real outcome reaches the player by message.
            claimChunks(user, collection, claimedWorld, session, ClaimType.FILL, getChunkBounds(claimedWorld, collection), 0, true, true).exceptionally(e -> {
                LandsLog.log("Failed to execute fill claim", e);
                return null;
            }).thenApply(result -> {
                user.hasMemberLand((ClaimPermission) null);
                return result;
            });
            return ClaimResult.SUCCESS;
        }).exceptionally(e -> {
            LandsLog.log("Failed to execute fill claim", e);
            return null;
        });
    }

    /**
     * Claims a set of chunks in one batch. Checks run in order: war state, region plugins over
     * positions, max chunks, payment for the whole set, per-chunk filtering, force-near with the
     * parts limit, and chunk distance; each failure returns at once. Surviving chunks are claimed
     * together, chunks whose claim fails are removed again, and the land is charged only for the
     * finished batch.
     */
    private static CompletableFuture<ClaimResult> claimChunks(PlayerLandData user, Collection<ChunkCoordinate> collection, ClaimedWorld claimedWorld, ClaimSession session, ClaimType type, BlockPosition[] positions, int radius, boolean notify, boolean charge) {
        WarState state = session.land.getWarState();
        if (state != null && !user.getPlayer().hasPermission("lands.bypass.war.claim")) {
            user.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{session.land.getColorName(), state.getEnemy(session.land).getWarName()});
            return CompletableFuture.completedFuture(ClaimResult.FAILED);
        }
        PlayerSelection selection = user.getSelectionData();
        // The player's selection is cleared before any check, so it is gone whether or not the
        // claim succeeds; the old one is kept for the selection event.
        user.setSelection((PlayerSelection) null, false);
        ClaimedLand land = session.land;
        int maxChunks = land.getMaxChunks();
        Player player = user.getPlayer();
        String blockingPlugin = ((LandsClaimRegionIntegration) LandsClaimRegionIntegration.getInstance()).canClaim(player, positions[0], positions[1]);
        if (blockingPlugin != null) {
            user.sendMessage("claim.region.selection", new String[]{"{plugin}"}, new String[]{blockingPlugin});
            return CompletableFuture.completedFuture(session.finish(type, ClaimResult.FAILED));
        }
        LandsConfig config = LandsConfig.getInstance();
        int size = collection.size();
        // The max is only enforced for LAND-type lands here, and a claim-block claim with
        // ignore-max skips it. Example: max 100 with 95 held refuses a 6-chunk selection since 101
        // is over 100.
        if (session.land.getLandType() == LandType.LAND && (type != ClaimType.CLAIM_BLOCK || !config.getBoolean("land.claimblock.ignore-max")) && session.land.countChunks(claimedWorld.world, true) + size > maxChunks) {
            user.sendMessage("claim.max-chunk", new String[]{"{chunks}", "{land}", "{max}"}, new String[]{String.valueOf(size), land.getColorName(), String.valueOf(maxChunks)});
            return CompletableFuture.completedFuture(session.finish(type, ClaimResult.FAILED));
        }
        // Checks the estimated price of size chunks plus the inactive area count against the
        // balance; with charge false it checks a cost of 0.
        if (EconomyUtils.checkPayment((OfflinePlayer) player, charge ? ChunkCosts.getChunkCost(player, land.getChunksAmount(), size + land.countInactiveAreas()) : 0.0, (BalanceHolder) land) == EconomyUtils.PaymentResult.NO) {
            return CompletableFuture.completedFuture(session.finish(type, ClaimResult.FAILED));
        }
        // Chunks already claimed by anyone, or whose pre-claim event is cancelled, are dropped
        // silently and left out of the count in the success message.
        Collection toClaim = collection.stream().filter(coordinate -> !claimedWorld.isChunkClaimed(coordinate.x, coordinate.z) && !EventBus.call(new ChunkPreClaimEvent(session.land, user, claimedWorld, coordinate.x, coordinate.z))).collect(Collectors.toList());
        LandContainer container = session.land.isWorldAllowed(claimedWorld.world);
        // Fill claims skip force-near, since a filled gap is enclosed by the land. Otherwise at
        // least one chunk must touch the land, or the whole set must pass the parts limit as a new
        // part.
        if (type != ClaimType.FILL && container != null && container.initDefaultRoles(false) != 0 && isForceNearEnabled(user)) {
            boolean anyClaimed = false;
            for (ChunkCoordinate coordinate : (Collection<ChunkCoordinate>) toClaim) {
                if (claimedWorld.isAdjacentTo(land, coordinate.getX(), coordinate.getZ())) {
                    anyClaimed = true;
                    break;
                }
            }
            if (!anyClaimed) {
                ChunkClaimOutcome outcome = checkPartsLimit(user, container, (Collection) toClaim.stream().map(coordinate -> ChunkPos2.of(container, ((ChunkCoordinate) coordinate).x, ((ChunkCoordinate) coordinate).z)).collect(Collectors.toList()));
                if (!outcome.allowed) {
                    // forceNear set means checkPartsLimit already sent its message.
                    if (!outcome.forceNear) {
                        user.sendMessage("claim.force-near.far-land", new String[]{"{land}"}, new String[]{land.getColorName()});
                    }
                    return CompletableFuture.completedFuture(session.finish(type, ClaimResult.FAILED));
                }
            }
        }
        // Fill claims also skip the chunk distance check.
        if (type != ClaimType.FILL) {
            int chunkDistance = config.getInt("land.chunk-distance");
            if (chunkDistance != 0 && !player.hasPermission("lands.bypass.option.chunk-distance")) {
                for (ChunkCoordinate coordinate : (Collection<ChunkCoordinate>) toClaim) {
                    ClaimedLand near = claimedWorld.findLandNear(land, coordinate.getX(), coordinate.getZ(), chunkDistance);
                    if (near != null) {
                        user.sendMessage("claim.near-other", new String[]{"{land}", "{distance}"}, new String[]{near.getColorName(), String.valueOf(chunkDistance)});
                        return CompletableFuture.completedFuture(session.finish(type, ClaimResult.FAILED));
                    }
                }
            }
        }
        // A one-element array lets the async stage store the final cost for the success message.
        double[] cost = new double[1];
        CompletableFuture future;
        if (!toClaim.isEmpty()) {
            // A cancelled selection event fails the whole claim; requireNonNull relies on the
            // selection read before it was cleared.
            if (type == ClaimType.SELECTION && EventBus.call(new LandClaimSelectionEvent(session.land, user, Objects.requireNonNull(selection, "selection expected to exist"), new HashSet<>(toClaim)))) {
                return CompletableFuture.completedFuture(session.finish(type, ClaimResult.FAILED));
            }
            // Chunk count before claiming, used for the auto spawn rule and the final cost.
            int chunksAmount = land.getChunksAmount();
            Map claims = new HashMap();
            // Starts one claim per chunk, each with all three flags false; the map keeps which
            // future belongs to which coordinate.
            toClaim.forEach((Consumer<ChunkCoordinate>) coordinate -> claims.put(coordinate, land.claimChunks(user, claimedWorld.world, coordinate.getX(), coordinate.getZ(), false, false, false)));
            // allOf waits for every claim, so the join calls below do not block.
            future = CompletableFuture.allOf((CompletableFuture[]) claims.values().toArray(new CompletableFuture[0])).thenRun(() -> {
                Collection failed = new ArrayList();
                for (Map.Entry entry : (Set<Map.Entry>) claims.entrySet()) {
                    Boolean claimed = (Boolean) ((CompletableFuture) entry.getValue()).join();
                    ChunkCoordinate key = (ChunkCoordinate) entry.getKey();
                    if (claimed) {
                        EventBus.call(new ChunkPostClaimEvent(user, land, claimedWorld, key.getX(), key.getZ()));
                        continue;
                    }
                    // Failed chunks leave toClaim, so the success message counts only chunks
                    // actually claimed, and are removed from the land below.
                    toClaim.remove(key);
                    failed.add(key);
                }
                land.removeChunks(claimedWorld.world, failed);
                // Cache clearing, level update and save marking run once for the whole batch;
                // saving is marked only when the land has a container in this world.
                land.clearRequirementCache();
                land.markLevelUpdate();
                LandContainer worldContainer = land.isWorldAllowed(claimedWorld.world);
                if (worldContainer != null) {
                    worldContainer.setSaveChange();
                    land.setSaveChange();
                }
                // Spawn is set only for a land that had no chunks before this batch and only if
                // the player stands in one of the new chunks.
                if (chunksAmount == 0 && config.getBoolean("land.spawn.creation.auto")) {
                    Location location = player.getLocation();
                    if (land.hasChunk(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                        SetSpawnCommand.setSpawnLocation(session.land, user, location);
                    }
                }
                // The charge is recomputed after claiming from the earlier chunk count and the
                // inactive area count, with a null payment result passed on.
                cost[0] = charge ? ChunkCosts.getChunkCost(player, chunksAmount, land.countInactiveAreas()) : 0.0;
                EconomyUtils.charge(player, cost[0], land, null);
                if (session.origin == ClaimOrigin.ALREADY) {
                    Lands.getPlugin().getConfiguration().runActions(player, player.getLocation(), "claim");
                }
            });
        } else {
            // When every chunk was filtered out nothing is claimed or charged, yet the claim still
            // finishes as SUCCESS reporting 0 chunks.
            cost[0] = 0.0;
            future = CompletableFuture.completedFuture(null);
        }
        return future.thenApply((Function<Void, ClaimResult>) v -> {
            user.startVisualization();
            return session.finish(type, ClaimResult.SUCCESS, () -> {
                if (notify) {
                    // The message key comes from the claim type, so each type has its own success
                    // text with chunk count, radius, land and cost.
                    user.sendMessage("claim." + ColorUtil.toConfigKey(type.toString()) + ".success", new String[]{"{chunks}", "{radius}", "{land}", "{cost}"}, new String[]{String.valueOf(toClaim.size()), String.valueOf(radius), session.land.getColorName(), Formatter.format(Double.valueOf(cost[0]))});
                }
            });
        });
    }

    /**
     * Claims for a player: checks war, world and whether the claim may change, then claims the
     * saved selection if there is one, else the current chunk. Returns true as soon as the claim
     * has started; the claim outcome arrives later by message.
     */
    public static boolean claimForPlayer(Player player) {
        PlayerLandData user = Lands.getPlugin().getDatabase().getPlayerLandData(player.getUniqueId());
        if (!checkNotInWar(user)) {
            return false;
        }
        ClaimedWorld claimedWorld = getWorldHolder(player, player.getWorld());
        if (claimedWorld == null) {
            return false;
        }
        if (!user.canChangeClaim()) {
            return false;
        }
        // A saved selection takes priority over the current chunk, and an invalid one stops the
        // command.
        if (user.selection != null) {
            if (!user.selection.isValid(true)) {
                return false;
            }
            startSelectionClaim(user, claimedWorld);
        } else {
            resolveTargetLand(user, claimedWorld, null, 0, true, false, true).thenAccept(session -> {
                if (session == null) {
                    return;
                }
                claimChunk(user, claimedWorld, player.getLocation(), session, ClaimType.DEFAULT);
            }).exceptionally(e -> {
                LandsLog.init();
                LandsLog.log("Error at radius or location claim", e);
                return null;
            });
        }
        return true;
    }

    /**
     * Resolves the land and claims the player's saved selection; unlike other callers it passes
     * claimCurrentChunk false to resolveTargetLand.
     */
    private static void startSelectionClaim(PlayerLandData user, ClaimedWorld claimedWorld) {
        resolveTargetLand(user, claimedWorld, null, 0, false, false, true).thenAccept(session -> {
            if (session == null) {
                return;
            }
            selectionClaim(user, user.selection, claimedWorld, session, ClaimType.SELECTION, 0, true, true);
        }).exceptionally(e -> {
            LandsLog.log("Error at selection claim", e);
            return null;
        });
    }

    /**
     * Returns false, after naming the enemy, when the player takes part in any war; requireNonNull
     * fails if the war has no enemy for this player.
     */
    private static boolean checkNotInWar(PlayerLandData user) {
        @Nullable War war = user.getFirstWar();
        if (war != null) {
            user.sendMessage("claim.war", new String[]{"{object}"}, new String[]{Objects.requireNonNull(war.getEnemy(user.getUID()), "enemy is null but player is in war").getWarName()});
            return false;
        }
        return true;
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        // The sender is cast to Player without a check.
        return claimForPlayer((Player) sender);
    }

    @Override
    protected void registerSubcommands() {
        // "auto" toggles automatic claiming for the resolved land through autoClaimChunk.
        addSubcommands(new LandCommand("auto", false) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                Player player = (Player) sender;
                PlayerLandData user = LandPlayers.getLandPlayer(player);
                if (!ClaimCommand.checkNotInWar(user)) {
                    return false;
                }
                ClaimedWorld claimedWorld = ClaimCommand.getWorldHolder(player, player.getWorld());
                if (claimedWorld == null) {
                    return false;
                }
                ClaimCommand.resolveTargetLand(user, claimedWorld, null, 0, true, false, true).thenAccept(session -> {
                    if (session == null) {
                        return;
                    }
                    ClaimCommand.this.autoClaimChunk(user, claimedWorld, session);
                }).exceptionally(e -> {
                    LandsLog.log("Error at auto claim", e);
                    return null;
                });
                return true;
            }
        }, new LandCommand("fill", false) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                Player player = (Player) sender;
                PlayerLandData user = LandPlayers.getLandPlayer(player);
                if (!ClaimCommand.checkNotInWar(user)) {
                    return false;
                }
                ClaimedWorld claimedWorld = ClaimCommand.getWorldHolder(player, player.getWorld());
                if (claimedWorld == null) {
                    return false;
                }
                ClaimCommand.resolveTargetLand(user, claimedWorld, null, 0, true, false, false).thenAccept(session -> {
                    if (session == null) {
                        return;
                    }
                    ClaimCommand.fillClaim(user, claimedWorld, session);
                }).exceptionally(e -> {
                    LandsLog.log("Error at fill claim", e);
                    return null;
                });
                return true;
            }
        }.setPlayerOnly(true), new LandCommand("mlc", false) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                Player player = (Player) sender;
                PlayerLandData user = LandPlayers.getLandPlayer(player);
                if (!ClaimCommand.checkNotInWar(user)) {
                    return false;
                }
                if (!user.canChangeClaim()) {
                    return false;
                }
                org.bukkit.World world;
                try {
                    world = (org.bukkit.World) parseArgument(sender, args, 0);
                } catch (InvalidInputException e) {
                    return false;
                }
                if (!((Object) world).equals(player.getWorld())) {
                    return true;
                }
                Integer chunkX;
                try {
                    chunkX = (Integer) parseArgument(sender, args, 1);
                } catch (InvalidInputException e) {
                    return false;
                }
                Integer chunkZ;
                try {
                    chunkZ = (Integer) parseArgument(sender, args, 2);
                } catch (InvalidInputException e) {
                    return false;
                }
                // getCombatTagInfo returns the player's MapRenderer here, or null when none is
                // open.
                MapRenderer renderer = user.getCombatTagInfo();
                if (renderer != null) {
                    if (!LandsConfig.getInstance().getBoolean("visualization.map.claim")) {
                        user.sendMessage("feature-disabled", new String[]{"{setting}"}, new String[]{"visualization.map.claim"});
                        return false;
                    }
                    try {
                        // Coordinates that the renderer cannot look up are ignored the same way as
                        // chunks outside the map.
                        if (!renderer.containsChunk(chunkX.intValue(), chunkZ.intValue())) {
                            return true;
                        }
                    } catch (IndexOutOfBoundsException | NumberFormatException e) {
                        return true;
                    }
                } else {
                    Location location = player.getLocation();
                    // Chunk distance is compared with the larger map side; with length 20 and
                    // height 10 a chunk up to 20 chunks away is accepted.
                    if (TeleportHelper.distance2D(location.getBlockX() >> 4, location.getBlockZ() >> 4, chunkX.intValue(), chunkZ.intValue()) > Math.max(LandsConfig.getInstance().getInt("visualization.map.length"), LandsConfig.getInstance().getInt("visualization.map.height"))) {
                        return false;
                    }
                }
                ClaimedWorld claimedWorld = ClaimCommand.getWorldHolder(player, world);
                if (claimedWorld == null) {
                    return true;
                }
                // The location is the chunk's first block at y 63; only its chunk coordinates
                // matter to claimChunk.
                ClaimCommand.claimAtLocation(user, claimedWorld, new Location(world, chunkX.intValue() << 4, 63.0, chunkZ.intValue() << 4), null, 0, ClaimType.MAP).thenAccept(result -> {
                    if (result == ClaimResult.SUCCESS) {
                        MapRenderer renderer1 = user.getCombatTagInfo();
                        if (renderer1 != null) {
                            // After a successful claim the map is redrawn and sent again 150
                            // milliseconds later, off the main thread.
                            LandsLog.getScheduler().runTaskLaterAsynchronously(() -> {
                                renderer1.render();
                                renderer1.send();
                            }, 150L, TimeUnit.MILLISECONDS);
                        }
                    }
                }).exceptionally(e1 -> {
                    LandsLog.log("Invalid map claim action: " + Arrays.toString(args), e1);
                    return null;
                });
                return true;
            }
        }.setPlayerOnly(true).setHidden(false).setArguments(new ClaimFlagRef(ClaimFlag.WORLD), new ClaimFlagRef(ClaimFlag.INTEGER, "x"), new ClaimFlagRef(ClaimFlag.INTEGER, "z")), new LandCommand("radius", false) {
            @Override
            public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                Player player = (Player) sender;
                PlayerLandData user = LandPlayers.getLandPlayer(player);
                if (!ClaimCommand.checkNotInWar(user)) {
                    return false;
                }
                ClaimedWorld claimedWorld = ClaimCommand.getWorldHolder(player, player.getWorld());
                if (claimedWorld == null) {
                    return false;
                }
                int max;
                try {
                    max = Math.max(((Integer) parseArgument(sender, args, 0)).intValue(), 0);
                } catch (InvalidInputException e) {
                    return false;
                }
                ClaimCommand.resolveTargetLand(user, claimedWorld, null, 0, true, false, true).thenAccept(session -> {
                    if (session == null) {
                        return;
                    }
                    if (max > 0) {
                        ClaimCommand.claimRadius(user, player.getLocation(), claimedWorld, max, session, true, true);
                    } else {
                        ClaimCommand.claimChunk(user, claimedWorld, player.getLocation(), session, ClaimType.DEFAULT);
                    }
                }).exceptionally(e1 -> {
                    LandsLog.log("Error at radius or location claim", e1);
                    return null;
                });
                return true;
            }
        }.setPlayerOnly(true).setArguments(new ClaimFlagRef(ClaimFlag.INTEGER, "radius")));
    }

    /**
     * Toggles auto claiming. A running claim queue is stopped; otherwise, if
     * hasMemberLand(AUTO_CLAIM) allows it, a QueueAction is started whose task claims the chunk
     * under the player each time they move a block. The task returns false once the player is in
     * another world, and the second callback calls hasMemberLand(null).
     */
    private ClaimResult autoClaimChunk(PlayerLandData user, ClaimedWorld claimedWorld, ClaimSession session) {
        Player player = user.getPlayer();
        if (!LandsConfig.getInstance().getBoolean("chunk.auto-action.enabled")) {
            user.sendMessage("feature-disabled", new String[]{"{setting}"}, new String[]{"chunk.auto-action.enabled"});
            return session.finish(ClaimType.AUTO, ClaimResult.FAILED);
        }
        QueueAction queue = user.getPendingClaim();
        if (queue != null && queue.type == QueueAction.ActionType.CLAIM) {
            queue.stop(true);
        } else {
            if (!user.hasMemberLand(ClaimPermission.AUTO_CLAIM)) {
                return session.finish(ClaimType.AUTO, ClaimResult.FAILED);
            }
            new QueueAction(QueueAction.ActionType.CLAIM, user, 10, () -> {
                if (user.hasMovedBlock(player.getLocation())) {
                    if (!((Object) claimedWorld.world).equals(player.getWorld())) {
                        return false;
                    }
                    // Chunks at protected locations are skipped by the walking claim.
                    if (!LandPlayers.isProtectedLocation(player.getLocation())) {
                        claimChunk(user, claimedWorld, player.getLocation(), session, ClaimType.AUTO).thenApply(result -> result != ClaimResult.FAILED);
                    }
                }
                return true;
            }, () -> user.hasMemberLand((ClaimPermission) null));
        }
        // Both turning on and turning off finish as SUCCESS, so a land created for this session
        // runs its creation flow here.
        return session.finish(ClaimType.AUTO, ClaimResult.SUCCESS);
    }

    /**
     * Kind of claim; it changes the chunk lookup, payment rules, limits, checks and the success
     * message key.
     */
    public enum ClaimType {
        DEFAULT,
        CLAIM_BLOCK,
        MAP,
        RADIUS,
        SELECTION,
        FILL,
        AUTO
    }

    /**
     * Where the session's land came from: ALREADY means an existing land, while AUTO and
     * FORCE_NEAR mean a land made for this claim, which finish cleans up on failure and completes
     * on success.
     */
    public enum ClaimOrigin {
        MANUAL,
        AUTO,
        ALREADY,
        FORCE_NEAR
    }

    // Result of the parts limit check; the second flag is set when the check applied
    private static class ChunkClaimOutcome {
        /**
         * True when the chunks may be claimed as a separate part.
         */
        public final boolean allowed;
        /**
         * True when the parts limit applied, and, with allowed false, when the player already got
         * the parts message.
         */
        public final boolean forceNear;

        public ChunkClaimOutcome(boolean allowed) {
            this(allowed, false);
        }

        public ChunkClaimOutcome(boolean allowed, boolean forceNear) {
            this.allowed = allowed;
            this.forceNear = forceNear;
        }
    }

    /**
     * Carries the target land and its creation state through the async claim stages. origin and
     * newlyCreated are mutable and change after the first successful claim, so one session can
     * serve repeated claims, as auto claiming does.
     */
    public static class ClaimSession {
        @NotNull
        public final ClaimedLand land;
        private final PlayerLandData user;
        public boolean newlyCreated;
        public ClaimOrigin origin;

        public ClaimSession(@NotNull PlayerLandData user, @NotNull ClaimedLand land, ClaimOrigin origin, boolean newlyCreated) {
            this.land = land;
            this.origin = origin;
            this.newlyCreated = newlyCreated;
            this.user = user;
        }

        /**
         * Same player, origin and creation state, but a different land, used when a claim-block
         * chunk belongs to another land.
         */
        public ClaimSession withLand(ClaimedLand land) {
            return new ClaimSession(user, land, origin, newlyCreated);
        }

        public ClaimResult finish(ClaimType type, ClaimResult result) {
            return finish(type, result, null);
        }

        /**
         * Final step of a claim attempt, returning result unchanged. On FAILED it drops a land
         * created for this attempt that still has no chunks. On success, a created land first runs
         * the creation flow and sends its creation message, then runnable runs, then the origin
         * becomes ALREADY; non-map claims also clear the map renderer.
         */
        public ClaimResult finish(ClaimType type, ClaimResult result, @Nullable Runnable runnable) {
            if (result == ClaimResult.FAILED) {
                // Only created lands with no chunks are removed; existing lands and ones that
                // already claimed are kept.
                if (origin != ClaimOrigin.ALREADY && land.getChunksAmount() == 0) {
                    user.removeLand(land);
                }
            } else {
                // 1 for lands created for this claim, which need the creation flow before
                // runnable.
                int i = origin == ClaimOrigin.AUTO || origin == ClaimOrigin.FORCE_NEAR ? 1 : 0;
                if (i != 0) {
                    // A failed creation flow throws, which makes the calling future stage complete
                    // exceptionally.
                    if (!CreateCommand.createLandFlow(land, user, user.getPlayer().getLocation(), false, false)) {
                        throw new IllegalStateException("Failed to run after creation routine.");
                    }
                    user.sendMessage("claim.create." + ColorUtil.toConfigKey(origin.toString()), new String[]{"{land}"}, new String[]{land.getColorName()});
                }
                if (runnable != null) {
                    runnable.run();
                }
                if (i != 0) {
                    // Set after runnable, so its ALREADY check is false for this first claim and
                    // the creation flow runs once per session.
                    origin = ClaimOrigin.ALREADY;
                }
                // Map claims keep the renderer so the map can be redrawn after the claim.
                if (type != ClaimType.MAP) {
                    user.setMapRenderer((MapRenderer) null);
                }
            }
            return result;
        }
    }
}
