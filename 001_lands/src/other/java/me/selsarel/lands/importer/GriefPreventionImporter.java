/*
 * Imports GriefPrevention claims into Lands on a background thread. Each claim with an owner UUID
 * becomes a land named after its owner name, given a numeric suffix when taken, in the world of
 * its lesser corner. Chunks spanning the claim's corners are claimed unless Lands already holds
 * them, and managers are trusted. Each child claim becomes a numbered area with its own region and
 * managers. Land and owner data are saved per claim, and a failing claim is logged without
 * stopping the rest.
 */
package me.selsarel.lands.importer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import me.selsarel.lands.utils.ChunkCosts;
import me.selsarel.lands.importer.Importer;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.gui.menu.area.LandAreaMenu;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.storage.model.land.OwnershipStatus;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.core.location.CuboidRegion2;
import me.selsarel.lands.core.location.Position2;
import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.DataStore;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class GriefPreventionImporter extends Importer {

    /**
     * Read once from the GriefPrevention singleton in the constructor, so GriefPrevention must
     * already be loaded when this importer is built.
     */
    private final DataStore dataStore;

    public GriefPreventionImporter(Plugin plugin) {
        super(plugin);

        this.dataStore = GriefPrevention.instance.dataStore;
    }

    @Override
    public void prepare() {
        // Apart from this call, prepare does nothing here.
        dataStore.getClaims(); // touches the claim store, the result is discarded
    }

    @Override
    public CompletableFuture<Void> importData(AbstractLandsStorage dataProvider, Logger logger) {
        return CompletableFuture.runAsync(() -> {
            logger.info("Importing...");
            Collection<Claim> claims = dataStore.getClaims();

            for (Claim claim : claims) {
                try {
        
                    String name = claim.getOwnerName();
        
                    {
                        // If land with owner name already exists, then create a new name (without conflict)
        
                        int counter = 1;
        
                        // Example: with lands "X" and "X_1" present, the loop stops at counter 2
                        // and the name becomes "X_2"; if "X" is free, no suffix is added.
                        if (dataProvider.getLandByName(name) != null) {
        
                            while (dataProvider.getLandByName(name + "_" + counter) != null) {
                                ++counter;
                            }
        
                            name += "_" + counter;
                        }
                    }
        
                    UUID owner = claim.ownerID;
        
                    // Claims without an owner UUID are skipped, even though a name was already
                    // computed for them.
                    if (owner == null) {
                        continue;
                    }
        
                    // The lesser corner alone fixes the land's world; a null world or one Lands
                    // does not treat as a claim world skips the whole claim.
                    Location loc = claim.getLesserBoundaryCorner();
                    org.bukkit.World world = loc.getWorld();
        
                    if (world == null) {
                        continue;
                    }
        
                    ClaimedWorld clWorld = dataProvider.getWorldByName(world.getName());
        
                    if (clWorld == null) {
                        log("Can't import claim " + claim.getOwnerName() + ", because world " + world.getName() + " is not configured as a claim world in the Lands config.yml file.");
                        continue;
                    }
        
                    PlayerLandData pData = dataProvider.getPlayerSync(owner);
                    // The name was picked to be unused, so this normally finds nothing and a new
                    // land is created for each claim.
                    ClaimedLand land = dataProvider.getLandByName(name);
        
                    if (land == null) {
                        land = new ClaimedLand(LandType.LAND, world.getUID(), name, pData.getUID());
                        dataProvider.addLand(land);
                    }
        
                    // X and Z of each returned vector are used as chunk coordinates for claiming
                    // below.
                    Collection<Vector> chunks = ChunkCosts.getChunkCoordinates(claim.getLesserBoundaryCorner(), claim.getGreaterBoundaryCorner());
                    for (Vector chunk : chunks) {
        
                        final int x = chunk.getBlockX();
                        final int z = chunk.getBlockZ();
        
                        // A chunk held by any land, including one imported earlier in this run, is
                        // logged and skipped, so overlapping claims keep whichever is imported
                        // first.
                        if (dataProvider.isChunkClaimed(world, x, z)) {
                            log("Can't import chunk into Lands. It's already a claimed Lands-chunk. World: " + world.getName() + " X: " + x + " Z: " + z);
                            continue;
                        }
        
                        land.claimChunks(null, world, x, z, false, false, true);
                        logger.info("[Importer] Successful imported chunk. World: " + world.getName() + " X: " + x + " Z: " + z);
                    }
        
                    // Managers are stored as strings; toUuids drops any that are not valid UUIDs.
                    for (UUID uuid : toUuids(claim.managers)) {
                        land.trustPlayer(uuid);
                        logger.info("[Importer] Successful imported player. UUID: " + uuid);
                    }
        
                    // Advances only when createArea returns a status, so names stay consecutive:
                    // children A, B, C with B failing give Area_1 and Area_2.
                    int areas = 1;
        
                    for (Claim claim1 : claim.children) {
                        OwnershipStatus status = LandAreaMenu.createArea(null, land, "Area_" + areas);
        
                        if (status != null) {
                            // The area region comes from the child's own corners, independent of
                            // the chunks claimed above.
                            CuboidRegion2 region2 = new CuboidRegion2(new Position2(claim1.getLesserBoundaryCorner()), new Position2(claim1.getGreaterBoundaryCorner()));
                            status.setRegion(region2, null);
        
                            for (UUID uuid : toUuids(claim1.managers)) {
                                status.trustPlayer(uuid);
                            }
        
                            status.setSaveChange();
                            ++areas;
                        }
                    }
        
                    // Saved after chunks, trusted players and areas are in place.
                    land.save();
                    pData.save();
        
                    logger.info("[Importer] Successful imported land. Name: " + land.getName());
                } catch (Throwable error) {
                    log("Failed to import griefprevention claim. Owner Name: " + claim.getOwnerName() + " Id: " + claim.getID());
                    error.printStackTrace();
                }
            }

         }).exceptionally((throwable) -> {
            // Only exceptions escaping the body reach here; returning null makes the future
            // complete normally.
            logger.warning("Error while importing from " + getPluginName() + ".");
            throwable.printStackTrace();
            return null;
        });
    }

    /**
     * Parses each string with UUID.fromString and skips any it rejects. Each valid UUID missing
     * from the player cache is fetched with getPlayerSync and passed to addPlayer before being
     * returned. Order and duplicates of the input are kept.
     */
    private static Collection<UUID> toUuids(Collection<String> toConvert) {
        Collection<UUID> converted = new ArrayList<>();
        AbstractLandsStorage provider = Lands.getPlugin().getDatabase();

        for (String string : toConvert) {
            UUID uuid;

            try {
                uuid = UUID.fromString(string);
            } catch (Exception error) {
                continue;
            }

            if (provider.getCachedPlayer(uuid) == null) {
                provider.addPlayer(provider.getPlayerSync(uuid));
            }

            converted.add(uuid);
        }

        return converted;
    }
}
