/*
 * Copies ClaimChunk claims into Lands lands on a background thread. importData walks every offline
 * player the server knows, groups that player's claimed chunks by world, and makes one land per
 * world named after the player, adding a numeric suffix when the name is taken. It then adds the
 * chunks and saves the lands and the player. importData stores the data manager in a field that
 * findFreeLandName reads, so that helper only works after importData has run. Failures are caught
 * per player and logged, so one bad player does not stop the rest.
 */
package me.selsarel.lands.importer;

import com.cjburkey.claimchunk.ClaimChunk;
import com.cjburkey.claimchunk.chunk.ChunkHandler;
import com.cjburkey.claimchunk.chunk.ChunkPos;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.model.Sync;
import me.selsarel.lands.importer.Importer;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class ClaimChunkImporter extends Importer {

	public ClaimChunkImporter(Plugin plugin) {
		super(plugin);
	}

	@Override
	public void prepare() {
		// Only fetches the chunk handler and discards it; the import fetches it again on the
		// worker thread.
		ClaimChunk.getInstance().getChunkHandler();
	}

	private LandsDataManager database;

	@Override
	public CompletableFuture<Void> importData(LandsDataManager database, Logger logger) {
		this.database = database;
		return CompletableFuture.runAsync(() -> {
			ChunkHandler handler = ClaimChunk.getInstance().getChunkHandler();

			for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
				try {
					ChunkPos[] chunks = handler.getClaimedChunks(op.getUniqueId());
					// Players with no claims are skipped before any player data is created, and
					// they also skip the "Completed." log line below.
					if (chunks.length == 0) {
						continue;
					}

					logger.info("Importing claimed chunks from player. UUID: " + op.getUniqueId().toString());

					LandPlayerBase landPlayer = database.getOrCreatePlayerData(op.getUniqueId());

					// Keyed by world name, so each player gets at most one cached land per world.
					HashMap<String, ClaimedLand> worlds = new HashMap<>();

					for (ChunkPos pos : chunks) {
						World world = Bukkit.getWorld(pos.getWorld());
						if (world == null) {
							continue;
						}

						ClaimedLand land = worlds.get(pos.getWorld());
						if (land == null) {
							LandWorldImpl landWorld = database.getWorldByName(pos.getWorld());
							if (landWorld == null) {
								continue;
							}

							// A land found under the free name is used for this chunk but is not
							// put into the map, so the next chunk in that world looks it up again.
							land = database.getLandByName(findFreeLandName(op.getName()));

							if (land == null) {
								land = new ClaimedLand(LandType.LAND, landWorld, findFreeLandName(op.getName()), landPlayer.getUID());
								database.insertLand(land, true, true, Sync.Target.ALL);
								worlds.put(pos.getWorld(), land);
							}
						}

						land.addChunk(null, world, pos.getX(), pos.getZ(), false, true, null);
					}

					for (ClaimedLand cl : worlds.values()) {
						cl.save();
					}

					landPlayer.save();
				} catch (Throwable ex) {
					logError("Failed importing player: " + op.getUniqueId() + " Name: " + op.getName());
					ex.printStackTrace();
				}

				logger.info("Completed.");
			}
		}).exceptionally((ex -> {
			logger.warning("Error while importing from " + getName() + ".");
			ex.printStackTrace();

			return null;
		}));
	}

	/**
	 * Returns the name unchanged when it is available, else appends the smallest free _n. With
	 * "Steve" and "Steve_1" taken and "Steve_2" free, the loop stops at num 2 and returns
	 * "Steve_2".
	 */
	private String findFreeLandName(String name) {
		if (!database.isNameAvailable((AbstractMemberHolder) null, name)) {
			int num = 1;

			if (!database.isNameAvailable((AbstractMemberHolder) null, name + "_1")) {
				while (!database.isNameAvailable((AbstractMemberHolder) null, name + "_" + num)) {
					num++;
				}

				name = name + "_" + num;
			} else {
				name = name + "_1";
			}
		}

		return name;
	}
}
