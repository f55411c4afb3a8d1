/*
 * Importer that reads every RedProtect region and turns each into a land on a background task. For
 * each region it checks the world, picks an owner, finds or creates the land and trusts the other
 * leaders and members. It then claims the free chunks under the region's bounds, sets the spawn on
 * the main thread and saves. A failure in one region is logged and the loop goes on to the next.
 * Anything that escapes the task is logged by exceptionally, and the returned future then
 * completes with null.
 */
package me.selsarel.lands.importer.impl;

import br.net.fabiozumbi12.RedProtect.Bukkit.PlayerRegion;
import br.net.fabiozumbi12.RedProtect.Bukkit.RedProtect;
import br.net.fabiozumbi12.RedProtect.Bukkit.Region;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.command.land.SetSpawnCommand;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.model.Sync;
import me.selsarel.lands.importer.Importer;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Copies RedProtect regions into Lands. Each region becomes one land named after the region, owned
 * by its first leader, with the other leaders and the members trusted and every chunk its columns
 * touch claimed. Regions in worlds Lands doesn't know are skipped.
 */
public class RedProtectImporter extends Importer {

    public RedProtectImporter(Plugin plugin) {
        super(plugin);
    }

    @Override
    public void prepare() {
        // Asks RedProtect for all regions once before the import; the result is not kept.
        RedProtect.get().getAPI().getAllRegions();
    }

    @Override
    public CompletableFuture<Void> importData(LandsDataManager manager, Logger logger) {
        // The regions are fetched on the calling thread before the task starts, and the task walks
        // this collection.
        final Collection<Region> regions = RedProtect.get().getAPI().getAllRegions();

        return CompletableFuture.runAsync(() -> {
            // Counts every region visited, skipped ones included. For the 3rd of 8 regions the log
            // shows round(37.5) = 38%.
            int done = 0;

            for (Region region : regions) {
                done++;
                final String regionName = region.getName();

                try {
                    final LandWorldImpl worldManager = manager.getWorldByName(region.getWorld());
                    if (worldManager == null) {
                        logger.info("[Importer] World " + region.getWorld() + " of region " + regionName + " is no claim world. Skipping.");
                        continue;
                    }

                    // The owner is the first leader that resolves to a UUID; with no such leader
                    // the region is skipped.
                    final UUID ownerId = firstPlayer(region.getLeaders());
                    if (ownerId == null) {
                        logger.info("[Importer] No leaders in region " + regionName + " found. Skipping.");
                        continue;
                    }

                    final LandPlayerBase owner = manager.getOrCreatePlayerData(ownerId);
                    // Running the import again adds to the land of the same name.
                    ClaimedLand land = Lands.getPlugin().getDatabase().getLandByName(regionName);
                    if (land == null) {
                        land = new ClaimedLand(LandType.LAND, worldManager, regionName, owner.getUID());
                        // A new land is of type LAND, lies in the region's world and is owned by
                        // the owner found above.
                        manager.insertLand(land, true, true, Sync.Target.ALL);
                    }

                    owner.save();

                    for (Collection<PlayerRegion> players : List.of(region.getLeaders(), region.getMembers())) {
                        for (PlayerRegion player : players) {
                            final UUID uuid = toUuid(player);
                            // The owner is skipped here because the owner already holds the land.
                            if (uuid == null || uuid.equals(ownerId)) {
                                continue;
                            }

                            manager.savePlayerAsync(manager.getOrCreatePlayerData(uuid));
                            land.trustPlayer(uuid);
                            logger.info("[Importer] Imported player " + uuid + ".");
                        }
                    }

                    final World world = worldManager.getWorld();
                    // Shifting by 4 turns block coordinates into chunk coordinates and rounds
                    // negatives down. With X from -20 to 40 this gives chunks -2 to 2, both ends
                    // included.
                    for (int x = region.getMinMbrX() >> 4; x <= region.getMaxMbrX() >> 4; x++) {
                        for (int z = region.getMinMbrZ() >> 4; z <= region.getMaxMbrZ() >> 4; z++) {
                            // A chunk of another land, or of this one, is left as it is.
                            if (manager.getLandInChunk(world, x, z) != null) {
                                logger.warning("[Importer] LandChunk already exists: " + world.getName() + ";" + x + ";" + z + ". Skipping.");
                                continue;
                            }

                            land.addChunk(null, world, x, z, false, true, null);
                            logger.info("[Importer] Imported chunk: " + world.getName() + ";" + x + ";" + z);
                        }
                    }

                    final Location spawn = region.getTPPoint();
                    if (spawn != null) {
                        // Copied because land is reassigned above, and the lambda needs an
                        // effectively final variable.
                        final ClaimedLand finalLand = land;
                        // The spawn is set on the main thread.
                        LandsLogger.getScheduler().runTask(() -> SetSpawnCommand.applySpawn(finalLand, null, spawn));
                    }

                    // Saved on the import thread; the spawn task scheduled above is not waited
                    // for.
                    land.save();
                    logger.info("[Importer] Importing of region " + regionName + " finished. [" + Math.round(done * 100.0 / regions.size()) + "%]");
                } catch (Throwable error) {
                    // Catching Throwable keeps one bad region from ending the loop over the rest.
                    logError("Failed to import region. Name: " + regionName);
                    error.printStackTrace();
                }
            }
        }).exceptionally(error -> {
            logger.warning("Error while importing from " + getName() + ".");
            error.printStackTrace();
            // Returning null turns the failure into normal completion of the future.
            return null;
        });
    }

    @Nullable
    private static UUID firstPlayer(Collection<PlayerRegion> players) {
        for (PlayerRegion player : players) {
            UUID uuid = toUuid(player);
            if (uuid != null) {
                return uuid;
            }
        }

        // Null when the collection is empty or no player in it resolves.
        return null;
    }

    /**
     * Players RedProtect knows by name only are looked up by that name.
     */
    @SuppressWarnings("deprecation")
    @Nullable
    private static UUID toUuid(PlayerRegion player) {
        try {
            // A string that is not a UUID falls back to the deprecated Bukkit lookup by name,
            // which is why the deprecation warning is suppressed.
            return UUID.fromString(player.getUUID());
        } catch (IllegalArgumentException e) {
            return Bukkit.getOfflinePlayer(player.getPlayerName()).getUniqueId();
        }
    }
}
