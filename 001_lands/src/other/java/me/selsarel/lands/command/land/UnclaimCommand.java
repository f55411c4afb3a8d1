/*
 * Handles the unclaim command and its all, radius and auto subcommands, which release claimed
 * chunks from their land containers. With no selection, the chunk the player stands in goes
 * through unclaimChunk. A manual selection, or one built from a radius, goes to unclaimSelection.
 * That method collects chunks per container on the LandPlayers executor, checks flags, wars,
 * rentals and chunk removability, and fires one event per container. It then unclaims the chunks
 * asynchronously, refunds and sends a summary. Selection and auto modes hold the player's claim
 * lock, and passing null to tryLock releases it once the work ends.
 */
package me.selsarel.lands.command.land;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import me.selsarel.lands.Lands;
import me.selsarel.lands.command.framework.LandCommand;
import me.selsarel.lands.utils.ChunkCosts;
import me.selsarel.lands.utils.ItemBuilder;
import me.selsarel.lands.config.MainConfig;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.land.claiming.selection.LandUnclaimSelectionEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.land.ChunkCoordinate;
import me.selsarel.lands.api.player.claiming.ClaimResult;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandAreaImpl;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.ClaimPermission;
import me.selsarel.lands.command.map.QueueAction;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.core.location.CuboidRegion2;
import me.selsarel.lands.core.location.Position2;
import me.selsarel.lands.integration.economy.EconomyIntegration;
import me.selsarel.lands.items.LandsItems.ItemType;
import me.selsarel.lands.util.EventUtils;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.command.arguments.types.ClaimFlagRef;
import me.selsarel.lands.util.command.arguments.types.ClaimFlag;
import me.selsarel.lands.util.text.Formatter;
import me.selsarel.lands.visualization.BorderVisualization;
import me.selsarel.lands.visualization.PlayerSelection;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnclaimCommand extends LandCommand {

    public UnclaimCommand() {
        super("unclaim", false);
        // execute casts the sender to Player without a check, so it depends on this restriction.
        setPlayerOnly(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        Player player = (Player) sender;
        PlayerLandData landPlayer = LandPlayers.getLandPlayer(player.getUniqueId());

        // When canChangeClaim is false the command ends here and no chunk is touched.
        if (!landPlayer.canChangeClaim()) {
            return false;
        }

        PlayerSelection selection = landPlayer.selection;

        if (selection == null) {
            // Shifting by 4 floor-divides block coordinates by 16 to get chunk coordinates. For
            // example, block x 31 gives chunk 1 and block x -1 gives chunk -1.
            int x = player.getLocation().getBlockX() >> 4;
            int z = player.getLocation().getBlockZ() >> 4;
            LandContainer container = LandPlayers.getContainerAt(player.getWorld(), x, z);

            // If no container holds the chunk, the player gets the wilderness message and a border
            // display, and the command still returns true.
            if (container == null) {
                landPlayer.sendMessage("general.wilderness");
                new BorderVisualization(landPlayer, player.getLocation());
                return true;
            } else {
                // Only a synchronous SUCCESS counts here. The unclaim itself finishes later in a
                // future, so a failure at that stage does not change this return value.
                return unclaimChunk(container, container.getChunk(x, z), landPlayer) == ClaimResult.SUCCESS;
            }
        } else {
            // The returned future is not awaited. The player learns the outcome from the messages
            // sent when it completes.
            unclaimSelection(selection, landPlayer);
            return true;
        }
    }

    /**
     * Steps run in this order: validate, check the world, take the lock, clear the selection, then
     * on the executor collect chunks, abort on any rental area, and per container fire an event,
     * unclaim and refund. The trailing thenRun releases the lock after the exceptionally handler,
     * so the lock is freed even when a stage fails.
     */
    @SuppressWarnings("unchecked")
    private CompletableFuture<Void> unclaimSelection(PlayerSelection selection, PlayerLandData landPlayer) {
        // An invalid selection returns an already completed future before the lock is taken, so
        // nothing needs releasing.
        if (!selection.isValid(true)) {
            return CompletableFuture.completedFuture(null);
        }

        ClaimedWorld claimedWorld = LandPlayers.getClaimedWorld(selection.getPos1Coordinate().getWorld());

        if (claimedWorld == null) {
            landPlayer.sendMessage("general.input.world-disabled", new String[]{"{input}"}, new String[]{selection.getPos1Coordinate().getWorld().getName()});
            return CompletableFuture.completedFuture(null);
        }

        // tryLock fails while another claim operation holds the player's lock, and the method then
        // returns without changes.
        if (!landPlayer.tryLock(ClaimPermission.SELECTION_UNCLAIM)) {
            return CompletableFuture.completedFuture(null);
        }

        // The player's selection is cleared before the async work, but the local reference is
        // still used for the bounds and for the event.
        landPlayer.setSelection(null, false);

        return CompletableFuture.supplyAsync(() -> {
            Player player = landPlayer.getPlayer();
            EconomyIntegration economy = Lands.getPlugin().getEconomy();
            boolean bypass = player.hasPermission(Flags.LAND_CLAIM.getBypassPermission());
            boolean force_near = ClaimCommand.isForceNearEnabled(landPlayer);

            @Nullable LandContainer currentContainer = null;
            boolean canUnclaim = false;
            Map<LandContainer, Collection<ChunkCoordinate>> chunks = new HashMap<>();
            // These counters are updated from per-container callbacks that may run on other
            // threads, so updateAndGet is used. all counts accepted chunks, success counts chunks
            // whose unclaim returned a position, and failed counts chunks rejected by
            // canRemoveChunks.
            AtomicReference<Double> refund = new AtomicReference<>(0D);
            AtomicReference<Integer> success = new AtomicReference<>(0);
            AtomicReference<Integer> failed = new AtomicReference<>(0);
            AtomicReference<Integer> all = new AtomicReference<>(0);

            BlockPosition min = selection.getMinPosition();
            BlockPosition max = selection.getMaxPosition();

            UUID uuid = player.getUniqueId();

            // Chunk bounds are inclusive. For example, a selection from block x 0 to 40 covers
            // chunks 0, 1 and 2.
            for (int x = min.x >> 4; x <= max.x >> 4; x++) {
                for (int z = min.z >> 4; z <= max.z >> 4; z++) {

                    // the flag check is only repeated when the chunk belongs to another container
                    if (currentContainer == null || !currentContainer.hasChunk(x, z)) {
                        LandContainer container = claimedWorld.getContainer(x, z, false);

                        // An unclaimed chunk is skipped without resetting currentContainer, so the
                        // previous container's flag result is reused for its later chunks.
                        if (container == null) {
                            continue;
                        }

                        currentContainer = container;
                        // The LAND_CLAIM bypass permission allows the unclaim whatever the land's
                        // flag says.
                        canUnclaim = currentContainer.getLand2().checkFlag(landPlayer, Flags.LAND_CLAIM, false) || bypass;
                    }

                    if (canUnclaim) {
                        Collection<ChunkCoordinate> coords;

                        if (chunks.containsKey(currentContainer)) {
                            coords = chunks.get(currentContainer);
                        } else {
                            // The war check runs only when a container has no map entry yet. A
                            // land at war is never added, so its chunks are not counted in all.
                            WarState warState = currentContainer.land.getWarState();

                            if (warState != null) {
                                landPlayer.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{currentContainer.land.getColorName(), warState.getEnemy(currentContainer.land).getWarName()});
                                continue;
                            }

                            coords = new ArrayList<>();
                            chunks.put(currentContainer, coords);
                        }

                        coords.add(currentContainer.getChunk(x, z));
                        // all becomes the {size} total in the final message.
                        all.updateAndGet(integer -> integer + 1);
                    }
                }
            }

            // one chunk-sized region, moved over every chunk to look up its areas
            Position2 min2 = new Position2(claimedWorld.getWorld(), 0, 0, 0);
            Position2 max2 = new Position2(claimedWorld.getWorld(), 0, 0, 0);
            CuboidRegion2 region = new CuboidRegion2(min2, max2);

            for (Map.Entry<LandContainer, Collection<ChunkCoordinate>> entry : chunks.entrySet()) {

                // The rental check runs before any event or unclaim. A single chunk that overlaps
                // a rental area aborts the whole selection.
                if (entry.getKey().hasAreas()) {
                    for (ChunkCoordinate chunk : entry.getValue()) {
                        // A chunk spans getBlockX to getBlockX + 15. For example, chunk 2 covers
                        // blocks 32 to 47.
                        min2.setX(chunk.getBlockX());
                        min2.setZ(chunk.getBlockZ());

                        max2.setX(chunk.getBlockX() + 15);
                        max2.setZ(chunk.getBlockZ() + 15);

                        // The region is reset with the changed corners on every iteration before
                        // the areas are looked up.
                        region.setPositions(min2, max2);
                        Optional<? extends Collection<LandAreaImpl>> areas = entry.getKey().getAreasIn(region, true);

                        if (!areas.isPresent()) {
                            continue;
                        }

                        for (LandAreaImpl area : areas.get()) {

                            if (area.isRental()) {
                                landPlayer.sendMessage("unclaim.selection.rental", new String[]{"{land}", "{area}", "{player}", "{cmd}"}, new String[]{area.getOwnerLand().getColorName(), area.getColorName(), area.getOwnerName(), "lands rent remove tenant"});
                                // Returning a completed future from the supplier ends the run, and
                                // the lock is still released by the final thenRun.
                                return CompletableFuture.<Void>completedFuture(null);
                            }
                        }
                    }
                }
            }

            // Both item and money refunds happen only when the configured cashback value is
            // positive.
            boolean giveBack = MainConfig.getConfig().getDouble("chunk.cashback.value") > 0;
            Collection<CompletableFuture<?>> completableFutures = new ArrayList<>();

            for (Map.Entry<LandContainer, Collection<ChunkCoordinate>> entry : chunks.entrySet()) {
                LandContainer container = entry.getKey();
                Collection<ChunkCoordinate> coords = entry.getValue();

                // With force-near enabled, a container whose batch canRemoveChunks rejects is
                // skipped whole, and all of its collected chunks count as failed.
                if (force_near && !container.canRemoveChunks(coords, landPlayer)) {
                    failed.updateAndGet(integer -> integer + coords.size());
                    continue;
                }

                LandUnclaimSelectionEvent event = new LandUnclaimSelectionEvent(container.land, landPlayer, selection, new HashSet<>(coords));
                // callEvent returns true when a listener cancelled the event. A cancelled
                // container is skipped without counting as failed, so success can end below all.
                boolean cancelled = EventUtils.EventBus.callEvent(event);

                if (cancelled) {
                    continue;
                }

                // The inactive area count is taken before unclaiming. ChunkCosts later compares it
                // with the count taken after, to work out the money refund.
                int claims = container.getLand2().countInactiveAreas();
                Collection<CompletableFuture<?>> futures2 = new ArrayList<>();

                for (ChunkCoordinate coord : coords) {
                    // Each chunk gets its own future. UnclaimType.SELECTION marks these deletes as
                    // selection unclaims.
                    CompletableFuture<ChunkPos2> future2 = container.unclaimChunkAsync(landPlayer, DeleteReason.DEFAULT, ChunkDeleteEvent.UnclaimType.SELECTION, coord.getX(), coord.getZ(), true, false);
                    futures2.add(future2);
                }

                // join does not block, because allOf has already completed. If any chunk future
                // fails, allOf fails and thenRun is skipped. The exceptionally handler then logs
                // the error, and none of that container's successes are counted.
                completableFutures.add(CompletableFuture.allOf(futures2.toArray(new CompletableFuture[0])).thenRun(() -> {
                    int costs = 0;

                    for (CompletableFuture<?> future : futures2) {
                        ChunkPos2 chunk = (ChunkPos2) future.join();

                        if (chunk == null) {
                            continue;
                        }

                        if (chunk.hasRefund()) {
                            // costs counts unclaimed chunks that carry a refund. One claim block
                            // item is given per such chunk, so 3 refundable chunks give 3 items.
                            costs++;
                        }

                        success.updateAndGet(i -> i + 1);
                    }

                    if (giveBack) {
                        if (costs != 0) {
                            EventUtils.RecipeLoader.giveItems(player.getInventory(), ItemBuilder.createOwnedItem(ItemType.CLAIM_BLOCK, uuid), costs);
                        }

                        int claims2 = container.getLand2().countInactiveAreas();
                        // The money refund comes from the inactive-area counts before and after
                        // the unclaim, not from the number of chunks.
                        double money = ChunkCosts.getChunkRefund(player, claims, claims2, true);
                        economy.refund(player, money, container.getLand2());

                        // The running total fills the {back} placeholder of the summary.
                        refund.updateAndGet(d -> d + money);
                    }

                    // The cache reset, level update and save flag run for every processed
                    // container, whether or not giveBack is on.
                    container.land.resetCache();
                    container.land.markLevelUpdate();
                    container.setSaveChange();
                }).exceptionally(throwable -> {
                    LandsLog.log("Failed to proccess container chunk unclaim", throwable);
                    return null;
                }));
            }

            // Each per-container future ends in an exceptionally handler that returns null, so
            // allOf completes normally and the summary runs.
            return CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])).thenRun(() -> {
                landPlayer.startVisualization();

                int success2 = success.get();
                int failed2 = failed.get();
                int all2 = all.get();
                String formated = Formatter.format(refund.get());

                // Message choice works like this. With nothing unclaimed and nothing failed, empty
                // is sent. Any failures give split. Otherwise partly is sent when some accepted
                // chunks were not unclaimed (for example 5 of 8), and success when all were.
                if (success2 == 0 && failed2 == 0) {
                    landPlayer.sendMessage("unclaim.selection.empty");
                } else if (failed2 != 0) {
                    landPlayer.sendMessage("unclaim.selection.split", new String[]{"{success}", "{failed}", "{size}", "{back}"}, new String[]{String.valueOf(success2), String.valueOf(failed2), String.valueOf(all2), formated});
                } else {
                    if (success2 != all2) {
                        landPlayer.sendMessage("unclaim.selection.partly", new String[]{"{success}", "{size}", "{back}"}, new String[]{String.valueOf(success2), String.valueOf(all2), formated});
                    } else {
                        landPlayer.sendMessage("unclaim.selection.success", new String[]{"{size}", "{back}"}, new String[]{String.valueOf(all2), formated});
                    }
                }
            }).exceptionally(throwable -> {
                LandsLog.log("Error at unclaim: Result eval", throwable);
                return null;
            });
        }, LandPlayers.getExecutor()).thenCompose(f -> f).exceptionally(throwable -> {
            LandsLog.log("Failed to proccess selection unclaim.", throwable);
            return null;
        }).thenRun(() -> landPlayer.tryLock(null)); // null releases the lock
    }

    @Override
    protected void addSubCommands() {
        addSubCommand(
                new LandCommand("all", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        // The all subcommand delegates to UnclaimAllCommand.unclaimAll and passes
                        // itself along with the raw arguments.
                        UnclaimAllCommand.unclaimAll(this, (Player) sender, args);
                        return true;
                    }
                }.setRequiresLand(true).withFlags(ClaimFlagRef.ALL),
                new LandCommand("radius", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = (Player) sender;
                        ClaimedWorld world = ClaimCommand.getWorldHolder(player, player.getWorld());

                        if (world == null) {
                            return false;
                        }

                        int radius;

                        try {
                            // Bad input makes parseIntArg throw InvalidInputException, and the
                            // subcommand then returns false.
                            radius = (Integer) parseIntArg(sender, args, 0);
                            // Negative radii are clamped to 0 before the selection is built.
                            radius = Math.max(radius, 0);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        PlayerLandData landPlayer = LandPlayers.getLandPlayerByPlayer(player);
                        PlayerSelection selection = ClaimCommand.buildRadiusLand(landPlayer, player.getLocation(), world, radius);
                        // The radius selection takes the same path as a manual one, including the
                        // validity check, the lock and the rental abort.
                        unclaimSelection(selection, landPlayer);

                        return true;
                    }
                }.setRequiresLand(true).withFlags(
                        new ClaimFlagRef(ClaimFlag.RADIUS, "radius")
                ),
                new LandCommand("auto", false) {
                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = (Player) sender;
                        PlayerLandData landPlayer = LandPlayers.getLandPlayerByPlayer((Player) sender);

                        // Auto mode is gated by the chunk.auto-action.enabled config key, and the
                        // message names that key.
                        if (!MainConfig.getConfig().getBoolean("chunk.auto-action.enabled")) {
                            landPlayer.sendMessage("feature-disabled", new String[]{"{setting}"}, new String[]{"chunk.auto-action.enabled"});
                            return false;
                        }

                        ClaimedWorld world = ClaimCommand.getWorldHolder(player, player.getWorld());

                        if (world == null) {
                            return false;
                        }

                        QueueAction action = landPlayer.getPendingClaim();

                        // a running auto unclaim is stopped by calling the command again
                        if (action != null && action.type == QueueAction.ActionType.UNCLAIM) {
                            action.stop(true);
                        } else {
                            // This uses the AUTO_CLAIM lock, and the stop callback passed to
                            // QueueAction releases it with null.
                            if (!landPlayer.tryLock(ClaimPermission.AUTO_CLAIM)) {
                                return false;
                            }

                            // The task returns false when the player has changed world or an
                            // unclaim FAILED. IGNOREABLE results, such as a war or rental refusal,
                            // return true.
                            new QueueAction(QueueAction.ActionType.UNCLAIM, landPlayer, 10, () -> {
                                // Work happens only when hasMovedBlock is true. Otherwise the task
                                // just returns true.
                                if (landPlayer.hasMovedBlock(player.getLocation())) {
                                    if (!world.world.equals(player.getWorld())) {
                                        return false;
                                    }

                                    Location location = player.getLocation();
                                    int x = location.getBlockX() >> 4;
                                    int z = location.getBlockZ() >> 4;
                                    LandContainer container = world.getContainerAt(x, z);

                                    if (container != null) {
                                        return unclaimChunk(container, container.getChunk(x, z), landPlayer) != ClaimResult.FAILED;
                                    }
                                }

                                return true;
                            }, () -> landPlayer.tryLock(null));
                        }


                        return true;
                    }
                }.setRequiresLand(true)
        );
    }

    /**
     * Each refusal (missing flag, war, removability, rental) gives feedback and returns
     * IGNOREABLE. SUCCESS only means the async unclaim was started. The refund and the success
     * message follow in the future's callback.
     */
    private ClaimResult unclaimChunk(LandContainer container, ChunkPos2 chunk, PlayerLandData landPlayer) {
        Player player = landPlayer.getPlayer();

        if (!container.getLand2().checkFlag(landPlayer, Flags.LAND_CLAIM, true)) {
            // A missing LAND_CLAIM flag shows the container's border instead of a message.
            new BorderVisualization(landPlayer, container, true);
            return ClaimResult.IGNOREABLE;
        }

        WarState warState = container.land.getWarState();

        if (warState != null) {
            landPlayer.sendMessage("war", new String[]{"{object}", "{enemy}"}, new String[]{container.land.getColorName(), warState.getEnemy(container.land).getWarName()});
            return ClaimResult.IGNOREABLE;
        }

        if (ClaimCommand.isForceNearEnabled(landPlayer)) {
            // The single chunk is wrapped in a list so the batch removability check can be reused.
            if (!container.canRemoveChunks(Collections.singletonList(chunk), landPlayer)) {
                landPlayer.sendMessage("unclaim.split");
                return ClaimResult.IGNOREABLE;
            }
        }

        int minX = chunk.getBlockX();
        int minZ = chunk.getBlockZ();
        World world = player.getWorld();
        // Areas are searched on the player's current world over the chunk's 16 by 16 block square.
        // For example, chunk 2 on x gives blocks 32 to 47.
        Optional<? extends Collection<LandAreaImpl>> areas = container.land.findSubAreas(world, new CuboidRegion2(new Position2(world, minX, 0, minZ), new Position2(world, minX + 15, 0, minZ + 15)), true);

        if (areas.isPresent()) {
            boolean deny = false;

            for (LandAreaImpl area : areas.get()) {
                if (area.isRental()) {
                    // The first rental area found is reported with its tenant, and the search
                    // stops there.
                    deny = true;
                    landPlayer.sendMessage("unclaim.rental", new String[]{"{area}", "{player}"}, new String[]{area.getColorName(), area.getTenantName()});
                    break;
                }
            }

            if (deny) {
                return ClaimResult.IGNOREABLE;
            }
        }

        // UnclaimType.DEFAULT marks this as a single-chunk unclaim, as opposed to a selection
        // unclaim.
        CompletableFuture<ChunkPos2> future = container.unclaimChunkAsync(landPlayer, DeleteReason.DEFAULT, ChunkDeleteEvent.UnclaimType.DEFAULT, chunk.x, chunk.z, true, true);
        future.thenAccept(chunk2 -> {
            // A null position means the chunk was not unclaimed, so there is no refund,
            // visualization or message.
            if (chunk2 == null) {
                return;
            }

            double refund = 0;

            if (MainConfig.getConfig().getDouble("chunk.cashback.value") > 0) {
                // Item and money refunds exclude each other here. A chunk with a refund gives one
                // claim block item and leaves {back} at 0. Otherwise the land's expand cost for
                // that chunk is paid back as money.
                if (chunk2.hasRefund()) {
                    EventUtils.RecipeLoader.giveItems(player.getInventory(), ItemBuilder.createOwnedItem(ItemType.CLAIM_BLOCK, player.getUniqueId()), 1);
                } else {
                    refund = ChunkCosts.getExpandCost(container.land, player, chunk2);
                    Lands.getPlugin().getEconomy().refund(player, refund, container.land);
                }
            }

            landPlayer.startVisualization();
            landPlayer.sendMessage("unclaim.success", new String[]{"{land}", "{x}", "{z}", "{back}"}, new String[]{container.land.getColorName(), String.valueOf(chunk2.x), String.valueOf(chunk2.z), Formatter.format(refund)});
        });

        // This value is returned before the future completes, so a later null result still reports
        // SUCCESS to callers.
        return ClaimResult.SUCCESS;
    }
}
