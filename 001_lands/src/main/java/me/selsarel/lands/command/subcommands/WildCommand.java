/*
 * Randomly teleports a player, or an admin-chosen target, to unclaimed land around a world's
 * spawn. onCommand resolves world and target, checks permissions, cooldown and pending requests,
 * and may swap in the backup world before startSearch. searchLoop draws random points and rejects
 * those too far from spawn, too near the player, in or beside a claim, protected, or in an
 * excluded biome. The player's landCount is shared state: it counts candidates up to 500 and marks
 * a running search, and teleportTo or a failed search resets it.
 */
package me.selsarel.lands.command.subcommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.selsarel.lands.utils.TeleportHelper;
import me.selsarel.lands.Lands;
import me.selsarel.lands.command.base.LandCommand;
import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.messages.Messages2;
import me.selsarel.lands.core.commands.args.completion.ArgumentCompleter;
import me.selsarel.lands.core.commands.args.completion.CompletionType;
import me.selsarel.lands.core.commands.args.CommandContext;
import me.selsarel.lands.core.platform.ServerType;
import me.selsarel.lands.core.helpers.BiomeFilter;
import me.selsarel.lands.core.helpers.EventBus;
import me.selsarel.lands.core.helpers.SafeLocations;
import me.selsarel.lands.core.format.Formatter;
import me.selsarel.lands.api.events.player.teleportation.PlayerRandomTeleportEvent;
import me.selsarel.lands.api.framework.exceptions.command.InvalidInputException;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.location.LocationSnapshot;
import me.selsarel.lands.location.TeleportRequest;
import me.selsarel.lands.integration.hooks.LandsClaimRegionIntegration;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.role.Cooldowns;
import me.selsarel.lands.core.location.RenderFlag;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WildCommand extends LandCommand {

    /**
     * Static and shared by every instance; each construction overwrites it from config, and
     * searchLoop compares it with the distance from the player.
     */
    private static int minDistance;

    public WildCommand() {
        super("wild", true);

        minDistance = LandsConfig.getInstance().getInt("random-teleport.distance.min");

        // Both arguments are optional: the first completes from the configured wild worlds, the
        // second from player names.
        setCompleters(new ArgumentCompleter(CompletionType.WORLD) {
                          @Override
                          protected @Nullable List<String> complete(@NotNull CommandContext sender, @Nullable Player player, String argument) {
                              return CommandContext.filter(argument, new ArrayList<>(LandsConfig.getWildWorlds()));
                          }
                      }.setRequired(false),
                new ArgumentCompleter(CompletionType.PLAYER).setRequired(false));

    }

    /**
     * The searching message is sent on the calling thread; the search itself runs as an async
     * scheduler task.
     */
    public static void startSearch(PlayerLandData landPlayer, World world, boolean other) {
        landPlayer.sendLocalized("wild.searching");
        LandsLog.getScheduler().runTaskAsynchronously(() -> {
            searchAsync(landPlayer, world, other);
        });
    }

    private static void searchAsync(PlayerLandData landPlayer, World world, boolean other) {
        Location spawn = world.getSpawnLocation();
        int x = spawn.getBlockX();
        int z = spawn.getBlockZ();

        LandsConfig config = LandsConfig.getInstance();
        // Separate Random objects drive the x and z offsets; the extensive chunk check is forced
        // on whenever the chunk loader reports Folia.
        searchLoop(world, landPlayer, config.getInt("random-teleport.distance.max"), x, z, new Random(), new Random(), config.getBoolean("random-teleport.extensive-check") || LandsLog.getPlatform().getChunkLoader().getType() == ServerType.FOLIA, other, 0);
    }

    private static void searchLoop(World world, PlayerLandData landPlayer, int maxDistance, int mainX, int mainZ, Random randomX, Random randomZ, boolean extensiveCheck, boolean other, int tries) {
        // A null ClaimedWorld skips all claim checks below.
        @Nullable ClaimedWorld claimedWorld = Lands.getPlugin().getDatabase().getClaimedWorld(world);

        // Read once; every candidate is measured against this position.
        Location playerLoc = landPlayer.getPlayer().getLocation();
        // landCount is not reset between recursive calls, so the 500 limit covers every candidate
        // of one search, including those drawn after async retries.
        while (landPlayer.landCount < 500) {
            landPlayer.landCount++;

            // nextInt needs a positive maximum distance and yields 0 to max-1; a separate coin
            // flip per axis picks the sign, so points cover a square around spawn before the spawn
            // distance check.
            int relX = randomX.nextInt(maxDistance);
            int relZ = randomZ.nextInt(maxDistance);

            int x = mainX + (randomX.nextBoolean() ? relX : -relX);
            int z = mainZ + (randomZ.nextBoolean() ? -relZ : relZ);

            // Y is taken from spawn only for the distance checks; the teleport passes -1.0 as Y.
            Location loc = new Location(world.getSpawnLocation().getWorld(), x, world.getSpawnLocation().getBlockY(), z);

            if (TeleportHelper.distanceBetween(world.getSpawnLocation(), loc) <= maxDistance) {
                if (TeleportHelper.distanceBetween(playerLoc, loc) >= minDistance) {

                    // skip spots that are claimed or lie next to a claim
                    if (claimedWorld == null || (!claimedWorld.hasClaimAt(x, z) && !claimedWorld.hasClaimAt(x + RenderFlag.CHUNK_SIZE, z) && !claimedWorld.hasClaimAt(x - RenderFlag.CHUNK_SIZE, z) && !claimedWorld.hasClaimAt(x, z + RenderFlag.CHUNK_SIZE) && !claimedWorld.hasClaimAt(x, z - RenderFlag.CHUNK_SIZE))) {
                        if (!LandsClaimRegionIntegration.getInstance().isProtectedAt(loc)) {
                            // The chunk is loaded asynchronously and its biome read at local (8,
                            // 63, 8); the loop returns at once because the search continues inside
                            // that callback, retrying with tries+1 or teleporting.
                            if (extensiveCheck) {
                                LandsLog.getPlatform().getChunkLoader().loadChunkAsync(world, x >> 4, z >> 4).thenAccept(chunk -> {
                                    Block block = chunk.getBlock(8, 63, 8);
                                    Biome biome = block.getBiome();

                                    if (BiomeFilter.EXCLUDED_BIOMES.contains(biome)) {
                                        searchLoop(world, landPlayer, maxDistance, mainX, mainZ, randomX, randomZ, true, other, tries + 1);
                                    } else {
                                        // After a failed teleport the fallback retries only while
                                        // tries is below 5.
                                        teleportTo(x, z, world, landPlayer, other, () -> {
                                            if (tries < 5) {
                                                searchLoop(world, landPlayer, maxDistance, mainX, mainZ, randomX, randomZ, true, other, tries + 1);
                                            } else {
                                                landPlayer.sendLocalized("wild.no-location");
                                            }
                                        });
                                    }
                                });

                                return;
                            }

                            // trySpot runs on the scheduler for that chunk's location; an excluded
                            // biome hops back to an async task and resumes the loop with tries+1.
                            if (LandsLog.getPlatform().getChunkLoader().getType() == ServerType.FOLIA) {
                                LandsLog.getScheduler().runTaskAtLocation(SafeLocations.getChunkLocation(world, x >> 4, z >> 4), () -> {
                                    if (!trySpot(world, x, z, landPlayer, other, tries, maxDistance, mainX, mainZ, randomX, randomZ)) {
                                        LandsLog.getScheduler().runTaskAsynchronously(() -> {
                                            searchLoop(world, landPlayer, maxDistance, mainX, mainZ, randomX, randomZ, false, other, tries + 1);
                                        });
                                    }
                                });

                                return;
                            } else {
                                // Elsewhere trySpot runs on this thread; an excluded biome returns
                                // false and the loop draws the next point.
                                if (trySpot(world, x, z, landPlayer, other, tries, maxDistance, mainX, mainZ, randomX, randomZ)) return;
                            }
                        }
                    }
                }
            }
        }

        // Reached after 500 candidates without a teleport attempt; resetting landCount lets the
        // player run the command again.
        landPlayer.sendLocalized("wild.no-location");
        landPlayer.landCount = 0;
    }

    /**
     * Reads the biome at (x, 63, z); an allowed biome starts a teleport and returns true, with
     * retries after a failed teleport using the extensive check, while an excluded one returns
     * false so the caller keeps searching.
     */
    private static boolean trySpot(World world, int x, int z, PlayerLandData landPlayer, boolean other, int tries, int maxDistance, int mainX, int mainZ, Random randomX, Random randomZ) {
        Biome biome = world.getBiome(x, 63, z);

        if (!BiomeFilter.EXCLUDED_BIOMES.contains(biome)) {
            teleportTo(x, z, world, landPlayer, other, () -> {
                if (tries < 5) {
                    searchLoop(world, landPlayer, maxDistance, mainX, mainZ, randomX, randomZ, true, other, tries + 1);
                } else {
                    landPlayer.sendLocalized("wild.no-location");
                }
            });

            return true;
        }

        return false;
    }

    private static void teleportTo(int x, int z, World world, PlayerLandData landPlayer, boolean other, Runnable runnable) {
        // Clearing landCount ends the search state that onCommand checks and restarts the
        // candidate count for any retry through runnable.
        landPlayer.landCount = 0;

        double costs = LandsConfig.getInstance().getDouble("random-teleport.costs");

        LocationSnapshot location = new LocationSnapshot(
                world,
                x,
                -1.0,
                z
        );

        // Teleporting another player is free, otherwise the configured cost applies; the success
        // message and cooldown follow only a completed request. The next flag is true outside the
        // Nether, the last lambda negates EventBus.call on a PlayerRandomTeleportEvent, and
        // runnable is the caller's retry.
        new TeleportRequest(
                landPlayer,
                location,
                Double.valueOf(other ? 0.0 : costs),
                complete -> {
                    if (!complete) return;

                    Player player = landPlayer.getPlayer();

                    landPlayer.sendMessage("wild.success", new String[]{"{x}", "{z}", "{cost}"}, new String[]{String.valueOf(x), String.valueOf(z), Formatter.format(other ? 0.0 : costs)});
                    Cooldowns.saveCooldown(PlayerCooldown.WILD, player);
                }, world.getEnvironment() != World.Environment.NETHER, false, true, true, location1 -> {
            return !EventBus.call(new PlayerRandomTeleportEvent(landPlayer, location1));
        }, runnable
        );
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, String[] args) {
        @Nullable World world;

        try {
            // Argument 0 is the world, null when absent; an InvalidInputException ends the
            // command.
            world = (World) getArgument(sender, args, 0);
        } catch (InvalidInputException exception) {
            return false;
        }

        @Nullable Player target = null;

        // Without a world argument the sender must be a player and uses their own world; a target
        // player is read from argument 1 only when a world was given.
        if (world == null) {
            if (!checkPlayer(sender)) return false;
            world = ((Player) sender).getWorld();
        } else { // check if there's extra player argument
            try {
                target = (Player) getArgument(sender, args, 1);
            } catch (InvalidInputException exception) {
                return false;
            }
        }

        final Player player;
        boolean other = false;

        if (target == null) {
            if (!checkPlayer(sender)) return false;
            player = (Player) sender;
        } else {
            // Naming oneself, compared by name ignoring case, needs no admin permission; anyone
            // else requires lands.admin.command.wild.
            if (!sender.getName().equalsIgnoreCase(args[1]) && !sender.hasPermission("lands.admin.command.wild")) {
                if (sender instanceof Player) {
                    database.getLandPlayer((Player) sender).sendMessage("general.no-permission", new String[]{"{permission}"}, new String[]{getPermission() + ".admin.others"});
                }
                return false;
            }

            player = target;
            other = true;

            LandsLog.info("Executing /lands wild for the player " + player.getName() + ".");
        }

        // From here on every check uses the teleported player's data, not the sender's.
        PlayerLandData landPlayer = database.getLandPlayerById(player.getUniqueId());

        if (!Cooldowns.checkCooldown(PlayerCooldown.WILD, landPlayer)) return false;

        // A nonzero landCount means a search is already running for this player, so the command
        // returns false without a message.
        if (landPlayer.landCount != 0) return false;

        if (landPlayer.getTeleportRequest() != null) {
            landPlayer.sendLocalized("teleportation.already");
            return false;
        }

        LandsConfig config = LandsConfig.getInstance();

        // check permission
        if (config.getBoolean("random-teleport.world-perms") && !player.hasPermission(getPermission() + "." + world.getName())) {
            landPlayer.sendMessage("wild.perm", new String[]{"{world}", "{perm}"}, new String[]{world.getName(), getPermission() + "." + world.getName()});
            return false;
        }

        // check if world is enabled
        if (!LandsConfig.isWildWorld(world.getName())) {
            // A disabled world is replaced by the backup only if that exists and is itself a wild
            // world; the error for a disabled backup names the requested world.
            World backupWorld = Bukkit.getWorld(config.getString("random-teleport.backup"));

            if (backupWorld == null) {
                Messages2.getInstance().send(player, ChatColor.RED + "The configured fallback world for random teleportation doesn't exist. Please contact your server admin.");
                return false;
            } else if (!LandsConfig.isWildWorld(backupWorld.getName())) {
                landPlayer.sendMessage("general.input.world-disabled", new String[]{"{input}"}, new String[]{world.getName()});
                return false;
            } else {
                world = backupWorld;
            }
        } else if (world.getEnvironment() == World.Environment.THE_END) {
            Messages2.getInstance().send(sender, ChatColor.RED + "Random teleportation in the end isn't supported.");
            return false;
        }

        startSearch(landPlayer, world, other);
        return true;
    }
}
