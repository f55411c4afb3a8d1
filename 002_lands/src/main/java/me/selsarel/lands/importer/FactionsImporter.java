/*
 * Turns each Factions faction into a Lands land on a background thread. For every faction whose
 * home world is a Lands world, it loads the admin's player data and finds or creates a land named
 * after the faction tag. It adds the claimed chunks that no land holds yet, trusts the faction's
 * players, sets the land spawn at the faction home and saves. Errors are caught per faction, and
 * per member when trusting.
 */
package me.selsarel.lands.importer;

import com.massivecraft.factions.Factions;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.command.land.SetSpawnCommand;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.model.Sync;
import me.selsarel.lands.importer.Importer;
import me.selsarel.lands.player.LandPlayerBase;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class FactionsImporter extends Importer {

	public FactionsImporter(Plugin plugin) {
		super(plugin);
	}

	@Override
	public void prepare() {
	}

	@Override
	public CompletableFuture<Void> importData(LandsDataManager database, Logger logger) {
		// There is no exceptionally handler, so a failure outside the per-faction catch, such as
		// in getAllFactions, completes the returned future exceptionally.
		return CompletableFuture.runAsync(() -> {
			Factions.getInstance().getAllFactions().forEach(faction -> {

				try {
					final World world = faction.getHome().getWorld();

					if (world == null) {
						return;
					}

					LandWorldImpl landWorld = database.getLandWorld(world);

					if (landWorld == null) {
						return;
					}

					// Blocks the worker thread until the admin's player data is loaded; the admin
					// id must parse as a UUID string.
					LandPlayerBase landPlayer = (LandPlayerBase) database.getPlayerAsync(UUID.fromString(faction.getFPlayerAdmin().getId())).get();
					// Spaces are dropped, so the tag "Red Wolves" becomes the land name
					// "RedWolves". A land already holding that name is reused rather than
					// duplicated.
					final String name = faction.getTag().replace(" ", "");
					ClaimedLand land = database.getLandByName(name);

					if (land == null) {
						land = new ClaimedLand(LandType.LAND, landWorld, name, landPlayer.getUID());
						database.insertLand(land, true, true, Sync.Target.ALL);
					}

					final ClaimedLand finalLand = land;

					faction.getClaimOwnership().forEach((ch, c) -> {
						// Claims whose owner set is empty are logged and skipped.
						if (c.isEmpty()) {
							logger.info("[Importer] Can't import claim because no owner set: " + ch.toString());
							return;
						}

						final int x = (int) ch.getX();
						final int z = (int) ch.getZ();

						logger.info("[Importer] Converting claim. X: " + x + " Z: " + z);

						// A chunk already held by any land, this one included, is skipped.
						if (database.getLandInChunk(world, x, z) != null) {
							logger.info("[Importer] Chunk already exist. Skipping.");
							return;
						}

						finalLand.addChunk(null, world, x, z, false, true, null);
					});

					faction.getFPlayers().forEach(fp -> {
						try {
							UUID uuid = UUID.fromString(fp.getId());

							if (finalLand.isTrusted(uuid)) {
								return;
							}

							finalLand.trustPlayer(uuid);
						} catch (Throwable e) {
							logger.warning("Failed to trust player to land: " + fp.getId());
						}
					});

					// The spawn is the faction home, the same location whose world picked the land
					// world above.
					SetSpawnCommand.applySpawn(land, null, faction.getHome());

					land.save();
					landPlayer.save();

					logger.info("[Importer] Convert of faction " + name + " finished.");
				} catch (Throwable e) {
					LandsLogger.logHeader();
					LandsLogger.logError("Failed to import faction: " + faction.getId(), e);
				}
			});
		});
	}
}
