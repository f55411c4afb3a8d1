/*
 * Imports Towny towns as Lands lands, then Towny nations as Lands nations, on a background thread.
 * A first pass totals all town blocks so each finished town can log a running percentage. Each
 * town whose mayor loads becomes a land, found or created by town name. That land gets the town
 * balance, trusted residents, the town blocks that sit in Lands worlds and are not yet claimed,
 * and the town spawn. The town-to-land map filled there lets the nation pass find capitals and
 * member lands, so nations must follow towns.
 */
package me.selsarel.lands.importer;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.TownyUniverse;
import com.palmergames.bukkit.towny.exceptions.TownyException;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import me.selsarel.lands.command.land.SetSpawnCommand;
import me.selsarel.lands.api.exceptions.LandAlreadyInNationException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.model.Sync;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.importer.Importer;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class TownyImporter extends Importer {

	public TownyImporter(Plugin plugin) {
		super(plugin);
	}

	@Override
	public void prepare() {
		TownyAPI.getInstance();
	}

	@Override
	public CompletableFuture<Void> importData(LandsDataManager database, Logger logger) {
		return CompletableFuture.runAsync(() -> {
			final Collection<Town> towns = TownyUniverse.getInstance().getTowns();

			int totalChunks = 0;

			for (Town town : towns) {
				totalChunks += town.getTownBlocks().size();
			}

			// Running count of town blocks seen. It is added before the town is processed, so
			// skipped or failed towns still advance the percentage.
			double chunks = 0;
			Map<Town, ClaimedLand> landByTown = new HashMap<>();

			townLoop: for (Town town : towns) {
				try {
					final int tbsize = town.getTownBlocks().size();
					chunks += tbsize;

					LandPlayerBase landPlayer;

					// skip the town if its mayor can't be loaded
					try {
						// Blocks the worker until the mayor's player data is loaded.
						landPlayer = (LandPlayerBase) database.getPlayerAsync(town.getMayor().getUUID()).get();
					} catch (Exception ex) {
						continue townLoop;
					}

					logger.info("[Importer] Importing town: " + town.getName());

					// A land already named like the town is reused; only a new land needs the
					// town's world to be a Lands world.
					ClaimedLand land = database.getLandByName(town.getName());

					if (land == null) {
						LandWorldImpl landWorld = database.getLandWorld(town.getWorld());

						if (landWorld == null) {
							continue townLoop;
						}

						land = new ClaimedLand(LandType.LAND, landWorld, town.getName(), landPlayer.getUID());
						database.insertLand(land, true, true, Sync.Target.ALL);
					}

					// Recorded before balance, residents and blocks, so a town that fails later in
					// this block is still available to the nation pass.
					landByTown.put(town, land);

					landPlayer.save();

					try {
						// A balance failure is logged and the rest of the town still imports.
						land.setBalance(town.getAccount().getHoldingBalance());
					} catch (Throwable thr) {
						LandsLogger.logError("Failed to import town balance.", thr);
					}

					final UUID finalMayor = landPlayer.getUID();

					// The mayor owns the land and is skipped; every other resident gets player
					// data created and saved asynchronously before being trusted.
					for (Resident resident : town.getResidents()) {
						final UUID uuid = resident.getUUID();

						if (uuid.equals(finalMayor)) {
							continue;
						}

						logger.info("[Importer] Importing resident: " + uuid);

						database.savePlayerAsync(database.getOrCreatePlayerData(uuid));

						land.trustPlayer(uuid);
					}

					townBlockLoop: for (TownBlock tb : town.getTownBlocks()) {
						final org.bukkit.World bukkit = tb.getWorldCoord().getBukkitWorld();

						if (bukkit == null) {
							continue townBlockLoop;
						}

						// Town blocks in worlds that are not Lands claim worlds are skipped with a
						// warning.
						if (database.getLandWorld(bukkit) == null) {
							logWarning("[Importer] Can't import townblock (" + bukkit.getName() + ";" + tb.getX() + ";" + tb.getZ() + "), because world is not a Lands claim world. To fix that, add the world \"" + bukkit.getName() + "\" to the claim-worlds_list option in the Lands config.");
							continue townBlockLoop;
						}

						final int chunkX = tb.getX();
						final int chunkZ = tb.getZ();

						// A chunk already held by any land is skipped, so running the import again
						// does not add chunks twice.
						if (database.getLandInChunk(bukkit, chunkX, chunkZ) != null) {
							logger.info("[Importer] Chunk (" + bukkit.getName() + ";" + tb.getX() + ";" + tb.getZ() + ") is already claimed. Skipping.");
							continue townBlockLoop;
						}

						land.addChunk(null, bukkit, chunkX, chunkZ, false, true, null);

						logger.info("[Importer] Importet townblock. X: " + chunkX + " Z: " + chunkZ);
					}

					// A town whose spawn is null or throws a TownyException keeps no spawn; the
					// exception is ignored.
					try {
						final Location loc = town.getSpawn();

						if (loc != null) {
							SetSpawnCommand.applySpawn(land, null, loc);
						}
					} catch (TownyException ex) {
					}

					land.save();

					final double converted = chunks;
					// Cumulative share: with 200 blocks in total and towns of 50 then 30, the
					// second town logs 80 / 200 * 100 = 40%. If every town has zero blocks, 0.0 /
					// 0.0 is NaN and Math.round gives 0.
					final long percentImported = Math.round((converted / (double) totalChunks) * 100D);
					logger.info("[Importer] Import of town " + town.getName() + " finished. Chunks converted: " + tbsize + " [" + percentImported + "%]");
				} catch (Throwable ex) {
					LandsLogger.logError("Failed to import town. Name: " + town.getName(), ex);
				}
			}

			// Import nations
			final Collection<Nation> nations = TownyUniverse.getInstance().getNations();
			final int nationsSize = nations.size();
			// Starts at 1 and is post-incremented in the log, so the first nation prints "1 / N".
			int importedNations = 1;

			// This loop has no per-nation catch, so one failing nation ends the pass and reaches
			// the exceptionally handler.
			nationLoop: for (Nation nation : nations) {
				logger.info("[Importer] Importing nation: " + nation.getName() + " [" + (importedNations++) + " / " + nationsSize + "].");

				// Nations whose capital town was not mapped to a land are skipped entirely.
				ClaimedLand capital = landByTown.get(nation.getCapital());

				if (capital == null) {
					logger.info("[Importer] Missing capital land for capital.");
					continue nationLoop;
				}

				// An existing nation with the same name is reused; otherwise one is created around
				// the capital land.
				NationImpl land = database.getNationByName(nation.getName());

				if (land == null) {
					land = new NationImpl(capital, nation.getName());
					database.insertNation(land, true, true, Sync.Target.ALL);
				}

				final NationImpl finalNation = land;

				nation.getTowns().forEach(town -> {
					ClaimedLand subland = landByTown.get(town);

					if (subland != null) {
						try {
							// Towns already in a nation are skipped silently, and towns with no
							// mapped land are ignored.
							finalNation.addLand(subland, null);
						} catch (LandAlreadyInNationException ex) {
						}
					}
				});

				logger.info("Finished importing nation: " + nation.getName());
			}
		}).exceptionally((ex -> {
			logger.warning("Error while importing from " + getName() + ".");
			ex.printStackTrace();

			return null;
		}));
	}
}
