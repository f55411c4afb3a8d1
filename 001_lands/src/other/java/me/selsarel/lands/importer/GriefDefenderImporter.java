/*
 * Converts each GriefDefender claim into Lands chunks on an async thread, one claim at a time. For
 * each claim it resolves the world, loads the owner's player data, reuses or creates that owner's
 * land, claims the chunk positions not yet taken, trusts the user-trusted players and saves the
 * land and the owner data. prepare() only touches the claim list beforehand. A failing claim is
 * logged and skipped, and anything that escapes the loop is logged by exceptionally, so the
 * returned future completes with null.
 */
package me.selsarel.lands.importer;

import com.griefdefender.api.GriefDefender;
import com.griefdefender.api.claim.Claim;
import com.griefdefender.lib.flowpowered.math.vector.Vector3i;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import me.selsarel.lands.importer.Importer;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.command.map.user.PlayerLandData;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Copies GriefDefender claims into Lands. Claims of the same owner end up in the land named after
 * that owner.
 */
public class GriefDefenderImporter extends Importer {

    public GriefDefenderImporter(Plugin plugin) {
        super(plugin);
    }

    @Override
    public void prepare() {
        // The returned claim collection is discarded; the call only reaches GriefDefender's claim
        // store before importData runs.
        GriefDefender.getCore().getAllClaims();
    }

    @Override
    public CompletableFuture<Void> importData(AbstractLandsStorage dataProvider, Logger logger) {
        return CompletableFuture.runAsync(() -> {
            // Keyed by owner UUID and local to this call, so lands made by an earlier run are not
            // found here and are not reused.
            Map<UUID, ClaimedLand> importedLands = new HashMap<>();
            for (Claim claim : GriefDefender.getCore().getAllClaims()) {
                try {
                    World world = Bukkit.getWorld(claim.getWorldUniqueId());
                    // Claims whose world is not loaded, or not managed by Lands, are skipped.
                    ClaimedWorld clWorld = world == null ? null : dataProvider.getWorldData(world);
        
                    if (clWorld == null) {
                        logger.warning("Can't import claim, because world is not loaded or the world NAME (not UID) is not added to the claim world list in config.yml. UID of world: " + claim.getWorldUniqueId());        
                        continue;
                    }
        
                    String owner = getPlayerName(claim.getOwnerUniqueId());
        
                    log("Proccessing claim: " + owner);
                    PlayerLandData oData = dataProvider.getPlayerSync(claim.getOwnerUniqueId());
                    // The land made for the owner's first claim is reused, so several claims of
                    // one owner merge into it.
                    ClaimedLand land = importedLands.get(claim.getOwnerUniqueId());
        
                    if (land == null) {
                        // The land is registered and put in the map before any chunk is claimed,
                        // so if this claim later throws, the owner's next claims still merge into
                        // this land.
                        land = new ClaimedLand(LandType.LAND, claim.getWorldUniqueId(), dataProvider.makeUniqueName(owner), oData.getUID());
                        dataProvider.addLand(land);
                        importedLands.put(claim.getOwnerUniqueId(), land);
                    }
        
                    List<Vector3i> chunks = claim.getChunkPositions();
        
                    for (Vector3i chunk : chunks) {
                        // The check covers all of Lands, so a chunk already added from an earlier
                        // claim of the same owner is also skipped and logged here.
                        if (dataProvider.isChunkClaimed(world, chunk.getX(), chunk.getZ())) {
                            log("Can't import chunk into Lands. It's already claimed. World: " + world.getName() + " X: " + chunk.getX() + " Z: " + chunk.getZ());
                            continue;
                        }
        
                        // X and Z of the vector are used as chunk coordinates, and its Y is
                        // ignored.
                        land.claimChunks(null, world, chunk.getX(), chunk.getZ(), false, false, true);
                        log("Claimed -> World: " + world.getName() + " X: " + chunk.getX() + " Z: " + chunk.getZ());
                    }
        
                    log("Trusting players to claim: " + owner);
        
                    // Each user-trusted UUID gets a player record before it is trusted.
                    for (UUID uuid : claim.getUserTrusts()) {
                        dataProvider.addPlayer(dataProvider.getPlayerSync(uuid));
                        land.trustPlayer(uuid);
                    }
        
                    log("Trusted all players to claim: " + owner);
        
                    // The conversion applies to the merged land, so one admin claim makes the
                    // whole land an admin land.
                    if (claim.isAdminClaim()) {
                        land.convertTo(LandType.ADMIN, null);
                    }
        
                    land.save();
                    oData.save();
                } catch (Throwable e) {
                    // Catching Throwable per claim lets the loop continue with the next claim, and
                    // this claim's land and owner data are not saved by this iteration.
                    log("Failed to import claim: " + claim.toString());
                    e.printStackTrace();
                }
            }
        }).exceptionally((throwable) -> {
            // Reached only for errors outside the per-claim try, such as getAllClaims throwing.
            // Returning null turns the failure into a normal completion.
            logWarning("Error while importing from " + getName() + ".");
            throwable.printStackTrace();
            return null;
        });
    }
}
