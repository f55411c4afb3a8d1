/*
 * Handles the land unclaim command and its all, radius and auto subcommands. With no active
 * selection it unclaims the chunk the player stands in through unclaimChunk. With a selection, or
 * through radius, it passes a PlayerSelection to unclaimSelection, which off the main thread
 * groups the chosen chunks by land container, unclaims them, then pays cashback and reports
 * counts. Each entry point first calls tryStartAction with an ActionType and, once the
 * asynchronous work ends or fails, calls setCurrentAction with the same type from a handle
 * callback. Missing rights, war, a split land or a rented area produce a message instead of an
 * unclaim.
 */
package me.selsarel.lands.command.land;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.ItemUtil;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.impl.blockcoord.WorldBlockCoord;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.integration.economy.LandsEconomy;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.map.QueuedAction;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.ChunkCosts;
import me.selsarel.lands.util.ItemUtils;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.visualization.WildernessVisualization;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.land.claiming.selection.LandUnclaimSelectionEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.items.ItemType;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.player.claiming.ClaimResult;
import me.selsarel.lands.api.war.WarState;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnclaimCommand extends NationCommandBase {

    /**
     * Registers under the name unclaim and marks the command as runnable on its own, so the bare
     * command works without a subcommand.
     */
    public UnclaimCommand() {
        super("unclaim", false);
        this.setSelfExecutable(true);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        // The sender is cast to Player without a check, so this path expects a player as the
        // sender.
        Player player = ((Player) sender);
        LandPlayerBase landPlayer = database.getLandPlayer(player);

        // A non-null landStorageView means the player has an active selection, which switches the
        // command from single-chunk mode to selection mode.
        PlayerSelection playerSelection = landPlayer.landStorageView;
        if (playerSelection == null) {
            // Shifting right by 4 floors the block coordinate to a chunk coordinate, so negative
            // values round down: block -1 gives chunk -1 and block 31 gives chunk 1.
            int chunkX = player.getLocation().getBlockX() >> 4;
            int chunkZ = player.getLocation().getBlockZ() >> 4;

            LandContainer container = database.getChunk(player.getWorld(), chunkX, chunkZ);
            // A null container means no land owns this chunk, so the player gets the wilderness
            // message and visualization and no action is started.
            if (container == null) {
                landPlayer.sendMessage("general.wilderness");
                new WildernessVisualization(landPlayer, player.getLocation());
                return true;
            }

            // The action is started only after the wilderness check, so standing in wilderness
            // never opens an UNCLAIM action.
            if (landPlayer.tryStartAction(ActionType.UNCLAIM).failed(landPlayer)) {
                return false;
            }

            // find the specific chunk
            unclaimChunk(container, container.getChunk(chunkX, chunkZ), landPlayer).handle((result, e) -> {
                if (e != null) {
                    LandsLogger.error("Failed to unclaim chunk", e);
                }

                landPlayer.setCurrentAction(ActionType.UNCLAIM);
                return null;
            });
        } else {
            if (landPlayer.tryStartAction(ActionType.SELECTION_UNCLAIM).failed(landPlayer)) {
                return false;
            }

            unclaimSelection(playerSelection, landPlayer).handle((v, e) -> {
                if (e != null) {
                    LandsLogger.error("Failed to unclaim selection", e);
                }

                landPlayer.setCurrentAction(ActionType.SELECTION_UNCLAIM);
                return null;
            });
        }

        return true;
    }

    /**
     * Carries the outcome of the asynchronous grouping and unclaim step to the stage that pays
     * cashback and picks the summary message.
     */
    private static class UnclaimResult {

        /**
         * One future per container whose unclaim was started; each has an exceptionally handler,
         * so none of them completes exceptionally.
         */
        public final Collection<CompletableFuture<Void>> futures;
        public final int successCount;
        public final int failedCount;
        /**
         * Number of selected chunks that passed the permission and war checks, which is the {size}
         * used in the summary messages.
         */
        public final int size;
        /**
         * Cashback amount per container, filled only when cashback is enabled in the config.
         */
        public final Map<LandContainer, Double> cashbacks;

        private UnclaimResult(Collection<CompletableFuture<Void>> futures, int successCount, int failedCount, int size, Map<LandContainer, Double> cashbacks) {
            this.futures = futures;
            this.successCount = successCount;
            this.failedCount = failedCount;
            this.size = size;
            this.cashbacks = cashbacks;
        }
    }

    /**
     * Validates the selection and world, clears the player's selection, then does the chunk scan
     * and unclaims inside supplyAsync. The returned future completes after the summary message is
     * sent. An invalid selection or a disabled world completes at once with null and unclaims
     * nothing.
     */
    private CompletableFuture<Void> unclaimSelection(PlayerSelection playerSelection, LandPlayerBase landPlayer) {
        if (!playerSelection.isValid(true)) {
            return CompletableFuture.completedFuture(null);
        }

        LandWorldImpl landWorld = database.getWorld(playerSelection.getPos1Coordinate().getWorld());
        if (landWorld == null) {
            landPlayer.sendMessage("general.input.world-disabled", new String[]{"{input}"},
                    new String[]{playerSelection.getPos1Coordinate().getWorld().getName()});

            return CompletableFuture.completedFuture(null);
        }

        // Clears the player's stored selection before any unclaim starts. In the radius path this
        // also clears any selection the player had made by hand.
        landPlayer.setPlayerSelection((PlayerSelection) null, false);

        return CompletableFuture.supplyAsync(() -> {
            Player player = landPlayer.getPlayer();
            // The bypass permission is read once and later ORed into each container's flag check,
            // so a player holding it can unclaim from any land in the selection.
            boolean hasPermission = player.hasPermission(Flags.LAND_CLAIM.getBypassPermission());
            boolean forceNear = ClaimCommand.shouldForceNear(landPlayer);

            Map<LandContainer, Collection<ChunkCoordinate>> chunksByContainer = new HashMap<>();
            AtomicReference<Integer> successCount = new AtomicReference<>(0);
            AtomicReference<Integer> failedCount = new AtomicReference<>(0);
            AtomicReference<Integer> selectionSize = new AtomicReference<>(0);

            // lastContainer and lastResult cache the most recent container and its permission
            // verdict, so neighbouring chunks of one land do not repeat the world lookup and flag
            // check.
            @Nullable LandContainer lastContainer = null;
            boolean lastResult = false;

            BlockPosition minPos = playerSelection.getMinPos();
            BlockPosition maxPos = playerSelection.getMaxPos();

            player.getUniqueId();
            // Chunk bounds are inclusive; a selection from block (0,0) to (40,20) covers chunk x 0
            // to 2 and z 0 to 1, six chunks in all.
            int minChunkX = minPos.x >> 4;
            int minChunkZ = minPos.z >> 4;
            int maxChunkX = maxPos.x >> 4;
            int maxChunkZ = maxPos.z >> 4;

            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    // The world is queried only when the cached container does not hold this
                    // chunk; when the lookup finds no land the chunk is skipped and the cache
                    // keeps the previous container.
                    if (lastContainer == null || !lastContainer.hasChunk(chunkX, chunkZ)) {
                        LandContainer container = landWorld.getChunkAt(chunkX, chunkZ, false);

                        if (container == null) {
                            continue;
                        }

                        lastContainer = container;
                        // hasRoleFlag2 is called with false here and with true in unclaimChunk.
                        lastResult = lastContainer.getLandData().hasRoleFlag2(landPlayer, Flags.LAND_CLAIM, false) || hasPermission;
                    }

                    if (lastResult) {
                        Collection<ChunkCoordinate> coordinates;
                        // A container already in the map has passed the war check, so later chunks
                        // from it are added straight away.
                        if (chunksByContainer.containsKey(lastContainer)) {
                            coordinates = chunksByContainer.get(lastContainer);
                        } else {
                            WarState state = lastContainer.getLandData().getWarState();
                            // A land at war gets a message and the chunk is skipped. The container
                            // is never put in the map, so its later chunks reach this check again.
                            if (state != null) {
                                landPlayer.sendMessage("war", new String[]{"{object}", "{enemy}"},
                                        new String[]{lastContainer.getLandData().getColorName(), state.getEnemy(lastContainer.getLandData()).getWarName()});
                                continue;
                            }

                            coordinates = new ArrayList<>();
                            chunksByContainer.put(lastContainer, coordinates);
                        }

                        // getChunk is the same call whose result unclaimChunk takes as a
                        // LandChunkCoord, which the split check further down relies on when it
                        // casts this collection.
                        coordinates.add(lastContainer.getChunk(chunkX, chunkZ));
                        selectionSize.updateAndGet(integer -> integer + 1);
                    }
                }
            }

            // One cuboid and its two corner objects are reused and reset for every chunk to avoid
            // a new allocation per chunk. The y values stay at 0.
            WorldBlockCoord blockCoord = new WorldBlockCoord(landWorld.getWorld(), 0, 0, 0);
            WorldBlockCoord blockCoord2 = new WorldBlockCoord(landWorld.getWorld(), 0, 0, 0);
            Cuboid wgCuboid = new Cuboid(blockCoord, blockCoord2);

            for (Map.Entry<LandContainer, Collection<ChunkCoordinate>> entry : chunksByContainer.entrySet()) {
                // Only containers reporting areas are scanned for rented areas, which skips the
                // per-chunk search for lands without sub-areas.
                if (entry.getKey().hasAreas()) {
                    for (ChunkCoordinate chunkCoordinate : entry.getValue()) {
                        blockCoord.setBlockX(chunkCoordinate.getBlockX());
                        blockCoord.setBlockZ(chunkCoordinate.getBlockZ());
                        // The bounds run from the chunk's first block to 15 blocks past it,
                        // covering the full 16-by-16 block column.
                        blockCoord2.setBlockX(chunkCoordinate.getBlockX() + 15);
                        blockCoord2.setBlockZ(chunkCoordinate.getBlockZ() + 15);
                        wgCuboid.setBounds(blockCoord, blockCoord2);
                        Optional<Collection<ClaimedArea>> areas = entry.getKey().findAreas(wgCuboid, true);
                        if (!areas.isPresent()) {
                            continue;
                        }

                        for (ClaimedArea area : areas.get()) {
                            // A single rented area anywhere in the selection aborts the whole run
                            // before any chunk is unclaimed. The empty result gives zero success
                            // and zero failed, so the player also gets the empty-selection message
                            // after the rental one.
                            if (area.isOwnedByOffer()) {
                                landPlayer.sendMessage("unclaim.selection.rental",
                                        new String[]{"{land}", "{area}", "{player}", "{cmd}"},
                                        new String[]{area.getParent().getColorName(), area.getColorName(), area.getTenantName(),
                                                "lands rent remove tenant"});

                                return new UnclaimResult(Collections.emptyList(), 0, 0, 0, Collections.emptyMap());
                            }
                        }

                    }
                }
            }

            // Cashback is computed only when the configured value is above zero, so a setting of 0
            // leaves the cashbacks map empty.
            boolean cashbackEnabled = LandsConfig.getInstance().getDouble("chunk.cashback.value") > 0D;
            Collection<CompletableFuture<Void>> futures = new ArrayList<>();
            Map<LandContainer, Double> cashbacks = new HashMap<>(); // cashback price

            for (Map.Entry<LandContainer, Collection<ChunkCoordinate>> entry : chunksByContainer.entrySet()) {
                LandContainer container = entry.getKey();
                Collection<ChunkCoordinate> coordinates = entry.getValue();

                // When near-claiming is forced and removing these chunks would split the land,
                // every chunk of that container counts as failed. For example, 4 chunks add 4 to
                // failedCount and none are unclaimed.
                if (forceNear && !container.checkSplit((Collection<LandChunkCoord>) (Collection<?>) coordinates, landPlayer)) {
                    failedCount.updateAndGet(integer -> integer + coordinates.size());
                    continue;
                }

                LandUnclaimSelectionEvent selectionEvent = new LandUnclaimSelectionEvent(container.getLandData(), landPlayer, playerSelection, new HashSet<>(coordinates));
                // When fire returns true the container is skipped, and its chunks count as neither
                // success nor failure, which leads to the partly-unclaimed message.
                if (EventManager.fire(selectionEvent)) {
                    continue;
                }

                // The chunk count is read before any unclaim starts, so the cashback can be
                // computed from the count before and after this container's chunks are removed.
                int sizeBefore = container.getLandData().getChunkCount();
                Collection<CompletableFuture<LandChunkCoord>> chunkFutures = new ArrayList<>();

                for (ChunkCoordinate cord : coordinates) {
                    // Every chunk of the container is unclaimed at once; this loop does not wait
                    // for one unclaim to finish before starting the next.
                    chunkFutures.add(container.unclaimChunk(landPlayer, DeleteReason.DEFAULT, ChunkDeleteEvent.UnclaimType.SELECTION, cord.getX(), cord.getZ(), true));
                }

                futures.add(CompletableFuture.allOf(chunkFutures.toArray(new CompletableFuture[0])).thenRun(() -> {
                    int freeCount = 0;

                    for (CompletableFuture<LandChunkCoord> f1 : chunkFutures) {
                        // allOf has already completed, so join returns at once. A null result
                        // means that chunk was not deleted and is not counted.
                        LandChunkCoord deleted = f1.join();
                        if (deleted == null) {
                            continue;
                        }

                        // Chunks that cost nothing when claimed are counted separately so they can
                        // be refunded as claim block items instead of money.
                        if (deleted.isWasFree()) {
                            freeCount++;
                        }

                        successCount.updateAndGet(integer -> integer + 1);
                    }

                    // refund
                    if (LandsConfig.getInstance().isClaimRefundEnabled() && freeCount != 0) {
                        ItemUtil.giveItems(player.getInventory(), ItemUtils.createItem(ItemType.CLAIM_BLOCK, landPlayer), freeCount);
                    }

                    if (cashbackEnabled) {
                        double cashback = ChunkCosts.getCashback(player, sizeBefore, container.getLandData().getChunkCount(), true);
                        cashbacks.put(container, cashback);
                    }

                    // The level update and the save are chained here, but their future is not
                    // returned or joined, so the summary can be sent before the save finishes.
                    container.getLandData().updateLevel(true).thenCompose(level -> container.saveAndPublishToRedis());
                }).exceptionally(e -> {
                    // Turning a failure into a null result keeps one container's error from
                    // failing the combined future, so the other containers still report.
                    LandsLogger.error("Failed to proccess container chunk unclaim", e);
                    return null;
                }));
            }

            // Blocks the async worker until every container finishes, so the counters read on the
            // next line hold their final values.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            return new UnclaimResult(futures, successCount.get(), failedCount.get(), selectionSize.get(), cashbacks);
        }).thenCompose(result -> CompletableFuture.allOf(result.futures.toArray(new CompletableFuture[0])).thenRun(() -> {
            landPlayer.clearInbox();

            int successCount = result.successCount;
            int failedCount = result.failedCount;
            int selectionSize = result.size;
            LandsEconomy economy = Lands.getPlugin().getEconomy();

            double totalCashback = 0D;
            // Cashback is paid per container so each deposit is tied to its land, while the sum
            // becomes the {back} value in the message.
            for (Map.Entry<LandContainer, Double> entry : result.cashbacks.entrySet()) {
                double cashback = entry.getValue();
                economy.deposit(landPlayer.getPlayer(), cashback, entry.getKey().getLandData());
                totalCashback += cashback;
            }

            // Message choice: 0 success and 0 failed gives empty; any failures give split (3
            // success, 3 failed of 6); otherwise 5 success of size 6 gives partly and 6 of 6 gives
            // success.
            if (successCount == 0 && failedCount == 0) {
                landPlayer.sendMessage("unclaim.selection.empty");
            } else if (failedCount != 0) {
                landPlayer.sendMessage("unclaim.selection.split", new String[]{"{success}", "{failed}", "{size}", "{back}"},
                        new String[]{String.valueOf(successCount), String.valueOf(failedCount), String.valueOf(selectionSize),
                                NumberFormatter.format(totalCashback)});
            } else if (successCount != selectionSize) {
                landPlayer.sendMessage("unclaim.selection.partly", new String[]{"{success}", "{size}", "{back}"},
                        new String[]{String.valueOf(successCount), String.valueOf(selectionSize), NumberFormatter.format(totalCashback)});
            } else {
                landPlayer.sendMessage("unclaim.selection.success", new String[]{"{size}", "{back}"},
                        new String[]{String.valueOf(selectionSize), NumberFormatter.format(totalCashback)});
            }
        }));
    }

    @Override
    protected void registerSubCommands() {
        // Adds three player-only subcommands, all, radius and auto, each an inline command object
        // that uses this class's database and helpers.
        addSubCommands(
                new NationCommandBase("all", false) {

                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        LandPlayerBase landPlayer = database.getLandPlayer(((Player) sender));

                        if (landPlayer.tryStartAction(ActionType.UNCLAIM_ALL).failed(landPlayer)) {
                            return false;
                        }

                        // The unclaim-all logic lives in UnclaimAllCommand. The raw args are
                        // passed through so it can read the CONFIRM argument added below.
                        UnclaimAllCommand.unclaimAll(this, landPlayer, args).handle((ignored, e) -> {
                            if (e != null) {
                                LandsLogger.error("Failed to handle unclaim all", e);
                            }

                            landPlayer.setCurrentAction(ActionType.UNCLAIM_ALL);
                            return null;
                        });

                        return true;
                    }

                }
                        .setPlayerOnly(true)
                        .addArguments(ArgumentRegistry.CONFIRM),

                new NationCommandBase("radius", false) {

                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = ((Player) sender);
                        LandPlayerBase landPlayer = database.getLandPlayer(player);

                        // Fails early when the player's current world is not one lands can be
                        // managed in, before the radius argument is parsed.
                        LandResult<LandWorldImpl> worldLand = ClaimCommand.getLandWorld(player.getWorld());
                        if (worldLand.failed(landPlayer)) {
                            return false;
                        }

                        int radius;

                        try {
                            // A negative radius is raised to 0, so an input of -3 gives a radius
                            // of 0, and a parse failure ends the command with false.
                            radius = Math.max((Integer) parseArgument(sender, args, 0), 0);
                        } catch (InvalidInputException e) {
                            return false;
                        }

                        if (landPlayer.tryStartAction(ActionType.UNCLAIM_RADIUS).failed(landPlayer)) {
                            return false;
                        }

                        // The radius is turned into a temporary selection around the player and
                        // sent through the same path as a hand-made selection.
                        PlayerSelection playerSelection = ClaimCommand.createRadiusSelection(landPlayer, player.getLocation(), worldLand.getValue(), radius);
                        unclaimSelection(playerSelection, landPlayer).handle((v, e) -> {
                            if (e != null) {
                                LandsLogger.error("Failed to unclaim radius", e);
                            }

                            landPlayer.setCurrentAction(ActionType.UNCLAIM_RADIUS);
                            return null;
                        });

                        return true;
                    }

                }
                        .setPlayerOnly(true)
                        .addArguments(new ArgumentRegistry(CommandArgument.INTEGER, "radius")),

                new NationCommandBase("auto", false) {

                    @Override
                    public boolean execute(@NotNull CommandSender sender, @NotNull String[] args) {
                        Player player = ((Player) sender);
                        LandPlayerBase landPlayer = database.getLandPlayer(((Player) sender));

                        // The whole auto mode is gated by a config flag, whose key is shown to the
                        // player when it is off.
                        if (!LandsConfig.getInstance().getBoolean("chunk.auto-action.enabled")) {
                            landPlayer.sendMessage("feature-disabled", new String[]{"{setting}"},
                                    new String[]{"chunk.auto-action.enabled"});
                            return false;
                        }

                        LandResult<LandWorldImpl> worldLand = ClaimCommand.getLandWorld(player.getWorld());
                        if (worldLand.failed(landPlayer)) {
                            return false;
                        }

                        // Running auto while an UNCLAIM auto task is active stops that task and
                        // returns, so the command acts as a toggle.
                        QueuedAction oldTask = landPlayer.getCooldownTask();
                        if (oldTask != null && oldTask.type == QueuedAction.AutoActionType.UNCLAIM) {
                            oldTask.stop(true);
                            return true;
                        }

                        if (landPlayer.tryStartAction(ActionType.AUTO_UNCLAIM).failed(landPlayer)) {
                            return false;
                        }

                        // The task callback acts only after the player moves to another block. It
                        // returns false when the player has left the starting world, and otherwise
                        // true unless an already completed unclaim result is FAILED.
                        new QueuedAction(QueuedAction.AutoActionType.UNCLAIM, landPlayer, 10, () -> {
                            if (landPlayer.hasMovedBlock(player.getLocation())) {
                                LandWorldImpl landWorld = worldLand.getValue();
                                if (!landWorld.getWorld().equals(player.getWorld())) {
                                    return false;
                                }

                                Location location = player.getLocation();
                                int chunkX = location.getBlockX() >> 4;
                                int chunkZ = location.getBlockZ() >> 4;
                                LandContainer targetContainer = landWorld.getChunk(chunkX, chunkZ);

                                if (targetContainer != null) {
                                    CompletableFuture<ClaimResult> future = unclaimChunk(targetContainer, targetContainer.getChunk(chunkX, chunkZ), landPlayer);
                                    // getNow with SUCCESS as the default treats an unclaim still
                                    // in progress as success, so only a result already completed
                                    // as FAILED makes the callback return false.
                                    return future.getNow(ClaimResult.SUCCESS) != ClaimResult.FAILED;
                                }
                            }

                            return true;
                        }, () -> landPlayer.setCurrentAction(ActionType.AUTO_UNCLAIM));

                        return true;
                    }

                }
                        .setPlayerOnly(true)
        );

    }

    /**
     * Unclaims a single chunk after checking role rights, war state, land split and rented areas
     * in that order. Each refusal sends a message and completes with IGNOREABLE, while a finished
     * unclaim completes with SUCCESS.
     */
    private CompletableFuture<ClaimResult> unclaimChunk(LandContainer container, LandChunkCoord chunk, LandPlayerBase landPlayer) {
        Player player = landPlayer.getPlayer();

        // Without the claim role flag the player gets a visualization of the container and no
        // message from this method.
        if (!container.getLandData().hasRoleFlag2(landPlayer, Flags.LAND_CLAIM, true)) {
            new WildernessVisualization(landPlayer, container, true);
            return CompletableFuture.completedFuture(ClaimResult.IGNOREABLE);
        }

        WarState state = container.getLandData().getWarState();
        if (state != null) {
            landPlayer.sendMessage("war", new String[]{"{object}", "{enemy}"},
                    new String[]{container.getLandData().getColorName(), state.getEnemy(container.getLandData()).getWarName()});
            return CompletableFuture.completedFuture(ClaimResult.IGNOREABLE);
        }

        // The split check is run only when near-claiming is forced for this player, using a list
        // holding just this chunk.
        if (ClaimCommand.shouldForceNear(landPlayer) && !container.checkSplit(Collections.singletonList(chunk), landPlayer)) {
            landPlayer.sendMessage("unclaim.split");
            return CompletableFuture.completedFuture(ClaimResult.IGNOREABLE);
        }

        int blockX = chunk.getBlockX();
        int blockZ = chunk.getBlockZ();

        World world = player.getWorld();
        // The area search covers this chunk's 16-by-16 block columns at y 0, the same bounds the
        // selection path uses.
        Optional<Collection<ClaimedArea>> areas = container.getLandData().findAreas(world, new Cuboid(
                new WorldBlockCoord(world, blockX, 0, blockZ), new WorldBlockCoord(world, blockX + 15, 0, blockZ + 15)), true);

        if (areas.isPresent()) {
            for (ClaimedArea area : areas.get()) {
                // A chunk holding a rented area is refused as a whole, and the message names the
                // area's owner.
                if (area.isOwnedByOffer()) {
                    landPlayer.sendMessage("unclaim.rental", new String[]{"{area}", "{player}"},
                            new String[]{area.getColorName(), area.getOwnerName()});
                    return CompletableFuture.completedFuture(ClaimResult.IGNOREABLE);
                }
            }
        }

        return container.unclaimChunk(landPlayer, DeleteReason.DEFAULT, ChunkDeleteEvent.UnclaimType.DEFAULT, chunk.x, chunk.z, true).thenAccept(deleted -> {
            // A null result means the container did not delete the chunk. No refund or message
            // follows, but thenApply still maps the result to SUCCESS.
            if (deleted == null) {
                return;
            }

            double refund = 0D;

            // A chunk that was free to claim gives back one claim block item when refunds are
            // enabled. A paid chunk gets a money refund computed by ChunkCosts and deposited
            // against the land.
            if (deleted.isWasFree()) {
                if (LandsConfig.getInstance().isClaimRefundEnabled()) {
                    ItemUtil.giveItems(player.getInventory(), ItemUtils.createItem(ItemType.CLAIM_BLOCK, landPlayer), 1);
                }
            } else {
                ClaimedLand claimedLand = container.getLandData();
                refund = ChunkCosts.getUnclaimRefund(claimedLand, player, deleted);
                Lands.getPlugin().getEconomy().deposit(player, refund, claimedLand);
            }

            // The level update and save run after the refund, and their future is not waited on
            // before the success message is sent.
            container.getLandData().updateLevel(true).thenCompose(level -> container.saveAndPublishToRedis());
            landPlayer.clearInbox();

            landPlayer.sendMessage("unclaim.success", new String[]{"{land}", "{x}", "{z}", "{back}"},
                    new String[]{container.getLandData().getColorName(), String.valueOf(deleted.x), String.valueOf(deleted.z),
                            NumberFormatter.format(refund)});
        }).thenApply(v -> ClaimResult.SUCCESS);
    }

}
