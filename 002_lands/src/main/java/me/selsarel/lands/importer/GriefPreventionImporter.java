/*
 * Imports GriefPrevention claims into Lands on a background thread. Each top-level claim with an
 * owner UUID and a configured Lands world becomes a land named after the owner, with a numeric
 * suffix when that name is taken. The claim's chunk range is added, skipping chunks any land
 * already holds, and its managers are trusted. Each child claim becomes an area of that land that
 * covers the child's box and trusts the child's managers. The land and the owner's player data are
 * then saved, and failures are caught and logged per claim.
 */
package me.selsarel.lands.importer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.ChunkCosts;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.model.Sync;
import me.selsarel.lands.gui.menu.claims.AreaMenu;
import me.selsarel.lands.importer.Importer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.impl.blockcoord.WorldBlockCoord;
import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.DataStore;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

public class GriefPreventionImporter extends Importer {

	/**
	 * Taken from the running GriefPrevention instance when the importer is built, so that plugin
	 * must be loaded before construction.
	 */
	private final DataStore dataStore;

	public GriefPreventionImporter(Plugin plugin) {
		super(plugin);

		dataStore = GriefPrevention.instance.dataStore;
	}

	@Override
	public void prepare() {
		dataStore.getClaims();
	}

	@Override
	public CompletableFuture<Void> importData(LandsDataManager database, Logger logger) {
		return CompletableFuture.runAsync(() -> {
			logger.info("Importing...");

			for (Claim claim : dataStore.getClaims()) {
				try {
					String ownerName = claim.getOwnerName();

					// Picks the smallest free suffix starting at 1: with lands "Alex" and "Alex_1"
					// present, num ends at 2 and the name becomes "Alex_2". The chosen name has no
					// land, so the lookup below creates a new land for each claim.
					if (database.getLandByName(ownerName) != null) {
						int num = 1;

						while (database.getLandByName(ownerName + "_" + num) != null) {
							num++;
						}

						ownerName = ownerName + "_" + num;
					}

					final UUID ownerId = claim.ownerID;

					// Claims without an owner UUID are skipped.
					if (ownerId == null) {
						continue;
					}

					final World world = claim.getLesserBoundaryCorner().getWorld();
					if (world == null) {
						continue;
					}

					final LandWorldImpl landWorld = database.getWorldByName(world.getName());

					// Claims in worlds Lands does not claim in are logged and skipped.
					if (landWorld == null) {
						logError("Can't import claim " + claim.getOwnerName() + ", because world " + world.getName() + " is not configured as a claim world in the Lands config.yml file.");
						continue;
					}

					final LandPlayerBase landPlayer = database.getOrCreatePlayerData(ownerId);
					ClaimedLand land = database.getLandByName(ownerName);

					if (land == null) {
						land = new ClaimedLand(LandType.LAND, landWorld, ownerName, landPlayer.getUID());
						database.insertLand(land, true, true, Sync.Target.ALL);
					}

					// The vectors from getChunksBetween span the claim's lesser to greater corner,
					// and their block X and Z are used as chunk coordinates.
					for (Vector vec : ChunkCosts.getChunksBetween(claim.getLesserBoundaryCorner(), claim.getGreaterBoundaryCorner())) {
						final int x = vec.getBlockX();
						final int z = vec.getBlockZ();

						// A chunk already held by any land is logged and left out; the rest of the
						// claim still imports.
						if (database.getLandInChunk(world, x, z) != null) {
							logError("Can't import chunk into Lands. It's already a claimed Lands-chunk. World: " + world.getName() + " X: " + x + " Z: " + z);
							continue;
						}

						land.addChunk(null, world, x, z, false, true, null);
						logger.info("[Importer] Successful imported chunk. World: " + world.getName() + " X: " + x + " Z: " + z);
					}

					for (UUID member : convertToUuids(claim.managers)) {
						land.trustPlayer(member);
						logger.info("[Importer] Successful imported player. UUID: " + member);
					}

					// Counts only areas actually created, so names stay consecutive (Area_1,
					// Area_2, ...) even when createArea returns null for a child.
					int areaNum = 1;

					for (Claim claimArea : claim.children) {
						@Nullable
						ClaimedArea area = AreaMenu.createArea(null, land, "Area_" + areaNum);

						if (area != null) {
							// The area box runs from the child claim's lesser corner to its
							// greater corner.
							area.assignCuboid(new Cuboid(new WorldBlockCoord(claimArea.getLesserBoundaryCorner()), new WorldBlockCoord(claimArea.getGreaterBoundaryCorner())), null);

							for (UUID member : convertToUuids(claimArea.managers)) {
								area.trustPlayer(member);
							}

							area.setSaveChange();
							areaNum++;
						}
					}

					land.save();
					landPlayer.save();

					logger.info("[Importer] Successful imported land. Name: " + land.getName());
				} catch (Throwable ex) {
					logError("Failed to import griefprevention claim. Owner Name: " + claim.getOwnerName() + " Id: " + claim.getID());
					ex.printStackTrace();
				}
			}
		}).exceptionally((ex -> {
			logger.warning("Error while importing from " + getName() + ".");
			ex.printStackTrace();

			return null;
		}));
	}

	/**
	 * Converts GriefPrevention manager strings to UUIDs and silently drops any that do not parse.
	 * A UUID with no stored player data gets data created and saved asynchronously before it is
	 * returned. Uses the plugin's own data manager, not one passed in.
	 */
	private static Collection<UUID> convertToUuids(Collection<String> managers) {
		Collection<UUID> uuids = new ArrayList<>();
		final LandsDataManager database = Lands.getPlugin().getDatabase();

		for (String manager : managers) {
			UUID uuid;

			try {
				uuid = UUID.fromString(manager);
			} catch (Exception ex) {
				continue;
			}

			if (database.getPlayerData(uuid) == null) {
				database.savePlayerAsync(database.getOrCreatePlayerData(uuid));
			}

			uuids.add(uuid);
		}

		return uuids;
	}
}
