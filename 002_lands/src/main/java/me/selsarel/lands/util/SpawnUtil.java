/*
 * Static helpers for land spawn teleports, wilderness searches, distance calculations and a
 * colon-separated text form of locations. teleportToSpawn runs checks in a fixed order: access,
 * cooldown, spawn lookup, entry, cost and event. Only when all of them pass does it build a
 * Teleportation, whose callback saves the cooldown, sends the message and pays the owner.
 * teleportWithSearch asks findNearestWildernessAsync for a free chunk in one direction from
 * SEARCH_OFFSETS. When the height lookup fails it calls itself with the next direction, and once
 * the list runs out it hands over to teleportFallback. locationToString and parseLocation write
 * and read the same six-field format.
 */
package me.selsarel.lands.util;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.land.spawn.LandSpawnTeleportEvent;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.common.helper.DistanceUtil;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.teleportation.Teleportation;
import me.selsarel.lands.teleportation.Teleportation.TeleportResult;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.map.SpawnType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.NumberConversions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpawnUtil {

    private SpawnUtil() {
    }

    /**
     * Calculate the approximate distance between two lands.
     * It will prioritize on the teleport coordinates of the lands, if they exist and are on the same
     * server, otherwise on the center of a chunk of each land.
     * If neither is available, it will return the largest possible value
     *
     * @param land1 the first land
     * @param land2 the second land
     * @return the distance
     */
    public static double landDistance(@NotNull ClaimedLand land1, @NotNull ClaimedLand land2) {
        OfflineBlockCoordinate spawn1Coordinate = land1.getTeleportCoordinate();

        if (spawn1Coordinate != null) {
            OfflineBlockCoordinate spawn2Coordinate = land2.getTeleportCoordinate();

            if (spawn2Coordinate != null) {
                // Coordinates on different servers are not compared; the code falls through to the
                // chunk-based estimate instead.
                if (spawn1Coordinate.getServerName().equals(spawn2Coordinate.getServerName())) {
                    return DistanceUtil.distance2d(spawn1Coordinate.getBlockX(), spawn1Coordinate.getBlockZ(),
                        spawn2Coordinate.getBlockX(), spawn2Coordinate.getBlockZ());
                }
            }
        }

        ChunkCoordinate chunk1 = land1.getLowestChunk(true);
        ChunkCoordinate chunk2 = land2.getLowestChunk(true);

        if (chunk1 != null && chunk2 != null) {
            // Adding 8 moves from the chunk's corner block to its middle; chunks starting at
            // blocks (0,0) and (32,0) give centres (8,8) and (40,8), a distance of 32.
            return DistanceUtil.distance2d(chunk1.getBlockX() + 8, chunk1.getBlockZ() + 8,
                chunk2.getBlockX() + 8, chunk2.getBlockZ() + 8);
        }

        // Double.MAX_VALUE marks an unknown distance, so it compares as farther than any real one.
        return Double.MAX_VALUE;
    }

    /**
     * Turn bukkit location into string
     *
     * @param loc the location
     * @return the location string
     */
    public static String locationToString(Location loc) {
        // Null gives an empty string, which parseLocation turns back into null.
        if (loc == null) {
            return "";
        }

        String name = loc.getWorld().getName();
        String x = String.valueOf(loc.getX());
        String y = String.valueOf(loc.getY());
        String z = String.valueOf(loc.getZ());
        String yaw = String.valueOf(loc.getYaw());
        String pitch = String.valueOf(loc.getPitch());
        // Example output is "world:1.5:64.0:-3.0:90.0:0.0", the six fields parseLocation expects
        // in this order.
        return name + ":" + x + ":" + y + ":" + z + ":" + yaw + ":" + pitch;
    }

    public enum SpawnStatus {
        SUCCESS, NOT_ALLOWED, COOLDOWN, NO_SPAWN_SET, NOT_ALLOWED_ENTER, COST, PLUGIN, WAR
    }

    /**
     * Pairs a status with the built teleport; teleportToSpawn sets the teleport only together with
     * SUCCESS and passes null otherwise.
     */
    public static class SpawnResult {

        public final SpawnStatus status;
        public final Teleportation teleport;

        public SpawnResult(SpawnStatus status, Teleportation teleport) {
            this.status = status;
            this.teleport = teleport;
        }
    }

    /**
     * Trusted and untrusted players each have their own flag for whether they pay, but both use
     * the one configured amount; 0 is returned when the player's group does not pay.
     */
    public static double spawnCost(ClaimedLand land, LandPlayerBase player) {
        if (land.isTrusted(player)) {
            if (LandsConfig.getInstance().getBoolean("land.spawn.teleport.costs.pay.trusted")) {
                return LandsConfig.getInstance().getDouble("land.spawn.teleport.costs.value");
            }
        } else {
            if (LandsConfig.getInstance().getBoolean("land.spawn.teleport.costs.pay.untrusted")) {
                return LandsConfig.getInstance().getDouble("land.spawn.teleport.costs.value");
            }
        }

        return 0;
    }

    /**
     * Teleports the player to the spawn
     *
     * @param player        the player
     * @param land          the land
     * @param forceLocation if it will force the location of lands spawn
     * @return call success or error
     */
    public static SpawnResult teleportToSpawn(@NotNull LandPlayerBase player, @NotNull ClaimedLand land,
                                              boolean forceLocation, boolean skipSafe, boolean useDelay, boolean repeatMessages, boolean sendMessages, @NotNull Consumer<Boolean> cost) {
        // forceLocation skips the land's access rules; otherwise any non-SUCCESS status from
        // checkSpawnAccess is returned unchanged, with no teleport.
        if (!forceLocation) {
            SpawnStatus status = land.checkSpawnAccess(player, false, sendMessages);

            if (status != SpawnStatus.SUCCESS) {
                return new SpawnResult(status, null);
            }
        }

        Player bukkitPlayer = player.getPlayer();
        boolean trusted = land.isTrusted(bukkitPlayer.getUniqueId());

        // Only trusted players are held to the spawn cooldown; untrusted players skip this check.
        if (trusted && !Cooldowns.checkCooldown(PlayerCooldown.SPAWN, player)) {
            return new SpawnResult(SpawnStatus.COOLDOWN, null);
        }

        OfflineBlockCoordinate spawn = land.getSpawnPosition();
        boolean fireEvent = true;

        // Without a set spawn, the land's teleport coordinate is used only when forceLocation is
        // true, and this substitute does not fire LandSpawnTeleportEvent.
        if (spawn == null) {
            if (forceLocation) {
                spawn = land.getTeleportCoordinate();
                fireEvent = false;
            }
        }

        if (spawn == null) {
            if (sendMessages) {
                player.sendMessage("spawn.not-exist", new String[]{"{land}"}, new String[]{land.getColorName()});
            }

            return new SpawnResult(SpawnStatus.NO_SPAWN_SET, null);
        }

        // The default area's entry check is made only when the spawn converts to a Location;
        // otherwise it is skipped.
        if (spawn.toLocation() != null) {
            AbstractArea area = land.defaultArea();

            if (area != null) {
                if (!area.canEnter(player, sendMessages)) {
                    return new SpawnResult(SpawnStatus.NOT_ALLOWED_ENTER, null);
                }
            }
        }

        // Only the balance is checked here; the teleport takes the cost, after the event, and
        // the callback passes it on to the owner.
        final double spawnCost = spawnCost(land, player);
        if (!EconomyUtils.charge(bukkitPlayer, spawnCost, sendMessages)) {
            return new SpawnResult(SpawnStatus.COST, null);
        }

        // A true result from callEvent ends with PLUGIN before any Teleportation is built, so
        // neither the callback nor the cost consumer ever runs.
        if (fireEvent) {
            LandSpawnTeleportEvent event = new LandSpawnTeleportEvent(land, player);
            if (EventManager.callEvent(event)) {
                return new SpawnResult(SpawnStatus.PLUGIN, null);
            }
        }

        Teleportation teleport = new Teleportation.Builder(SpawnType.LAND_SPAWN, player, spawn)
            .setCost(spawnCost)
            .setUseDelay(useDelay)
            .setRepeatMessages(repeatMessages)
            .setCallback((result) -> {
                // Any result other than SUCCESS leaves the callback without saving a cooldown,
                // sending a message or calling cost.
                if (result != TeleportResult.SUCCESS) {
                    return;
                }

                if (trusted) {
                    Cooldowns.saveCooldown(PlayerCooldown.SPAWN, bukkitPlayer);
                }

                // A land with no set spawn, reached through the forceLocation substitute, gets the
                // chunk message instead of the spawn message.
                if (land.getSpawn() != null) {
                    player.sendMessage("spawn.success", new String[]{"{land}", "{cost}"},
                        new String[]{land.getColorName(), NumberFormatter.format(spawnCost)});
                } else {
                    player.sendMessage("spawn.chunk", new String[]{"{land}", "{cost}"},
                        new String[]{land.getColorName(), NumberFormatter.format(spawnCost)});
                }

                // The owner is paid only when the cost is above 0 and give-land is on; the cost
                // consumer receives true when that deposit was made and false otherwise.
                if (spawnCost > 0 && LandsConfig.getInstance().getBoolean("land.spawn.teleport.costs.give-land")) {
                    Lands.getPlugin().getEconomy().deposit(Bukkit.getOfflinePlayer(land.getOwnerUID()), spawnCost, land);
                    cost.accept(true);
                } else {
                    cost.accept(false);
                }
            })
            .setSkipSafe(skipSafe)
            .build();

        return new SpawnResult(SpawnStatus.SUCCESS, teleport);
    }

    /**
     * Moves the player to the given y, keeping x, z, yaw and pitch, then optionally clears room
     * and lays a floor; returns true only when a block was changed.
     */
    public static boolean adjustToHeight(Player player, int height, boolean clear) {
        Location loc = player.getLocation();
        final double yDiff = loc.getY() - height;

        if (yDiff != 0) {
            loc.setY(height);
            LandsLogger.getTeleporter()
                .teleport(player,
                    loc,
                    PlayerTeleportEvent.TeleportCause.PLUGIN);
            // The location is read again after the teleport so the block checks below use the
            // player's actual position.
            loc = player.getLocation();
        }

        boolean placed = false;

        if (clear) {
            // clear solid blocks at the player's position

            final Block down = loc.getBlock().getRelative(BlockFace.DOWN);

            // If the player ends up at y 64, down is y 63, up is y 64 and below is y 62; solid
            // blocks at y 63 and y 64 are turned to air.
            if (down.getType().isSolid()) {
                down.setType(Material.AIR);
                placed = true;
            }

            final Block up = down.getRelative(BlockFace.UP);

            if (up.getType().isSolid()) {
                up.setType(Material.AIR);
                placed = true;
            }

            // place stone below if there is no solid ground or water
            final Block below = down.getRelative(BlockFace.DOWN);

            // Water counts as an acceptable floor and is left alone; any other non-solid block
            // below becomes stone.
            if (!below.getType().isSolid() && below.getType() != Material.WATER) {
                below.setType(Material.STONE);
                placed = true;
            }
        }

        return placed;
    }

    /**
     * Different worlds give Double.MAX_VALUE instead of reaching Location.distance, which rejects
     * locations in different worlds.
     */
    public static double distanceIfSameWorld(@NotNull Location one, @NotNull Location two) {
        if (!one.getWorld().equals(two.getWorld())) {
            return Double.MAX_VALUE;
        }

        return one.distance(two);
    }

    /**
     * Teleports the player to the nearest wilderness, falling back to the world spawn.
     *
     * @param type            the teleport type
     * @param player          the player
     * @param cost            the teleport cost
     * @param checkPermission if permissions should be checked
     * @param result          the result handler
     * @return completes once the search finished
     */
    public static CompletableFuture<Void> teleportToWilderness(SpawnType type, @NotNull LandPlayerBase player, double cost, boolean checkPermission, @Nullable Consumer<TeleportResult> result) {
        // Starts at search index 0 with mustBeLand true, skipSafe false, and messages and delay
        // on; if nothing is found it falls back to the world spawn.
        return teleportWithSearch(type, player, cost,
            result, false, true, true, 0, true, true, checkPermission, null);
    }

    public static CompletableFuture<Void> teleportWithSearch(@NotNull SpawnType type, @NotNull LandPlayerBase player, double cost,
                                                             @Nullable Consumer<TeleportResult> result, boolean skipSafe, boolean sendMessages, boolean useDelay,
                                                             int searchIndex, boolean mustBeLand, boolean noLocToSpawn, boolean checkPermission, @Nullable Runnable noLoc) {
        // thenAccept runs on the thread that completes the search, so after an asynchronous scan
        // the teleport is built on the database executor, but on the calling thread when the
        // future was already complete.
        return findNearestWildernessAsync(player.getPlayer().getLocation(), mustBeLand, searchIndex)
            .thenAccept(coordinate -> {
                // Null means no free chunk was found in this direction, or the scan failed and
                // exceptionally logged the error.
                if (coordinate == null) {
                    teleportFallback(type, player, checkPermission, cost, result, skipSafe, sendMessages, useDelay, noLocToSpawn, noLoc);
                    return;
                }

                new Teleportation.Builder(type, player, new OfflineBlockCoordinate(coordinate))
                    .setCost(cost)
                    .setCheckPermission(checkPermission)
                    .setCallback((res) -> {
                        // A failed height lookup retries in the next direction with mustBeLand
                        // false, so the next call searches even outside any land; result is handed
                        // on to that attempt.
                        if (res == TeleportResult.NO_HIGHEST_LOC_FOUND) {
                            // With six offsets, indices 0 to 5 are tried in turn; a failure at
                            // index 5 goes to the fallback.
                            if (searchIndex < SEARCH_OFFSETS.length - 1) {
                                teleportWithSearch(type, player, cost,
                                    result, skipSafe, sendMessages, useDelay, searchIndex + 1, false, noLocToSpawn, checkPermission, noLoc);
                            } else {
                                teleportFallback(type, player, checkPermission, cost, result, skipSafe, sendMessages, useDelay, noLocToSpawn, noLoc);
                            }
                        } else if (result != null) {
                            result.accept(res);
                        }
                    }).setSkipSafe(skipSafe).setSendMessages(sendMessages)
                    .setUseDelay(useDelay).setFindSafeY(true).build();
            });
    }

    private static void teleportFallback(@NotNull SpawnType type, @NotNull LandPlayerBase player, boolean checkPermission, double cost, @Nullable Consumer<TeleportResult> result,
                                         boolean skipSafe, boolean sendMessages, boolean useDelay, boolean noLocToSpawn, @Nullable Runnable noLoc) {
        // noLocToSpawn takes priority over noLoc; with neither, the exception is thrown, and when
        // this runs inside the thenAccept stage it completes the returned future exceptionally.
        if (noLocToSpawn) {
            new Teleportation.Builder(type, player, new OfflineBlockCoordinate(player.getPlayer().getWorld().getSpawnLocation()))
                .setCost(cost)
                .setCheckPermission(checkPermission)
                .setCallback(result).setSkipSafe(skipSafe).setSendMessages(sendMessages)
                .setUseDelay(useDelay).setFindSafeY(true).build();
        } else if (noLoc != null) {
            noLoc.run();
        } else {
            throw new IllegalArgumentException("Must either provide spawnFallback or noLoc handler");
        }
    }

    /**
     * Chunk step directions, taken in order by search index; each search walks in only one of
     * them.
     */
    private static final int[][] SEARCH_OFFSETS = new int[][]{{1, 0}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}, {0, 1}};

    /**
     * Finds the nearest wilderness coordinate asynchronously based on a
     * deterministic search order. If the world is not managed, or the location
     * is not inside a land while mustBeLand is set, the given location is returned.
     * If no suitable location is found, null is returned.
     *
     * @param warp the coordinate
     * @return the wilderness of the coordinate
     */
    public static @NotNull CompletableFuture<@Nullable Location> findNearestWildernessAsync(@NotNull Location warp,
                                                                                            boolean mustBeLand, int index) {
        LandWorldImpl world = Lands.getPlugin().getDatabase().getLandWorld(warp.getWorld());

        // An unmanaged world, or with mustBeLand a position outside any land, returns the original
        // location without searching.
        if (world == null) {
            // just teleport then.
            return CompletableFuture.completedFuture(warp);
        }

        if (mustBeLand && world.getLandAt(warp) == null) {
            // just teleport then.
            return CompletableFuture.completedFuture(warp);
        }

        // An index past the end of SEARCH_OFFSETS gives null straight away.
        if (index >= SEARCH_OFFSETS.length) {
            return CompletableFuture.completedFuture(null);
        }

        // The scan runs on the database executor; shifting right by 4 turns block into chunk
        // coordinates, so block x 100, z -20 becomes chunk 6, -2.
        return CompletableFuture.supplyAsync(() -> findWildernessChunk(world,
                warp.getBlockX() >> 4,
                warp.getBlockZ() >> 4,
                SEARCH_OFFSETS[index][0],
                SEARCH_OFFSETS[index][1]),
            Lands.getPlugin().getDatabase().getExecutor()).exceptionally(e -> {
            // Any exception from the scan is logged and turned into null, which sends the caller
            // to the fallback path.
            LandsLogger.error("Failed to find nearest wilderness location", e);
            return null;
        });
    }

    @Nullable
    private static Location findWildernessChunk(LandWorldImpl world,
                                                int chunkX,
                                                int chunkZ,
                                                int chunkDx,
                                                int chunkDz) {

        // Walks at most 99 chunks in the given direction; from chunk (6,-2) with offset (1,1) the
        // first check is chunk (7,-1).
        for (int step = 1; step < 100; step++) {
            chunkX += chunkDx;
            chunkZ += chunkDz;

            if (!world.hasChunk(chunkX, chunkZ)) {
                // The result is the chunk's middle block at y -1; chunk (7,-1) gives block x 120,
                // z -8.
                return new Location(world.getWorld(),
                    (chunkX << 4) + 8, -1,
                    (chunkZ << 4) + 8);
            }
        }

        // Null when hasChunk was true for every one of the 99 chunks stepped through.
        return null;
    }

    public static double distance3dToLocation(int x, int y, int z, Location location2) {
        // Uses the location's block coordinates, so fractional parts are dropped before measuring.
        return distance3d(x, y, z,
            location2.getBlockX(), location2.getBlockY(), location2.getBlockZ());
    }

    public static double worldDistanceToLocation(World world1, int x1, int z1, Location location2) {
        return worldDistance(
            world1, x1, z1,
            location2.getWorld(), location2.getBlockX(), location2.getBlockZ());
    }

    public static double distance3d(int x1, int y1, int z1, int x2, int y2, int z2) {
        return Math.sqrt(NumberConversions.square(x1 - x2) + NumberConversions.square(y1 - y2) + NumberConversions.square(z1 - z2));
    }

    public static double worldDistance(World world1, int x1, int z1, World world2, int x2, int z2) {
        // Different worlds give Integer.MAX_VALUE here, unlike distanceIfSameWorld, which gives
        // Double.MAX_VALUE.
        return world1.equals(world2) ? Math.sqrt(NumberConversions.square(x1 - x2) + NumberConversions.square(z1 - z2)) : Integer.MAX_VALUE;
    }

    public static double distance2d(int x1, int z1, int x2, int z2) {
        return Math.sqrt(NumberConversions.square(x1 - x2) + NumberConversions.square(z1 - z2));
    }

    /**
     * Turn string into bukkit location
     *
     * @param string the location string
     * @return the Location
     */
    public static Location parseLocation(String string) {
        // Null, empty or spaces-only input gives null.
        if (string == null || string.replace(" ", "").equals("")) {
            return null;
        }

        String[] split = string.split(":");

        // Any count other than six, such as from a world name containing a colon, gives null; a
        // non-numeric field throws NumberFormatException from the parse calls.
        if (split.length == 6) {
            World world = Bukkit.getServer().getWorld(split[0]);

            // A world name with no loaded world on this server gives null.
            if (world == null) {
                return null;
            }

            double x = Double.parseDouble(split[1]);
            double y = Double.parseDouble(split[2]);
            double z = Double.parseDouble(split[3]);
            float yaw = Float.parseFloat(split[4]);
            float pitch = Float.parseFloat(split[5]);
            return new Location(world, x, y, z, yaw, pitch);
        }

        return null;
    }
}
