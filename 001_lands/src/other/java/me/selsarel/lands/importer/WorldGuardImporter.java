/*
 * Imports WorldGuard regions into Lands on a background thread, using the region managers loaded
 * when importData is called. A first pass counts non-global regions in worlds with Lands world
 * data, only to report progress. A second pass turns each non-global region in a Lands world into
 * a land named after the region id. The land is owned by the first owner UUID or, if there is
 * none, the first member UUID. Members who have played before are trusted, and every chunk the
 * region's bounding box touches is claimed unless Lands already holds it; regions whose owner
 * never played are skipped.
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

import me.selsarel.lands.importer.Importer;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class WorldGuardImporter extends Importer {

    public WorldGuardImporter(Plugin plugin) {
        super(plugin);
    }

    @Override
    public void prepare() {
        // The list is discarded; asking WorldGuard for its loaded managers is the only effect.
        WorldGuard.getInstance().getPlatform().getRegionContainer().getLoaded();
    }

    @Override
    public CompletableFuture<Void> importData(AbstractLandsStorage dataProvider, Logger logger) {
        // Taken on the calling thread; both async passes walk this same list.
        final List<RegionManager> managers = WorldGuard.getInstance().getPlatform().getRegionContainer().getLoaded();

        return CompletableFuture.runAsync(() -> {
            // Used only as the denominator of the progress percentage.
            int count = 0;

            for (RegionManager manager : managers) {
                if (!dataProvider.hasWorldData(manager.getName())) {
                    continue;
                }

                for (ProtectedRegion region : manager.getRegions().values()) {
                    if (region.getType() == RegionType.GLOBAL) {
                        continue;
                    }

                    ++count;
                }
            }

            // A double, so processed / count is floating-point division. It is incremented before
            // any skip check, so global and skipped regions advance it too.
            double processed = 0;

            for (RegionManager manager : managers) {
                final String worldname = manager.getName();
                final ClaimedWorld world = dataProvider.getWorldByName(worldname);

                if (world == null) {                    
                    continue;
                }

                for (Map.Entry<String, ProtectedRegion> entry : manager.getRegions().entrySet()) {
                    ++processed;
                    final String regionname = entry.getKey();
                    final ProtectedRegion region2 = entry.getValue();

                    try {
                        if (region2.getType() == RegionType.GLOBAL) {
                            continue;
                        }

                        logger.info("[Importer] Importing region " + regionname + ".");

                        // The first UUID in the owners set becomes the land owner; with several
                        // owners, which one depends on the set's iteration order.
                        UUID owner = null;
        
                        for (UUID uuid : region2.getOwners().getUniqueIds()) {
                            owner = uuid;
                            break;
                        }
        
                        if (owner == null) {
                            // Members are consulted only when the owners hold no UUID; only UUID
                            // entries are read from either set.
                            for (UUID uuid : region2.getMembers().getUniqueIds()) {
                                owner = uuid;
                                break;
                            }
                        }
        
                        if (owner == null) {
                            logger.info("[Importer] No owners or members in region " + regionname + " found. Skipping.");
                            continue;
                        }
        
                        // only import active players
                        if (!Bukkit.getServer().getOfflinePlayer(owner).hasPlayedBefore()) {
                            logger.info("[Importer] Owner (" + owner + ") of region " + regionname + " is inactive. Skipping.");
                            continue;
                        }
        
                        PlayerLandData oData = dataProvider.getPlayerSync(owner);
                        // Looked up through the plugin's database rather than dataProvider; an
                        // existing land with the region id is reused regardless of owner.
                        ClaimedLand land = Lands.getPlugin().getDatabase().getLandByName(entry.getKey());
        
                        if (land == null) {
                            land = new ClaimedLand(LandType.LAND, world.getWorld().getUID(), entry.getKey(), oData.getUID());
                            dataProvider.addLand(land);
                        }
        
                        // The owner's data is saved before members and chunks are processed.
                        oData.save();
        
                        for (UUID member : region2.getMembers().getUniqueIds()) {
                            // When the owner came from the member list, it is skipped here so it
                            // is not trusted in its own land.
                            if (member.equals(owner)) {
                                continue;
                            }
        
                            if (!Bukkit.getServer().getOfflinePlayer(member).hasPlayedBefore()) {
                                continue;
                            }
        
                            logger.info("[Importer] Importing player " + member);
                            PlayerLandData player = dataProvider.getPlayerSync(member);
                            dataProvider.addPlayer(player);
        
                            land.trustPlayer(member);
                        }
        
                        // Built from the region's minimum and maximum points, i.e. its bounding
                        // box, so non-cuboid regions claim every chunk the box touches. For
                        // example, X from 0 to 40 covers chunks 0, 1 and 2 (blocks 0–15, 16–31,
                        // 32–47).
                        CuboidRegion region = new CuboidRegion(BlockVector3.at(region2.getMinimumPoint().getBlockX(), region2.getMinimumPoint().getBlockY(), region2.getMinimumPoint().getBlockZ()), BlockVector3.at(region2.getMaximumPoint().getBlockX(), region2.getMaximumPoint().getBlockY(), region2.getMaximumPoint().getBlockZ()));
                        World w = world.getWorld();
        
                        for (BlockVector2 vector : region.getChunks()) {
                            int x = vector.getBlockX();
                            int z = vector.getBlockZ();
        
                            // Chunks already held by any land, including one claimed earlier in
                            // this run, are logged and skipped.
                            if (dataProvider.isChunkClaimed(w, x, z)) {
                                logger.warning("[Importer] LandChunk already exists: " + worldname + ";" + x + ";" + z + ". Skipping.");
                                continue;
                            }
        
                            land.claimChunks(null, w, x, z, false, false, true);
                            logger.info("[Importer] Imported chunk: " + worldname + ";" + x + ";" + z);
                        }
        
                        // Example: the 3rd of 8 counted regions gives 3 / 8 × 100 = 37.5, which
                        // Math.round reports as 38%.
                        logger.info("[Importer] Importing of region " + regionname + " finished. [" + Math.round((processed / count) * 100) + "%]");
                    } catch (Throwable e) {
                        // Catching Throwable confines a failure to this region; the loop continues
                        // with the next entry.
                        log("Failed to import region. Name: " + regionname);
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
