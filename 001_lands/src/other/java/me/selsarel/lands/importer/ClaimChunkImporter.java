/*
 * Imports chunk claims from ClaimChunk. For each offline player known to the server that has
 * claims, it creates or reuses one land per world, named after the player. It then claims each
 * chunk into that land and saves the lands and the player. The work runs as one async task. A
 * failure for one player is logged and the loop goes on to the next player. An exception that
 * escapes the task is logged in exceptionally, so the returned future still completes normally.
 * The storage is kept in a field so that findFreeLandName can check whether a name is free.
 */
package me.selsarel.lands.importer;

import com.cjburkey.claimchunk.ClaimChunk;
import com.cjburkey.claimchunk.chunk.ChunkHandler;
import com.cjburkey.claimchunk.chunk.ChunkPos;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.importer.Importer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class ClaimChunkImporter extends Importer {
    /**
     * Set by importData; findFreeLandName reads it, so it must not run before an import has
     * started.
     */
    private AbstractLandsStorage handler;

    public ClaimChunkImporter(Plugin plugin) {
        super(plugin);
    }

    @Override
    public void prepare() {
        // Only fetches the chunk handler, so a missing or incompatible ClaimChunk API throws here.
        ClaimChunk.getInstance().getChunkHandler();
    }

    @Override
    public CompletableFuture<Void> importData(AbstractLandsStorage handler, Logger logger) {
        this.handler = handler;
        return CompletableFuture.runAsync(() -> {
            ChunkHandler chunkHandler = ClaimChunk.getInstance().getChunkHandler();

            for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
                try {
                    ChunkPos[] chunks = chunkHandler.getClaimedChunks(op.getUniqueId());
                    
                    // A player with no claims is skipped before their Lands record is loaded. The
                    // continue also skips the "Completed." log.
                    if (chunks.length == 0) {
                    	continue;
                    }
                    
                    logger.info("Importing claimed chunks from player. UUID: " + op.getUniqueId().toString());
                    PlayerLandData player = handler.getPlayerSync(op.getUniqueId());
                    // Keyed by world name, so each world gets its own land for this player.
                    HashMap<String, ClaimedLand> lands = new HashMap<>();

                    for (ChunkPos chunk : chunks) {
                        World world = Bukkit.getWorld(chunk.getWorld());
                        // Claims in worlds that are not loaded on the server are dropped.
                        if (world == null) {
                            continue;
                        }

                        ClaimedLand land = lands.get(chunk.getWorld());
                        if (land == null) {
                            // Worlds that have no Lands world data are not claim worlds, so their
                            // chunks are skipped.
                            if (handler.getWorldDataByName(chunk.getWorld()) == null) {
                                continue;
                            }

                            land = handler.getLandByName(findFreeLandName(op.getName()));
                            if (land == null) {
                                land = new ClaimedLand(LandType.LAND, world.getUID(), findFreeLandName(op.getName()), player.getUID());
                                handler.addLand(land);
                                lands.put(chunk.getWorld(), land);
                            }
                        }

                        // Claims one chunk by its chunk coordinates; no acting player is passed.
                        land.claimChunks(null, world, chunk.getX(), chunk.getZ(), false, false, true);
                    }
                    
                    for (ClaimedLand land : lands.values()) {
                        land.save();
                    }

                    player.save();
                } catch (Throwable th) {
                    logger.warning("Failed importing player: " + op.getUniqueId() + " Name: " + op.getName());
                    th.printStackTrace();
                }
                
                // Runs after each player that had claims, whether the import succeeded or failed.
                logger.info("Completed.");
            }
        }).exceptionally((throwable) -> {
            logger.warning("Error while importing from " + getName() + ".");
            throwable.printStackTrace();
            return null;
        });
    }

    /**
     * Returns the name unchanged if it is free; otherwise returns name plus "_i" for the first
     * free i, starting at 1. Example: "Alex" and "Alex_1" are taken and "Alex_2" is free, so the
     * result is "Alex_2". The loop has no upper bound.
     */
    private String findFreeLandName(String name) {
        if (!handler.isNameAvailable((AbstractMemberHolder) null, name)) {
            if (!handler.isNameAvailable((AbstractMemberHolder) null, name + "_1")) {
                int i = 1;

                while (!handler.isNameAvailable((AbstractMemberHolder) null, name + "_" + i)) {
                    i++;
                }

                name = name + "_" + i;
            } else {
                name = name + "_1";
            }
        }

        return name;
    }
}
