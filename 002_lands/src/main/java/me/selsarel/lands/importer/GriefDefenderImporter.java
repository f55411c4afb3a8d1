/*
 * Imports every GriefDefender claim into Lands on a background thread, merging all claims that
 * share an owner UUID into one land created for that owner in the claim's Lands world. For each
 * claim it adds the chunks that no land holds yet, trusts the claim's trusted users, turns the
 * land into an admin land if the claim is an admin claim, and saves the land and the owner. A
 * failing claim is logged and the loop moves on to the next one. An exception escaping the whole
 * task is logged by the exceptionally handler, which returns null, so the returned future still
 * completes normally.
 */
package me.selsarel.lands.importer;

import com.griefdefender.api.GriefDefender;
import com.griefdefender.api.claim.Claim;
import com.griefdefender.lib.flowpowered.math.vector.Vector3i;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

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

/**
 * Imports GriefDefender claims. Lands are keyed by the owner's UID, so all claims of one owner
 * end up in the same land.
 */
@SuppressWarnings("null")
public class GriefDefenderImporter extends Importer {

    public GriefDefenderImporter(Plugin plugin) {
        super(plugin);
    }

    @Override
    public void prepare() {
        // only touches the GriefDefender API, the result is not used
        GriefDefender.getCore().getAllClaims();
    }

    @Override
    public CompletableFuture<Void> importData(LandsDataManager manager, Logger logger) {
        return CompletableFuture.runAsync(() -> {
            // Local to one call, so lands made by an earlier import run are not reused here.
            final Map<UUID, ClaimedLand> importedLands = new HashMap<>();
            for (Claim claim : GriefDefender.getCore().getAllClaims()) {
                try {
                    final World world = Bukkit.getWorld(claim.getWorldUniqueId());
                    // The null test keeps a null world out of getLandWorld; landsWorld is also
                    // null when the manager has no Lands world for it.
                    final LandWorldImpl landsWorld = (world == null ? null : manager.getLandWorld(world));

                    if (landsWorld == null) {
                        logger.warning("Can't import claim, because world is not loaded or the world NAME (not UID) is not added to the claim world list in config.yml. UID of world: " + claim.getWorldUniqueId());
                        continue;
                    }

                    final String ownerName = getPlayerName(claim.getOwnerUniqueId());

                    log("Proccessing claim: " + ownerName);
                    final LandPlayerBase owner = manager.getOrCreatePlayerData(claim.getOwnerUniqueId());

                    // Looking up by owner UID lets a later claim of the same owner find the land
                    // made for an earlier one.
                    ClaimedLand land = importedLands.get(claim.getOwnerUniqueId());

                    if (land == null) {
                        // The land's name comes from makeUniqueName applied to the owner's name,
                        // and the land is inserted before any chunks are added.
                        land = new ClaimedLand(LandType.LAND, landsWorld, manager.makeUniqueName(ownerName), owner.getUID());
                        manager.insertLand(land, true, true, Sync.Target.ALL);
                        importedLands.put(claim.getOwnerUniqueId(), land);
                    }

                    for (Vector3i claimChunk : claim.getChunkPositions()) {
                        // Checked per chunk, so a claim that partly overlaps an existing land
                        // still imports its free chunks.
                        if (manager.getLandInChunk(world, claimChunk.getX(), claimChunk.getZ()) != null) {
                            log("Can't import chunk into Lands. It's already claimed. World: " + world.getName() + " X: " + claimChunk.getX() + " Z: " + claimChunk.getZ());
                            continue;
                        }

                        land.addChunk(null, world, claimChunk.getX(), claimChunk.getZ(), false, true, null);
                        log("Claimed -> World: " + world.getName() + " X: " + claimChunk.getX() + " Z: " + claimChunk.getZ());
                    }

                    log("Trusting players to claim: " + ownerName);

                    for (UUID uuid : claim.getUserTrusts()) {
                        // Each trusted user gets player data fetched or created and saved before
                        // being trusted on the land.
                        manager.savePlayerAsync(manager.getOrCreatePlayerData(uuid));
                        land.trustPlayer(uuid);
                    }

                    log("Trusted all players to claim: " + ownerName);

                    // Once any claim of an owner is an admin claim, the shared land stays ADMIN,
                    // because later non-admin claims never set it back.
                    if (claim.isAdminClaim()) {
                        land.setLandType(LandType.ADMIN, null);
                    }

                    // Runs once per claim, so a land built from three claims is saved three times.
                    land.save();
                    owner.save();
                } catch (Throwable error) {
                    log("Failed to import claim: " + claim.toString());
                    error.printStackTrace();
                }
            }
        }).exceptionally(error -> {
            logError("Error while importing from " + getName() + ".");
            error.printStackTrace();
            return null;
        });
    }
}
