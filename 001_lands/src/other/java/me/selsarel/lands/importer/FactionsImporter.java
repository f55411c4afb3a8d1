/*
 * Imports each faction as a land. The land is named after the faction tag with spaces removed and
 * is owned by the faction admin; an existing land with that name is reused. The faction's owned
 * chunk locations that are not yet claimed are claimed into the land, and every faction member is
 * trusted. The land spawn is set at the faction home, then the land and the owner are saved.
 * Everything runs in one async task. A failure inside one faction is logged with its id, and the
 * next faction continues.
 */
package me.selsarel.lands.importer;

import com.massivecraft.factions.Factions;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.command.land.SetSpawnCommand;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.importer.Importer;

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
    public CompletableFuture<Void> importData(AbstractLandsStorage handler, Logger logger) {
        return CompletableFuture.runAsync(() -> Factions.getInstance().getAllFactions().forEach(faction -> {
            try {
                // Calling get() blocks this worker thread until the admin's player record has
                // loaded.
                PlayerLandData owner = handler.getPlayerAsync(UUID.fromString(faction.getFPlayerAdmin().getId())).get();
                // For example, "Red Team" becomes "RedTeam".
                String name = faction.getTag().replace(" ", "");

                ClaimedLand claimedLand = handler.getLandByName(name);

                if (claimedLand == null) {
                    // A new land needs the home's world. If that world is null, the exception
                    // carries a message, is caught below, and the whole faction is skipped.
                    claimedLand = new ClaimedLand(LandType.LAND, Objects.requireNonNull(faction.getHome().getWorld(), "faction home is null").getUID(), name, owner.getUID());
                    handler.addLand(claimedLand);
                }

                ClaimedLand finalClaimedLand = claimedLand;
                faction.getClaimOwnership().forEach((fLocation, uuids) -> {
                    // Locations with an empty owner set are not imported.
                    if (uuids.isEmpty()) {
                        logger.info("[Importer] Can't import claim because no owner set: " + fLocation.toString());
                        return;
                    }

                    // The casts truncate toward zero, so -3.7 becomes -3.
                    int x = (int) fLocation.getX();
                    int z = (int) fLocation.getZ();
                    World world = fLocation.getWorld();
                    logger.info("[Importer] Converting claim. X: " + x + " Z: " + z);

                    // A chunk already claimed by any land is left as it is, not reassigned.
                    if (handler.isChunkClaimed(world, x, z)) {
                        logger.info("[Importer] Chunk already exist. Skipping.");
                        return;
                    }

                    finalClaimedLand.claimChunks(null, world, x, z, false, false, true);
                });

                faction.getFPlayers().forEach(fPlayer -> {
                    try {
                        UUID uuid = UUID.fromString(fPlayer.getId());

                        // Members who are already trusted, as on a reused land, are skipped.
                        if (finalClaimedLand.isTrusted(uuid)) {
                            return;
                        }

                        finalClaimedLand.trustPlayer(uuid);
                    } catch (Throwable th2) {
                        logger.warning("Failed to trust player to land: " + fPlayer.getId());
                    }
                });

                SetSpawnCommand.setSpawnLocation(claimedLand, null, faction.getHome());

                claimedLand.save();
                owner.save();

                logger.info("[Importer] Convert of faction " + name + " finished.");
            } catch (Throwable th) {
                LandsLog.getInstance().error("Failed to import faction: " + faction.getId(), th);
            }
        }));
    }
}
