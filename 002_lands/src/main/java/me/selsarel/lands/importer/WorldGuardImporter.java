/*
 * Imports loaded WorldGuard regions as Lands lands, one land per non-global region, on a
 * background thread. The list of region managers is read on the calling thread before the async
 * task starts. A first pass counts non-global regions in worlds the data manager knows by name,
 * and this count is used for the progress percentage. A second pass picks an owner for each
 * region, skips regions without an owner or member and regions whose owner has never played. For
 * each remaining region it reuses or creates a land named after the region, trusts the other
 * members who have played before, and claims every free chunk under the region's bounding box.
 */
package me.selsarel.lands.importer;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionType;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.model.Sync;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.importer.Importer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

@SuppressWarnings("null")
public class WorldGuardImporter extends Importer {

    public WorldGuardImporter(Plugin plugin) {
        super(plugin);
    }

    @Override
    public void prepare() {
        // only touches the WorldGuard API, the result is not used
        WorldGuard.getInstance().getPlatform().getRegionContainer().getLoaded();
    }

    @SuppressWarnings("deprecation")
    @Override
    public CompletableFuture<Void> importData(LandsDataManager manager, Logger logger) {
        // Taken before runAsync, so the async task works on this one snapshot of the loaded
        // managers.
        final List<RegionManager> managers = WorldGuard.getInstance().getPlatform().getRegionContainer().getLoaded();

        return CompletableFuture.runAsync(() -> {
            int regions = 0;

            for (RegionManager regionManager : managers) {
                if (!manager.hasWorldNamed(regionManager.getName())) {
                    continue;
                }

                for (ProtectedRegion value : regionManager.getRegions().values()) {
                    if (value.getType() == RegionType.GLOBAL) {
                        continue;
                    }

                    regions++;
                }
            }

            // A double, so progress / regions is a floating-point division; with progress 3 and
            // regions 8 the log shows round(37.5) = 38%.
            double progress = 0.0;

            for (RegionManager regionManager : managers) {
                final String worldName = regionManager.getName();
                final LandWorldImpl worldManager = manager.getWorldByName(worldName);

                if (worldManager == null) {
                    continue;
                }

                for (Map.Entry<String, ProtectedRegion> entry : regionManager.getRegions().entrySet()) {
                    progress++;
                    final String regionName = entry.getKey();
                    final ProtectedRegion region = entry.getValue();

                    try {
                        if (region.getType() == RegionType.GLOBAL) {
                            continue;
                        }

                        logger.info("[Importer] Importing region " + regionName + ".");

                        // get owner uuid: first owner, else first member
                        UUID uuid = null;

                        // Takes whichever UUID the owner set yields first; members are consulted
                        // only when the region has no owners.
                        for (UUID owner : region.getOwners().getUniqueIds()) {
                            uuid = owner;
                            break;
                        }

                        if (uuid == null) {
                            for (UUID member : region.getMembers().getUniqueIds()) {
                                uuid = member;
                                break;
                            }
                        }

                        if (uuid == null) {
                            logger.info("[Importer] No owners or members in region " + regionName + " found. Skipping.");
                            continue;
                        }

                        // Players who never joined this server are treated as inactive, and the
                        // whole region is skipped.
                        if (!Bukkit.getServer().getOfflinePlayer(uuid).hasPlayedBefore()) {
                            logger.info("[Importer] Owner (" + uuid + ") of region " + regionName + " is inactive. Skipping.");
                            continue;
                        }

                        final LandPlayerBase owner = manager.getOrCreatePlayerData(uuid);
                        // Looked up by the region name, so an existing land with that name gets
                        // the chunks and trusts instead of a duplicate being made.
                        ClaimedLand land = Lands.getPlugin().getDatabase().getLandByName(entry.getKey());

                        if (land == null) {
                            land = new ClaimedLand(LandType.LAND, worldManager, entry.getKey(), owner.getUID());
                            manager.insertLand(land, true, true, Sync.Target.ALL);
                        }

                        // The owner is saved right after the land is inserted, before members and
                        // chunks are added.
                        owner.save();

                        // add members
                        for (UUID member : region.getMembers().getUniqueIds()) {
                            // check if owner
                            if (member.equals(uuid)) {
                                continue;
                            }

                            // Members who never played are silently skipped rather than trusted.
                            if (!Bukkit.getServer().getOfflinePlayer(member).hasPlayedBefore()) {
                                continue;
                            }

                            logger.info("[Importer] Importing player " + member);
                            manager.savePlayerAsync(manager.getOrCreatePlayerData(member));
                            land.trustPlayer(member);
                        }

                        // add chunks
                        final CuboidRegion cuboidRegion = new CuboidRegion(BlockVector3.at(region.getMinimumPoint().getBlockX(), region.getMinimumPoint().getBlockY(), region.getMinimumPoint().getBlockZ()),
                                BlockVector3.at(region.getMaximumPoint().getBlockX(), region.getMaximumPoint().getBlockY(), region.getMaximumPoint().getBlockZ()));

                        final World world = worldManager.getWorld();

                        for (BlockVector2 chunk : cuboidRegion.getChunks()) {
                            final int x = chunk.getBlockX(), z = chunk.getBlockZ();

                            // Chunks already held by any land are logged and left alone, so
                            // overlapping regions don't take each other's chunks.
                            if (manager.getLandInChunk(world, x, z) != null) {
                                logger.warning("[Importer] LandChunk already exists: " + worldName + ";" + x + ";" + z + ". Skipping.");
                                continue;
                            }

                            land.addChunk(null, world, x, z, false, true, null);
                            logger.info("[Importer] Imported chunk: " + worldName + ";" + x + ";" + z);
                        }

                        logger.info("[Importer] Importing of region " + regionName + " finished. [" + Math.round((progress / regions) * 100) + "%]");
                    } catch (Throwable error) {
                        this.log("Failed to import region. Name: " + regionName);
                        error.printStackTrace();
                    }
                }
            }
        });
    }
}
