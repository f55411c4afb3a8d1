/*
 * Helps move players: distances between locations and lands, a "world:x:y:z:yaw:pitch" string form
 * for locations, the spawn teleport for a land with its checks, cost and cooldown, ground
 * adjustment after a teleport, and a search for the nearest unclaimed chunk. The wilderness search
 * runs on the database's async executor, returns to the player's scheduler, and hands the spot to
 * a TeleportRequest. The last runnable given to that request tries the next search direction, and
 * after all six the player goes to the world spawn or the noLoc handler runs.
 */
package me.selsarel.lands.utils;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.land.spawn.LandSpawnTeleportEvent;
import me.selsarel.lands.api.land.ChunkCoordinate;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.helpers.EventUtils;
import me.selsarel.lands.core.helpers.SafeLocations;
import me.selsarel.lands.location.LocationSnapshot;
import me.selsarel.lands.location.TeleportRequest;
import me.selsarel.lands.core.text.Formatter;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.role.Cooldowns;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.util.NumberConversions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeleportHelper {
    private TeleportHelper() {
    }

    /**
     * Prefers the 2D block distance between both spawns or their fallbacks; without both, it
     * measures between the centres (+8 blocks) of the chunk each land reports from
     * findExtremeArea(false), and returns Double.MAX_VALUE when neither is available.
     */
    public static double getLandDistance(ClaimedLand land1, ClaimedLand land2) {
        Location spawn1 = land1.getSpawnOrFallback();

        if (spawn1 != null) {
            Location spawn2 = land2.getSpawnOrFallback();

            if (spawn2 != null) {
                return SafeLocations.distance2D(spawn1.getBlockX(), spawn1.getBlockZ(), spawn2.getBlockX(), spawn2.getBlockZ());
            }
        }

        //chunk
        ChunkCoordinate min1 = land1.findExtremeArea(false);
        ChunkCoordinate min2 = land2.findExtremeArea(false);

        if (min1 != null && min2 != null) {
            return SafeLocations.distance2D(min1.getBlockX() + 8, min1.getBlockZ() + 8, min2.getBlockX() + 8, min2.getBlockZ() + 8);
        }

        //land has no spawn set, and also no chunk
        return Double.MAX_VALUE;
    }

    /**
     * Empty string for null; otherwise six colon-separated parts that deserializeLocation reads
     * back.
     */
    public static String serializeLocation(Location location) {
        if (location == null) {
            return "";
        } else {
            return location.getWorld().getName() + ":" + location.getX() + ":" + location.getY() + ":" + location.getZ() + ":" + location.getYaw() + ":" + location.getPitch();
        }
    }

    public static double distance3DToLocation(int x, int y, int z, Location location2) {
        return distance3D(x, y, z, location2.getBlockX(), location2.getBlockY(), location2.getBlockZ());
    }

    public static double distance2DToLocation(World world1, int x, int z, Location location2) {
        return distance2DInWorld(world1, x, z, location2.getWorld(), location2.getBlockX(), location2.getBlockZ());
    }

    public static double distance3D(int x1, int y1, int z1, int x2, int y2, int z2) {
        return Math.sqrt(NumberConversions.square(x1 - x2) + NumberConversions.square(y1 - y2) + NumberConversions.square(z1 - z2));
    }

    /**
     * Locations in different worlds get Integer.MAX_VALUE as a sentinel instead of a distance.
     */
    public static double distance2DInWorld(World world1, int x1, int z1, World world2, int x2, int z2) {
        if (world1.equals(world2)) {
            return Math.sqrt(NumberConversions.square(x1 - x2) + NumberConversions.square(z1 - z2));
        }

        return Integer.MAX_VALUE;
    }

    public static double distance2D(int x1, int z1, int x2, int z2) {
        return Math.sqrt(NumberConversions.square(x1 - x2) + NumberConversions.square(z1 - z2));
    }

    /**
     * Returns null for null or blank input, a part count other than six, or an unknown world name;
     * non-numeric coordinate parts make parseDouble or parseFloat throw NumberFormatException.
     */
    public static Location deserializeLocation(String s) {
        if ((s == null) || s.replace(" ", "").equals("")) {
            return null;
        }

        String[] split = s.split(":");
        if (split.length == 6) {
            World world = Bukkit.getServer().getWorld(split[0]);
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

    //Teleport command functions
    public static TeleportResult teleportToSpawn(final PlayerLandData user, final ClaimedLand land, boolean bypass, final boolean cancel_on_move, boolean notify) {
        if (!bypass) {
            TeleportResult result = land.checkTeleport(user, notify);
            if (result != TeleportResult.SUCCESS) {
                return result;
            }
        }

        Player player = user.getPlayer();
        boolean trusted = land.isTrusted(player.getUniqueId());

        if (trusted && !Cooldowns.checkCooldown(PlayerCooldown.SPAWN, user)) {
            return TeleportResult.COOLDOWN;
        }

        boolean useSpawn = true;
        Location location = land.getSpawn();

        // Only a bypassing caller may fall back to a non-spawn location; useSpawn is then false,
        // so LandSpawnTeleportEvent is not called for it.
        if (location == null && bypass) {
            location = land.getSpawnOrFallback();
            useSpawn = false;
        }

        if (location == null) {
            if (notify) {
                user.sendMessage("spawn.not-exist", new String[]{"{land}"}, new String[]{land.getColorName()});
            }
            return TeleportResult.NO_SPAWN_SET;
        }

        //check if can enter the area
        AbstractArea area = land.getAreaAt(location);
        if (area != null && !area.canEnter(user, notify)) {
            return TeleportResult.NOT_ALLOWED_ENTER;
        }

        //Land has spawn set, calling event for spawn-use.
        double cost = trusted ? 0D : LandsConfig.getInstance().getDouble("land.spawn.teleport.costs.value");

        if (!EconomyUtils.hasMoney(player, cost)) {
            return TeleportResult.COST;
        }

        if (useSpawn) {
            // A true result from the event call stops the teleport with PLUGIN.
            if (EventUtils.call(new LandSpawnTeleportEvent(land, user))) {
                return TeleportResult.PLUGIN;
            }
        }

        new TeleportRequest(user, new LocationSnapshot(location), cost, success -> {
            if (!success) {
                return;
            }

            // Runs only after a successful teleport: trusted players start their cooldown, while
            // the cost paid by others goes to the land owner when give-land is enabled.
            if (trusted) {
                Cooldowns.saveCooldown(PlayerCooldown.SPAWN, player);
            } else {
                boolean payLand = LandsConfig.getInstance().getBoolean("land.spawn.teleport.costs.give-land");

                //pay the land owner
                if (payLand) {
                    Lands.getPlugin().getEconomy().payLandOwner(Bukkit.getOfflinePlayer(land.getOwnerUID()), cost, land);
                }
            }

            //send message
            if (land.getSpawn() != null) {
                // The spawn message is chosen when the land still has a real spawn at callback
                // time; otherwise the chunk message is sent.
                user.sendMessage("spawn.success", new String[]{"{land}", "{cost}"}, new String[]{land.getColorName(), Formatter.formatCurrency(cost)});
            } else {
                user.sendMessage("spawn.chunk", new String[]{"{land}", "{cost}"}, new String[]{land.getColorName(), Formatter.formatCurrency(cost)});
            }
        }, cancel_on_move, true, true, false, location1 -> true, () -> {

        });

        return TeleportResult.SUCCESS;
    }

    /**
     * Moves the player to the given Y first and re-reads the position. With force it clears solid
     * blocks below the feet and at the location's own block, and places stone two blocks below
     * unless that block is solid or water. Returns whether any block changed; without force it is
     * always false.
     */
    public static boolean adjustGround(Player player, int toGroundHeight, boolean force) {
        Location location = player.getLocation();

        //getLocation may not be the same as teleport location
        if (location.getY() != toGroundHeight) {
            location.setY(toGroundHeight);
            player.teleport(location);
            location = player.getLocation();
        }

        boolean adjusted = false;

        if (force) {
            Block under = location.getBlock().getRelative(BlockFace.DOWN);

            if (under.getType().isSolid()) {
                //solid block under feet
                under.setType(Material.AIR);
                adjusted = true;
            }

            Block above = under.getRelative(BlockFace.UP);

            if (above.getType().isSolid()) {
                //solid block at feet level
                above.setType(Material.AIR);
                adjusted = true;
            }

            under = under.getRelative(BlockFace.DOWN);

            if (!under.getType().isSolid() && under.getType() != Material.WATER) {
                under.setType(Material.STONE);
                adjusted = true;
            }
        }

        return adjusted;
    }

    /**
     * Double.MAX_VALUE for different worlds, otherwise the 3D distance.
     */
    public static double distanceBetween(Location l1, Location l2) {
        if (!l1.getWorld().equals(l2.getWorld())) {
            return Double.MAX_VALUE;
        }

        return l1.distance(l2);
    }

    /**
     * Starts the search at direction 0 with the in-claim check on, no cancel on move, bossbar and
     * messages shown, and the world spawn as fallback, so no noLoc handler is needed.
     */
    public static void teleportToWilderness(
            @NotNull PlayerLandData player, double cost, @Nullable Consumer<@NotNull Boolean> callback) {
        teleportToWildernessSearch(player, cost, callback, false, true, true, 0, true, true, null);
    }

    public static void teleportToWildernessSearch(
            @NotNull PlayerLandData player,
            double cost,
            @Nullable Consumer<@NotNull Boolean> callback,
            boolean cancelOnMove,
            boolean showBossbar,
            boolean sendMessages,
            int index,
            boolean first,
            boolean fallbackToSpawningLocation,
            @Nullable Runnable noLoc) {
        // The first attempt returns the current location unchanged if it is not claimed. The
        // result arrives from the async executor, so the teleport or fallback is scheduled on the
        // player's own scheduler; a null result, from no spot found or a search error, goes
        // straight to the fallback.
        findWildernessAsync(player.getPlayer().getLocation(), first, index)
                .thenAccept(
                        location -> LandsLog.getScheduler().runTaskAtEntity(player.getPlayer(), () -> {
                            if (location == null) {
                                fallbackTeleport(
                                        player,
                                        cost,
                                        callback,
                                        cancelOnMove,
                                        showBossbar,
                                        sendMessages,
                                        fallbackToSpawningLocation,
                                        noLoc);
                            } else {
                                new TeleportRequest(
                                        player,
                                        new LocationSnapshot(location),
                                        cost,
                                        callback,
                                        cancelOnMove,
                                        showBossbar,
                                        sendMessages,
                                        true,
                                        location1 -> true,
                                        () -> {
                                            // Later attempts pass first as false, so the in-claim
                                            // check is not repeated; after the sixth direction the
                                            // fallback takes over.
                                            if (index < searchOffsets.length - 1) {
                                                teleportToWildernessSearch(
                                                        player,
                                                        cost,
                                                        callback,
                                                        cancelOnMove,
                                                        showBossbar,
                                                        sendMessages,
                                                        index + 1,
                                                        false,
                                                        fallbackToSpawningLocation,
                                                        noLoc);
                                            } else {
                                                fallbackTeleport(
                                                        player,
                                                        cost,
                                                        callback,
                                                        cancelOnMove,
                                                        showBossbar,
                                                        sendMessages,
                                                        fallbackToSpawningLocation,
                                                        noLoc);
                                            }
                                        });
                            }
                        }, null))
                .exceptionally(ex -> {
                    LandsLog.error("Failed to teleport to nearest wilderness", ex);
                    return null;
                });
    }

    private static void fallbackTeleport(
            @NotNull PlayerLandData player,
            double cost,
            @Nullable Consumer<@NotNull Boolean> callback,
            boolean cancelOnMove,
            boolean showBossbar,
            boolean sendMessages,
            boolean fallbackToSpawningLocation,
            @Nullable Runnable noLoc) {
        // Sends the player to the spawn of their current world when allowed; otherwise noLoc runs,
        // and having neither is treated as a caller error thrown as IllegalArgumentException.
        if (fallbackToSpawningLocation) {
            new TeleportRequest(
                    player,
                    new LocationSnapshot(player.getPlayer().getWorld().getSpawnLocation()),
                    cost,
                    callback,
                    cancelOnMove,
                    showBossbar,
                    sendMessages,
                    true,
                    location1 -> true,
                    () -> {
                    });
        } else if (noLoc == null) {
            throw new IllegalArgumentException("Must either provide spawnFallback or noLoc handler");
        } else {
            noLoc.run();
        }
    }

    //chunk step directions, tried one after another
    private static final int[][] searchOffsets = {{1, 0}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}, {0, 1}};

    /**
     * Completes with the given location when the world has no claims or, on the first attempt,
     * when the location is unclaimed; with null when index is past the six offsets; otherwise
     * searches along one offset on the database's async executor, where any exception is logged
     * and becomes null.
     */
    @NotNull
    public static CompletableFuture<
            @Nullable Location> findWildernessAsync(@NotNull Location location, boolean first, int index) {
        ClaimedWorld world =
                Lands.getPlugin().getDatabase().getClaimedWorld(location.getWorld());

        if (world == null) {
            //world has no claims
            return CompletableFuture.completedFuture(location);
        }

        if (first && world.getAreaAt(location) == null) {
            //location is not inside a claimed area
            //therefore there is no need to teleport player
            return CompletableFuture.completedFuture(location);
        }

        if (index >= searchOffsets.length) {
            //all search directions tried
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.supplyAsync(
                () -> findUnclaimedLocation(world, location.getBlockX() >> 4, location.getBlockZ() >> 4,
                        searchOffsets[index][0], searchOffsets[index][1]),
                Lands.getPlugin().getDatabase().getAsyncExecutor())
                .exceptionally(ex -> {
                    LandsLog.error("Failed to find nearest wilderness location", ex);
                    return null;
                });
    }

    @Nullable
    private static Location findUnclaimedLocation(ClaimedWorld world, int chunkX, int chunkZ, int offsetX, int offsetZ) {
        // Steps from the start chunk along the offset and checks up to 99 chunks, since the
        // post-increment lets counts 1 to 99 pass, returning the centre of the first unclaimed one
        // with Y -1. Example: start (3, -2) with offset (1, -1) first checks (4, -3), which
        // becomes block x 72, z -40.
        int occurrences = 1;

        while (occurrences++ < 100) {
            chunkX += offsetX;
            chunkZ += offsetZ;

            if (!world.isChunkClaimed(chunkX, chunkZ)) {
                return new Location(world.world, (chunkX << 4) + 8, -1d, (chunkZ << 4) + 8);
            }
        }

        return null;
    }

    /**
     * teleportToSpawn itself returns SUCCESS, COOLDOWN, NO_SPAWN_SET, NOT_ALLOWED_ENTER, COST and
     * PLUGIN; in this class other values come only from land.checkTeleport.
     */
    public enum TeleportResult {
        SUCCESS,
        NOT_ALLOWED,
        COOLDOWN,
        NO_SPAWN_SET,
        NOT_ALLOWED_ENTER,
        COST,
        PLUGIN,
        WAR
    }
}
