/*
 * Implements the land "create" command and the static helpers other code uses to create a land or
 * camp. `execute` reserves the player's CREATE_LAND action and calls `createLandAsync`, which
 * fills in config defaults for `createLandWithOptions`. That method checks, in order, the world,
 * the name, the player's memberships, the ownership limit, name availability, funds and whether
 * the chunk is already claimed. It then optionally claims chunks, fires a cancellable
 * `LandCreateEvent` and calls `finishCreation`. `finishCreation` saves the land through
 * `saveNewLand`, charges the player, sends messages and places the main block or sets the spawn.
 */
package me.selsarel.lands.command.land;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.BroadcastEvent;
import me.selsarel.lands.api.events.LandCreateEvent;
import me.selsarel.lands.api.events.land.block.LandBlockPlaceEvent;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.claiming.ClaimResult;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.model.Loadable.Stage;
import me.selsarel.lands.camp.Camp;
import me.selsarel.lands.land.cache.block.MainBlock;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.visualization.WildernessVisualization;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.command.ArgumentUtils;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.integration.economy.LandsEconomy;
import me.selsarel.lands.sync.event.EventKey;
import me.selsarel.lands.sync.event.land.LandCreateData;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.DateUtils;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.util.MessageUtils;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateLandCommand extends NationCommandBase {

    /**
     * Registers one TEXT argument called "name". `execute` builds the name from every argument,
     * starting at the first, so names with spaces still work.
     */
    public CreateLandCommand() {
        super("create", false);

        addArguments(new ArgumentRegistry[]{new ArgumentRegistry(CommandArgument.TEXT, "name")});
    }

    /**
     * Fails with a "create.max.<type>" message once the player's owned lands of this type in the
     * world reach the permission limit. A limit of 3 with 3 owned fails; 2 owned passes.
     */
    public static LandResult checkLandLimit(LandPlayerBase landPlayer,
                                               @Nullable LandWorldImpl world, LandType type) {
        Player player = landPlayer.getPlayer();
        // Camps are limited by the "lands.camps" permission limit, and every other type by
        // "lands.ownlands".
        int max = LandsLogger.getLands().getPermissionLimits().getLimit(player, "lands." + (type != LandType.CAMP ? "ownlands" : "camps")).getValue();

        if (landPlayer.countOwnedLandsOfType(world, type) >= max) {
            return new LandResult(ResultType.FAILURE, "create.max." + ConfigUtil.toKey(type.toString()), new String[]{"{max}"}, new String[]{String.valueOf(max)}, false);
        }

        return new LandResult(true);
    }

    /**
     * Returns false only when `saveNewLand` fails. In that case nothing is charged and no message
     * is sent.
     */
    public static boolean finishCreation(ClaimedLand land, LandWorldImpl world, LandPlayerBase landPlayer, Location location, boolean sendMessages, boolean setupMainBlock) {
        LandType type = land.getLandType();
        LandsConfig config = LandsConfig.getInstance();
        // The cost is computed with forCurrent set, so the free-land allowance does not count the
        // land being finished against itself.
        double cost = getCreationCost(type, world, landPlayer, true);

        if (!saveNewLand(land, landPlayer)) {
            return false;
        }

        Player player = landPlayer.getPlayer();
        // The player is charged only after the save step succeeds.
        Lands.getPlugin().getEconomy().take(player, cost);

        if (sendMessages) {
            if (type == LandType.LAND) {
                landPlayer.sendMessage("create.success.land", new String[]{"{land}", "{cost}", "{cmd_edit}", "{cmd_claim}", "{cmd_selection}", "{cmd_trust}"}, new String[]{land.getColorName(), NumberFormatter.format(cost),
                        "lands edit", "lands claim", "lands selection", "lands trust"});
            } else if (type == LandType.CAMP) {
                landPlayer.sendMessage("create.success.camp", new String[]{"{land}", "{time}", "{cost}"}, new String[]{land.getColorName(), DateUtils.formatExpiry(landPlayer, config.getLong("camp.expire")),
                        NumberFormatter.format(cost)});
            }

            // The "create-land" configured action runs only when messages are enabled.
            Lands.getPlugin().getConfiguration().runAction(player, location, "create-land");
        }

        if (setupMainBlock) {
            if (config.isMainBlockEnabled()) {
                // The land must already have a container in this world. `createLandWithOptions`
                // passes doClaim as setupMainBlock, so the claim step has created it.
                MainBlock mainBlock = MainBlock.create(Objects.requireNonNull(land.getContainer(location.getWorld()), "container expected to exist"), new BlockPosition(location));

                // The placement check waits 50 ms before it runs at the location.
                LandsLogger.getScheduler().runTaskAtLocationLater(location, () -> {
                            if (mainBlock.isUnobstructed()) {
                                if (!EventManager.callEvent(new LandBlockPlaceEvent(landPlayer, mainBlock))) {
                                    // `Location.add` mutates the location. A block at (10,64,20)
                                    // gives (11,64,21) here, and `moveToSpawn` then adds (1,1,1),
                                    // giving (12,65,22).
                                    mainBlock.removeBlocks((Runnable) () -> moveToSpawn(land, landPlayer, location.add(1, 0, 1)));
                                }
                            }
                        },
                        50, TimeUnit.MILLISECONDS);

                // Returns as soon as the task is scheduled, without waiting for the delayed block
                // check.
                return true;
            } else {
                moveToSpawn(land, landPlayer, location);
            }
        }

        return true;
    }


    /**
     * Sets the land spawn only when "land.spawn.creation.auto" is enabled. Otherwise it returns an
     * already-completed future.
     */
    private static CompletableFuture<Void> moveToSpawn(ClaimedLand land, LandPlayerBase landPlayer, Location location) {
        if (LandsConfig.getInstance().getBoolean("land.spawn.creation.auto")) {
            // Shifts the caller's Location object in place by one block on each axis before it is
            // used as the spawn.
            location.add(1, 1, 1);

            return SetSpawnCommand.applySpawn(land, landPlayer, location);
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Lands are free while the "lands.free.lands" limit exceeds the owned count, minus one when
     * forCurrent is set. With a limit of 1 and 0 owned, 1 > 0, so the land is free. With 1 owned
     * and forCurrent false, 1 > 1 is false, so the configured cost applies.
     */
    public static double getCreationCost(LandType type, LandWorldImpl world, LandPlayerBase landPlayer, boolean forCurrent) {
        if (type == LandType.LAND) {
            Player player = landPlayer.getPlayer();

            return LandsLogger.getLands().getPermissionLimits().getLimit(player, "lands.free.lands").getValue() > (landPlayer.countOwnedLandsOfType(world, type) - (forCurrent ? 1 : 0)) ? 0 : LandsConfig.getInstance().getDouble("land.creation.costs");
        } else if (type == LandType.CAMP) {
            return LandsConfig.getInstance().getDouble("camp.costs");
        } else {
            // Types other than LAND and CAMP cost nothing.
            return 0;
        }
    }

    public static String trimName(String name) {
        // Removes only leading and trailing whitespace; inner spaces stay in the name.
        return name.trim();
    }

    /**
     * Each check returns an already-completed failed result, so later checks and claims never run.
     * The result holds null both when a claim fails and when the event is cancelled.
     */
    public static CompletableFuture<LandResult<ClaimedLand>> createLandWithOptions(LandPlayerBase landPlayer, LandType type, boolean makeUniqueName, String name, Location location, int radius, int nameLength, boolean skipSave, boolean doClaim, boolean canAddNumbers, boolean checkReservedWords, boolean sendMessages, boolean checkClaims, boolean forceLoad) {
        name = trimName(name);
        Player player = landPlayer.getPlayer();
        // A null world means the player's current world is not handled by the database, which is
        // reported as a disabled world.
        LandWorldImpl world = Lands.getPlugin().getDatabase().getWorld(player.getWorld());

        if (world == null) {
            return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "general.input.world-disabled", new String[]{"{input}"}, new String[]{player.getWorld().getName()}, null));
        }

        LandsConfig config = LandsConfig.getInstance();
        LandResult isValidName = ConfigUtil.validateName(name, config.isColorEnabled(), config.isFormatEnabled(), nameLength, NameRules.DEFAULT, canAddNumbers, checkReservedWords);

        if (!isValidName.isSuccess()) {
            return CompletableFuture.completedFuture(new LandResult<>(isValidName, null));
        }

        UUID uuid = player.getUniqueId();

        // When owners may not be invited, belonging to any land the player does not own blocks
        // creating a new land. Camps skip this check.
        if (type == LandType.LAND && !config.getBoolean("land.invite.invite-owner")) {
            for (ClaimedLand land : landPlayer.getLandSet()) {
                if (!land.isOwner(uuid)) {
                    return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "create.land-other", new String[]{"{land}"}, new String[]{land.getColorName()}, null));
                }
            }
        }

        LandResult limitResult = checkLandLimit(landPlayer, world, type);
        if (!limitResult.isSuccess()) return CompletableFuture.completedFuture(new LandResult<>(limitResult, null));

        // A taken name fails unless makeUniqueName is set, in which case the database derives a
        // free variant.
        if (!Lands.getPlugin().getDatabase().isNameAvailable((AbstractMemberHolder) null, name)) {
            if (!makeUniqueName) {
                return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "general.name-exists", new String[]{"{name}"}, new String[]{ChatColor.stripColor(ConfigUtil.formatName(name))}, null));
            }

            name = Lands.getPlugin().getDatabase().makeUniqueName(name);
        }

        // checks if player has enough money
        LandsEconomy economy = Lands.getPlugin().getEconomy();
        // Here forCurrent is false because the new land is not yet counted.
        double cost = getCreationCost(type, world, landPlayer, false);

        if (!economy.has(player, cost)) {
            return CompletableFuture.completedFuture(new LandResult<>(EconomyUtils.createPersonalFailure(landPlayer, cost), null));
        }

        if (checkClaims) {
            // Shifting right by 4 is a floor division by 16. Block x 37 gives chunk 2, and block x
            // -1 gives chunk -1.
            int chunkx = location.getBlockX() >> 4;
            int chunkz = location.getBlockZ() >> 4;
            // Depending on forceLoad, the lookup uses `getChunkAt` or `getChunk`. A non-null
            // container means the chunk is already claimed.
            LandContainer container = forceLoad ? world.getChunkAt(chunkx, chunkz, false) : world.getChunk(chunkx, chunkz);

            if (container != null) {
                // Shows the existing claim to the player before reporting the failure.
                new WildernessVisualization(landPlayer, container, location, false);
                return CompletableFuture.completedFuture(new LandResult<>(ResultType.FAILURE, "claim.already", new String[]{"{land}"}, new String[]{container.getLandData().getColorName()}, null));
            }
        }

        // creates new land object
        ClaimedLand land = type == LandType.CAMP ? new Camp(type, -1, world, name, landPlayer) : new ClaimedLand(type, -1, world, name, landPlayer.getUID());
        CompletableFuture<ClaimedLand> task;

        if (doClaim) {
            ClaimCommand.ClaimRequest claim = new ClaimCommand.ClaimRequest(landPlayer, land, ClaimCommand.ClaimMode.MANUAL, true);

            // A radius below 1 claims only the chunk at the location; otherwise chunks within the
            // radius are claimed.
            if (radius < 1) {
                task = ClaimCommand.claimChunk(landPlayer, world, location, claim, ClaimCommand.ClaimSource.DEFAULT, null)
                        .thenApply(result -> result.failsWith(ClaimResult.FAILED, landPlayer) ? null : land);
            } else {
                task = ClaimCommand.claimRadius(landPlayer, location, world, radius, claim, false, false)
                        .thenApply(result -> result.failsWith(ClaimResult.FAILED, landPlayer) ? null : land);
            }
        } else {
            task = CompletableFuture.completedFuture(land);
        }

        return task
                .thenApply(created -> {
                    if (created != null) {
                        // A true return means a listener cancelled creation, so the land is
                        // discarded.
                        if (EventManager.callEvent(new LandCreateEvent(landPlayer, land))) {
                            created = null;
                        } else {
                            if (!skipSave) {
                                if (!finishCreation(created, world, landPlayer, location, sendMessages, doClaim)) {
                                    created = null;
                                }
                            }
                        }
                    }

                    if (created == null) {
                        // Every failure path, whether a claim failure, cancellation or save
                        // failure, removes the land from the player.
                        landPlayer.removeLand(land);
                    }

                    return new LandResult<>(created);
                });
    }

    private static boolean saveNewLand(ClaimedLand land, LandPlayerBase landPlayer) {
        // Saving the same land twice is rejected. This exception is thrown before the try block,
        // so it reaches the caller.
        if (land.getId() != -1) {
            throw new IllegalArgumentException("Land already setup: " + land.toString());
        }

        LandsDataManager database = Lands.getPlugin().getDatabase();

        try {
            // The land is added to the player before its id is set. If a later step throws
            // `IllegalArgumentException`, the catch removes the land again.
            landPlayer.addLand(land);

            // sets the land id
            land.setLandId(database.nextId(0));

            // registers the owner as an online member of the land (chat, boss bars)
            if (landPlayer.isOnline()) land.addOnlineMember(landPlayer);

            // pushes the land to the database
            database.loadLand(land, true, true, Stage.ALL);

            // The land is saved first, then each world container; after that the creation is
            // published and the player is saved with the new land as their edit land. The method
            // returns true without waiting for this chain.
            land.save().thenRun(() -> {
                Collection<CompletableFuture<?>> futures = new ArrayList<>();
                land.getWorldContainers().forEach(container -> futures.add(container.save()));

                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenCompose(__ -> {
                            return Lands.getPlugin().getRedis().publish(EventKey.LAND_CREATED, new LandCreateData(land));
                        })
                        .thenCompose(__ -> {
                            landPlayer.setEditLand(land);
                            return landPlayer.saveAndPublishToRedis();
                        });
            });

            if (land.getLandType() == LandType.LAND && LandsConfig.getInstance().getBoolean("land.broadcast.create")) {
                UUID uuid = land.getOwnerUID();
                // One replacement array, holding the land name and owner name, is reused for every
                // recipient.
                String[] replacements = new String[]{land.getColorName(), LandsLogger.getLands().getNameCache().getName(uuid)};

                // send broadcast
                MessageUtils.broadcast(database.getPlayers().stream()
                                .filter(other -> !other.getUUID().equals(uuid))
                                .collect(Collectors.toList()),
                        BroadcastEvent.Category.LAND_CREATED,
                        "create.broadcast", new String[]{"{land}", "{player}"}, cast -> replacements
                );
            }

            return true;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();

            landPlayer.removeLand(land);
            return false;
        }
    }

    /**
     * Uses the configured claim radius, name length and number rule. Names are never made unique,
     * reserved words are not checked, claims are always checked and chunks are not force-loaded.
     */
    public static CompletableFuture<LandResult<ClaimedLand>> createLandAsync(LandPlayerBase player, String name, Location location, LandType type, boolean doClaim, boolean sendMessages) {
        LandsConfig config = LandsConfig.getInstance();
        return createLandWithOptions(player, type, false, name, location,
                config.getInt("land.creation.claim-radius"), config.getInt("land.creation.name-length"),
                false, doClaim, config.getBoolean("land.creation.numbers"), false, sendMessages, true, false);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        // The sender is cast to a `Player`, and the land is created at the player's current
        // location.
        Player player1 = (Player) sender;
        LandPlayerBase landPlayer = database.getLandPlayer(player1);

        // A failed attempt to start CREATE_LAND stops the command before any land work begins.
        if (landPlayer.tryStartAction(ActionType.CREATE_LAND).failed(landPlayer)) {
            return false;
        }

        createLandAsync(landPlayer, ArgumentUtils.joinFrom(args, 0), player1.getLocation(), LandType.LAND, true, true).handle(
                (result, ex) -> {
                    // A null exception means the future completed normally. The result is then
                    // sent to the player object looked up again from the database.
                    if (ex == null) {
                        result.send(database.getLandPlayer(player1));
                    } else {
                        LandsLogger.logError("Failed to create land", ex);
                    }

                    // Runs after the future finishes, whether it succeeded or failed.
                    landPlayer.setCurrentAction(ActionType.CREATE_LAND);
                    return null;
                });

        return true;
    }
}
