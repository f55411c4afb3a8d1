/*
 * Copies Residence claims into Lands on a background thread. Each residence in a world Lands knows
 * is matched by name to a land, or a new one owned by the residence owner. The land claims every
 * chunk of the residence's cuboid areas that no land holds yet, and is saved with its owner.
 * Spawns are applied through the scheduler, once per land right away and again by a repeating task
 * that drains a queue of all residences. Then each offline player gets a Lands record and trust in
 * lands named after their residences; one residence or player failing is logged and skipped.
 */
package me.selsarel.lands.importer;

import com.bekvon.bukkit.residence.Residence;
import com.bekvon.bukkit.residence.protection.ClaimedResidence;
import com.bekvon.bukkit.residence.protection.CuboidArea;
import com.bekvon.bukkit.residence.protection.PlayerManager;
import com.bekvon.bukkit.residence.protection.ResidenceManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import me.selsarel.lands.importer.Importer;
import me.selsarel.lands.command.land.SetSpawnCommand;
import me.selsarel.lands.api.framework.scheduling.task.Task;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.model.Sync;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class ResidenceImporter extends Importer {

    /**
     * Static so the repeating task body can reach its own handle and cancel itself once the queue
     * is empty; a second import run replaces it.
     */
    public static Task spawnTask;

    public ResidenceImporter(Plugin plugin) {
        super(plugin);
    }

    @Override
    public void prepare() {
        // The results of these Residence accessors are discarded; calling them is the only effect
        // of prepare here.
        final Residence residence = Residence.getInstance();
        residence.getResidenceManager().getResidences();
        residence.getPlayerManager();
    }

    @Override
    public CompletableFuture<Void> importData(LandsDataManager dataProvider, Logger logger) {
        // Fetched on the calling thread and captured by the async body below.
        final Residence residence = Residence.getInstance();

        // The returned future completes once this body, including the player loop, has finished;
        // the spawn timer started inside it keeps running after that.
        return CompletableFuture.runAsync(() -> {
            final ResidenceManager rm = residence.getResidenceManager();
            final Map<String, ClaimedResidence> residences = rm.getResidences();
            final Iterator<Map.Entry<String, ClaimedResidence>> iterator = residences.entrySet().iterator();

            while (iterator.hasNext()) {
                final ClaimedResidence residence2 = iterator.next().getValue();

                try {
                    final String worldName = residence2.getWorld();
                    LandWorldImpl clWorld = dataProvider.getWorldByName(worldName);
        
                    // Residences in a world without Lands world data get no land, chunks or
                    // immediate spawn here.
                    if (clWorld == null) {
                        continue;
                    }
        
                    final World world = clWorld.getWorld();
                    final LandPlayerBase oData = dataProvider.getOrCreatePlayerData(residence2.getOwnerUUID());
                    // The lookup is by name only, so a land that already has the residence's name
                    // is reused and gains the chunks whatever its owner.
                    ClaimedLand land = dataProvider.getLandByName(residence2.getName());
        
                    if (land == null) {
                        land = new ClaimedLand(LandType.LAND, clWorld, residence2.getName(), oData.getUID());
                        dataProvider.insertLand(land, true, true, Sync.Target.ALL);
                    }
        
                    for (CuboidArea cuboidArea : residence2.getAreaArray()) {
        
                        // Areas in another world are skipped, because their chunks would be
                        // claimed in clWorld.
                        if (!worldName.equals(cuboidArea.getWorld().getName())) {
                            continue;
                        }
        
                        for (ResidenceManager.ChunkRef chunkRef : cuboidArea.getChunks()) {
        
                            final int x = chunkRef.getX();
                            final int z = chunkRef.getZ();
        
                            // Any chunk already owned, including one claimed earlier in this loop,
                            // is left alone, so overlapping residences keep the chunk for
                            // whichever came first in map order.
                            if (dataProvider.getLandInChunk(clWorld.getWorld(), x, z) != null) {
                                logger.warning("[Importer] Chunk (X: " + x + " Z: " + z + ") already exist. Skipping.");
                                continue;
                            }
        
                            land.addChunk(null, world, x, z, false, true, null);
                            logger.info("[Importer] Imported chunk. X: " + x + " Z: " + z);
                        }
                    }
        
                    // land is reassigned above, so the lambda needs this effectively final copy.
                    final ClaimedLand finalLand = land;
                    // Handed to the scheduler instead of running on the async thread; the timer
                    // task below applies the same spawn a second time.
                    LandsLogger.getScheduler().runTask(() -> SetSpawnCommand.applySpawn(finalLand, null, residence2.getTeleportLocation(null)));
        
                    // Saved only after all chunks are added.
                    land.save();
                    oData.save();
        
                    logger.info("[Importer] Import of residence " + land.getName() + " finished.");
                } catch (Throwable error) {
                    logger.warning("[Importer] Error while importing a residence: " + residence2.getName());
                    error.printStackTrace();
                }
            }
        
            logger.info("Starting synchronized import of residence spawns. This may take a while to finish. Please wait until you read: [Importer] All spawn locations imported.");
            // A snapshot of every residence, including those skipped above, which get a spawn only
            // if a land with their name exists.
            final LinkedList<ClaimedResidence> residencesToSearch = new LinkedList<>(residences.values());
        
            // Runs at once and then every 400 ms, one residence per run; 50 residences take about
            // 50 × 400 ms = 20 s, plus one run that finds the queue empty.
            spawnTask = LandsLogger.getScheduler().runTaskTimer(() -> {
                ClaimedResidence residence2 = residencesToSearch.poll();
        
                // poll returns null only when the queue is exhausted, which is the stop condition.
                if (residence2 == null) {
                    spawnTask.cancel();
                    logger.info("[Importer] All spawn locations imported.");
                    return;
                }
        
                final ClaimedLand land = dataProvider.getLandByName(residence2.getName());
        
                if (land != null) {
                    SetSpawnCommand.applySpawn(land, null, residence2.getTeleportLocation(null));
                }

                // Logged whether or not a land matched, so it does not prove a spawn was set.
                logger.info("[Importer] Imported spawn location of residence: " + residence2.getName());
            }, 0L, 400L, TimeUnit.MILLISECONDS);
        
            // Reached right after the timer is scheduled, not after it ends, so player import runs
            // while spawns are still being applied.
            log("All claims imported. Starting import of player data.");
        
            try {
                // import player and trusts
                final PlayerManager pm = residence.getPlayerManager();
        
                // Every player the server knows is processed, not only residence owners, and each
                // gets a Lands record saved asynchronously.
                for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
                    final UUID uuid = op.getUniqueId();
        
                    try {
                        log("Importing player. UID: " + uuid);
        
                        dataProvider.savePlayerAsync(dataProvider.getOrCreatePlayerData(uuid));
        
                        // Trust is granted on each land whose name matches a residence in the
                        // player's list; names without a land, and lands the player is already
                        // trusted in (as their owner), are skipped.
                        pm.getResidencePlayer(uuid).getResList().forEach(resData -> {
                            ClaimedLand land = dataProvider.getLandByName(resData.getName());
        
                            if (land == null || land.isTrusted(uuid)) {
                                return;
                            }
        
                            land.trustPlayer(uuid);
                            // Logged once per land trusted, so one player can appear several
                            // times.
                            logger.info("[Importer] Imported player. UID: " + uuid.toString());
                        });
                    } catch (Throwable error) {
                        // A failure for one player is logged and the loop moves on; the outer
                        // catch covers failures outside it, such as getting the PlayerManager.
                        logger.warning("Failed to import player. UID: " + uuid.toString());
                        error.printStackTrace();
                    }
                }
        
            } catch (Throwable ex) {
                logger.warning("[Importer] Failed to import residence players.");
                ex.printStackTrace();
            }
        }).exceptionally((throwable) -> {
            // Only exceptions escaping the body reach here; returning null makes the future
            // complete normally for the caller.
            logger.warning("Error while importing from " + getName() + ".");
            throwable.printStackTrace();
            return null;
        });
    }
}
