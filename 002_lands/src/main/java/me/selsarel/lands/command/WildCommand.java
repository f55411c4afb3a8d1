/*
 * Random teleport: execute picks the world and target player, checks cooldown, running search,
 * pending teleport, per-world permission and world eligibility, then starts an asynchronous search
 * near the world spawn. tryRandomLocations draws candidates, filters them by distance, nearby
 * claims and region integration, and tests the biome either after loading the chunk or by direct
 * lookup. checkLocation then builds the teleport, whose callback completes the shared future.
 * Teleport failures retry recursively until the attempt count reaches five. The player's
 * ignoredCounter counts draws and, while non-zero, also makes execute refuse a new search.
 */
package me.selsarel.lands.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.player.teleportation.PlayerRandomTeleportEvent;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.command.base.NationCommandBase;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.command.base.ArgumentContext;
import me.selsarel.lands.core.command.argument.registry.ArgumentRegistry;
import me.selsarel.lands.framework.command.base.argument.CommandArgument;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.core.platform.ServerType;
import me.selsarel.lands.teleportation.Teleportation.Builder;
import me.selsarel.lands.framework.util.BlockMaterialSets;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.common.TaskScheduler;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.map.SpawnType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.framework.utils.ClaimLimits;
import me.selsarel.lands.integration.claim.LandsClaimIntegration;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.SpawnUtil;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WildCommand extends NationCommandBase {

    /**
     * Static, and reread from config on every construction; it is compared against the distance
     * from the player's current position.
     */
    private static int minDistance;

    public WildCommand() {
        super("wild", true);
        minDistance = LandsConfig.getInstance().getInt("random-teleport.distance.min");

        addArguments(
                new ArgumentRegistry(CommandArgument.WORLD) {
                    @Override
                    @Nullable
                    protected List<String> getSuggestions(@NotNull ArgumentContext context, @Nullable Player player, String input) {
                        // Suggestions only offer worlds listed as wild worlds.
                        return ArgumentContext.filter(input, new ArrayList(LandsConfig.getWildWorlds()));
                    }
                }.setRequired(false),
                new ArgumentRegistry(CommandArgument.ONLINE_PLAYER)
                        .setRequired(false)
        );
    }

    public static CompletableFuture<Location> findRandomLocation(LandPlayerBase landPlayer, World world, boolean free) {
        landPlayer.sendMessage("wild.searching");
        return findRandomLocationAsync(landPlayer, world, free);
    }

    /**
     * The loop runs on a pool thread, but the returned future follows completableFuture. That
     * future is completed later by a teleport callback or by running out of draws, with a location
     * or with null.
     */
    private static CompletableFuture<Location> findRandomLocationAsync(LandPlayerBase landPlayer, World world, boolean free) {
        CompletableFuture<Location> completableFuture = new CompletableFuture<>();

        return CompletableFuture.runAsync(() -> {
            Location spawn = world.getSpawnLocation();
            int originX = spawn.getBlockX();
            int originZ = spawn.getBlockZ();

            LandsConfig config = LandsConfig.getInstance();
            int maxDistance = config.getInt("random-teleport.distance.max");

            Random randomX = new Random();
            Random randomZ = new Random();

            // On Folia, chunk loading is always used even when the extensive check is off.
            boolean loadChunk = config.getBoolean("random-teleport.extensive-check");
            if (!loadChunk) {
                LandsLogger.getServerWrapper();
                loadChunk = LandsLogger.getPlatform().getServerType() == ServerType.FOLIA;
            }
            tryRandomLocations(world, landPlayer, maxDistance, originX, originZ, randomX, randomZ, loadChunk, free, 0, completableFuture);
        }).thenCompose(v -> completableFuture);
    }

    private static void tryRandomLocations(World world, LandPlayerBase landPlayer, int maxDistance, int originX, int originZ,
                                           Random randomX, Random randomZ, boolean loadChunk, boolean free, int attempts, CompletableFuture<Location> completable) {
        LandWorldImpl className = Lands.getPlugin().getDatabase().getWorld(world);
        Location from = landPlayer.getPlayer().getLocation();

        // Each handoff to checkLocation resets the counter to zero. Each retry therefore gets up
        // to 500 fresh draws, and 500 draws without a handoff end the search.
        while (landPlayer.ignoredCounter < 500) {
            landPlayer.ignoredCounter++;

            // Example: with maxDistance 1000, calcX is 0 to 999, and the random sign puts finalX
            // between originX-999 and originX+999.
            int calcX = randomX.nextInt(maxDistance);
            int calcZ = randomZ.nextInt(maxDistance);

            int finalX = originX + (randomX.nextBoolean() ? calcX : -calcX);
            int finalZ = originZ + (randomZ.nextBoolean() ? -calcZ : calcZ);

            Location calculated = new Location(world.getSpawnLocation().getWorld(),
                    finalX,
                    world.getSpawnLocation().getBlockY(),
                    finalZ);

            // Keeps candidates within maxDistance of the world spawn and at least minDistance away
            // from where the player stands now.
            if (SpawnUtil.distanceIfSameWorld(world.getSpawnLocation(), calculated) <= maxDistance && SpawnUtil.distanceIfSameWorld(from, calculated) >= minDistance) {
                // Rejects a point if it or any of the four points NEIGHBOR_OFFSET away along X or
                // Z is occupied. Without world data, this claim check is skipped.
                if (className == null || !(className.isOccupied(finalX, finalZ) || className.isOccupied(finalX + ClaimLimits.NEIGHBOR_OFFSET, finalZ) || className.isOccupied(finalX - ClaimLimits.NEIGHBOR_OFFSET, finalZ) || className.isOccupied(finalX, finalZ + ClaimLimits.NEIGHBOR_OFFSET) || className.isOccupied(finalX, finalZ - ClaimLimits.NEIGHBOR_OFFSET))) {
                    if (!LandsClaimIntegration.getInstance().isInRegion(calculated)) {
                        // Check if the direct X and Z are in a valid Biome
                        if (loadChunk) {
                            // Load the chunk first to read the biome
                            LandsLogger.getPlatform().getChunkAsync(world, finalX >> 4, finalZ >> 4).thenAccept(chunk -> {
                                // The biome is sampled at the chunk's centre block at height 63,
                                // not at the exact candidate column.
                                Biome biome = chunk.getBlock(8, 63, 8).getBiome();

                                // check if we can use it
                                if (BlockMaterialSets.FORBIDDEN_BIOMES.contains(biome)) {
                                    // Biome rejections also raise attempts, so they bring the
                                    // five-attempt limit on teleport failures closer.
                                    tryRandomLocations(world, landPlayer, maxDistance, originX, originZ, randomX, randomZ, true, free, attempts + 1, completable);
                                    return;
                                }

                                // Check if the location itself is usable
                                WildCommand.checkLocation(finalX, finalZ, world, landPlayer, free, () -> {
                                    if (attempts < 5) {
                                        tryRandomLocations(world, landPlayer, maxDistance, originX, originZ, randomX, randomZ, true, free, attempts + 1, completable);
                                    } else {
                                        completable.complete(null);
                                        landPlayer.sendMessage("wild.no-location");
                                    }
                                }, completable);
                            });
                            // The search continues inside the chunk callback, so this loop stops
                            // here, leaving ignoredCounter at its current value.
                            return;
                        } else {
                            if (LandsLogger.getPlatform().getServerType() == ServerType.FOLIA) {
                                // On Folia, the biome lookup runs on the scheduler for that
                                // chunk's location. A forbidden biome resumes the search
                                // asynchronously without chunk loading.
                                LandsLogger.getScheduler().runTaskAtLocation(TaskScheduler.chunkLocation(world, finalX >> 4, finalZ >> 4), () -> {
                                    if (!tryLocation(world, finalX, finalZ, landPlayer, free, attempts, maxDistance, originX, originZ, randomX, randomZ, completable)) {
                                        LandsLogger.getScheduler().runTaskAsynchronously(() -> tryRandomLocations(world, landPlayer, maxDistance, originX, originZ, randomX, randomZ, false, free, attempts + 1, completable));
                                    }
                                });
                                return;
                            } else {
                                // Elsewhere, the biome is read directly from this thread; false
                                // means a forbidden biome, and the loop draws again.
                                if (tryLocation(world, finalX, finalZ, landPlayer, free, attempts, maxDistance, originX, originZ, randomX, randomZ, completable)) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only after 500 draws with no candidate handed on.
        landPlayer.sendMessage("wild.no-location");
        landPlayer.ignoredCounter = 0;
        completable.complete(null);
    }

    /**
     * Returns true when the column's biome at height 63 is allowed and checkLocation has taken
     * over; false means the biome is forbidden.
     */
    private static boolean tryLocation(World world, int x, int z, LandPlayerBase player, boolean free, int attempts, int maxDistance, int originX, int originZ, Random randomX, Random randomZ, CompletableFuture<Location> completable) {
        Biome biome = world.getBiome(x, 63, z);

        if (!BlockMaterialSets.FORBIDDEN_BIOMES.contains(biome)) {
            WildCommand.checkLocation(x, z, world, player, free, () -> {
                if (attempts < 5) {
                    tryRandomLocations(world, player, maxDistance, originX, originZ, randomX, randomZ, true, free, attempts + 1, completable);
                } else {
                    completable.complete(null);
                    player.sendMessage("wild.no-location");
                }
            }, completable);

            return true;
        }

        return false;
    }

    private static void checkLocation(int x, int z, World world, LandPlayerBase landPlayer, boolean free, Runnable fail, CompletableFuture<Location> completable) {
        // Resetting here ends the in-progress state seen by execute and gives any retry a fresh
        // 500 draws.
        landPlayer.ignoredCounter = 0;
        int finalX = x;
        int finalZ = z;
        double cost = LandsConfig.getInstance().getDouble("random-teleport.costs");

        // The Y of -1 is left for the builder, since setFindSafeY(true) asks it to find the
        // height.
        OfflineBlockCoordinate to = new OfflineBlockCoordinate(LandsLogger.getServerWrapper().getServerName(), world.getName(), finalX, -1D, finalZ);

        new Builder(SpawnType.RANDOM_TELEPORT, landPlayer, to)
                .setCost(free ? 0 : cost)
                .setCallback(result -> {
                    switch (result) {
                        case NO_HIGHEST_LOC_FOUND:
                            // Runs the retry-or-give-up callback; it returns early, so the null
                            // completion below is skipped.
                            fail.run();
                            return;
                        case SUCCESS:
                            Player player = landPlayer.getPlayer();

                            landPlayer.sendMessage("wild.success",
                                    new String[]{"{x}", "{z}", "{cost}"},
                                    new String[]{String.valueOf(finalX), String.valueOf(finalZ), NumberFormatter.format(free ? 0 : cost)});

                            Cooldowns.saveCooldown(PlayerCooldown.WILD, player);
                            // A CompletableFuture completes only once, so the complete(null) after
                            // the switch has no effect on this result.
                            completable.complete(to.toLocation());
                            break;
                        default:
                            break;
                    }

                    // Every result other than the two handled above completes the search with
                    // null.
                    completable.complete(null);
                })
                .setSkipSafe(world.getEnvironment() != World.Environment.NETHER)
                .setFindSafeY(true)
                .setDestinationCheck(location -> !EventManager.callEvent(new PlayerRandomTeleportEvent(landPlayer, location)))
                .build();
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        @Nullable World world;
        try {
            world = (World) parseArgument(sender, args, 0);
        } catch (InvalidInputException ignored) {
            return false;
        }

        @Nullable Player target = null;

        // Without a world argument, the sender's own world is used, so a console sender is
        // refused. Only when a world is given can a second argument name a target.
        if (world == null) {
            if (!ensurePlayer(sender)) return false;
            world = ((Player) sender).getWorld();
        } else {
            try {
                target = (Player) parseArgument(sender, args, 1);
            } catch (InvalidInputException ignored) {
                return false;
            }
        }

        boolean other = false;

        if (target == null) {
            if (!ensurePlayer(sender)) return false;
            target = (Player) sender;
        } else if (sender.getName().equalsIgnoreCase(args[1]) || sender.hasPermission("lands.admin.command.wild")) {
            // Naming oneself is no teleport of another player, which is free.
            other = target != sender;
            LandsLogger.info("Executing /lands wild for the player " + target.getName() + ".");
        } else {
            database.getSenderPlayer(sender).sendMessage("general.no-permission", new String[]{"{permission}"}, new String[]{"lands.admin.command.wild"});
            return false;
        }

        LandPlayerBase landPlayer = database.getLandPlayer(target);

        if (!Cooldowns.checkCooldown(PlayerCooldown.WILD, landPlayer)) {
            return false;
        }

        // A non-zero counter means a search for this player is still drawing candidates.
        if (landPlayer.ignoredCounter != 0) {
            return false;
        }

        if (landPlayer.getTeleportation() != null) {
            landPlayer.sendMessage("teleportation.already");
            return false;
        }

        LandsConfig config = LandsConfig.getInstance();

        if (config.getBoolean("random-teleport.world-perms")) {
            if (!target.hasPermission(getPermission() + "." + world.getName())) {
                landPlayer.sendMessage("wild.perm", new String[]{"{world}", "{perm}"}, new String[]{world.getName(), getPermission() + "." + world.getName()});
                return false;
            }
        }

        // A world not listed as wild falls back to the configured backup world, used only if that
        // world is wild. The end check applies only to a wild world that was picked directly, not
        // to the backup.
        if (!LandsConfig.isWildWorld(world.getName())) {
            World backup = Bukkit.getWorld(config.getString("random-teleport.backup"));

            if (backup == null) {
                Messages.getInstance().send(target, ChatColor.RED + "The configured fallback world for random teleportation doesn't exist. Please contact your server admin.");
                return false;
            } else if (LandsConfig.isWildWorld(backup.getName())) {
                world = backup;
            } else {
                landPlayer.sendMessage("general.input.world-disabled", new String[]{"{input}"}, new String[]{world.getName()});
                return false;
            }
        } else if (world.getEnvironment() == World.Environment.THE_END) {
            Messages.getInstance().send(sender, ChatColor.RED + "Random teleportation in the end isn't supported.");
            return false;
        }

        if (landPlayer.tryStartAction(ActionType.PLAYER_RTP).failed(landPlayer)) {
            return false;
        }

        // setCurrentAction runs whether the search yields a location, null or an exception.
        WildCommand.findRandomLocation(landPlayer, world, other).handle((location, e) -> {
            if (e != null) {
                LandsLogger.error("Failed to execute rtp", e);
            }

            landPlayer.setCurrentAction(ActionType.PLAYER_RTP);
            return null;
        });

        // True means the search has started; its outcome is reported to the player through
        // messages later.
        return true;
    }
}
