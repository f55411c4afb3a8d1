/*
 * Imports Towny towns as lands and Towny nations as Lands nations, in two passes inside one async
 * task. The first pass turns each town into a land owned by its mayor, reusing a land with the
 * same name. It copies the bank balance, trusts residents, claims unclaimed town blocks in Lands
 * claim worlds and sets the spawn. It also records which land belongs to each town. The second
 * pass uses that record: it builds each nation around its capital's land and adds the member
 * towns' lands. A failing town is logged and skipped. An error that escapes the task is logged and
 * swallowed, so the future completes normally.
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

import me.selsarel.lands.api.exceptions.LandAlreadyInNationException;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.command.land.SetSpawnCommand;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.importer.Importer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class TownyImporter extends Importer {

    public TownyImporter(Plugin plugin) {
        super(plugin);
    }

    @Override
    public void prepare() {
        // Only fetches the API instance, so a missing Towny API fails here.
        TownyAPI.getInstance();
    }

    @Override
    public CompletableFuture<Void> importData(AbstractLandsStorage handler, Logger logger) {
        return CompletableFuture.runAsync(() -> {
            Collection<Town> towns = TownyUniverse.getInstance().getTowns();
            // The total block count is computed first so that progress percentages have a
            // denominator.
            int townBlocks = 0;

            for (Town town : towns) {
                townBlocks += town.getTownBlocks().size();
            }

            // Kept as a double so that converted / townBlocks is a fraction, not an integer
            // division.
            double converted = 0;
            Map<Town, ClaimedLand> townToLand = new HashMap<>();

            for (Town town : towns) {
                try {
                    int blocks = town.getTownBlocks().size();
                    // Counted before the mayor lookup, so skipped towns still advance the
                    // progress.
                    converted += blocks;

                    PlayerLandData data;
                    try {
                        data = handler.getPlayerAsync(town.getMayor().getUUID()).get();
                    } catch (Exception e) {
                        // A town whose mayor record can't be loaded is skipped without a log. It
                        // never enters townToLand, so the nation pass leaves it out.
                        continue;
                    }

                    logger.info("[Importer] Importing town: " + town.getName());
                    ClaimedLand land = handler.getLandByName(town.getName());

                    if (land == null) {
                        land = new ClaimedLand(LandType.LAND, town.getWorld().getUID(), town.getName(), data.getUID());
                        handler.addLand(land);
                    }

                    // The mapping is stored before the balance, residents and claims. A town whose
                    // later steps throw still maps to its land for the nation pass.
                    townToLand.put(town, land);
                    data.save();

                    try {
                        // A balance failure is logged, and the rest of the town still imports.
                        land.setBalance(town.getAccount().getHoldingBalance());
                    } catch (Throwable e) {
                        LandsLog.error("Failed to import town balance.", e);
                    }

                    UUID owner = data.getUID();

                    for (Resident resident : town.getResidents()) {
                        UUID uuid = resident.getUUID();

                        // The mayor already owns the land, so he is not trusted again.
                        if (uuid.equals(owner)) {
                            continue;
                        }

                        logger.info("[Importer] Importing resident: " + uuid);
                        // Loads the resident's record synchronously and registers it with storage
                        // before trusting them.
                        handler.addPlayer(handler.getPlayerSync(uuid));
                        land.trustPlayer(uuid);
                    }

                    for (TownBlock townBlock : town.getTownBlocks()) {
                        World world = townBlock.getWorldCoord().getBukkitWorld();

                        // Town blocks in worlds that are not loaded are skipped without a warning.
                        if (world == null) {
                            continue;
                        }

                        if (handler.getWorldData(world) == null) {
                            // logWarning adds its own "[Import]" prefix, so this message carries
                            // both prefixes.
                            logWarning("[Importer] Can't import townblock (" + world.getName() + ";" + townBlock.getX() + ";" + townBlock.getZ() + "), because world is not a Lands claim world. To fix that, add the world \"" + world.getName() + "\" to the claim-worlds_list option in the Lands config.");
                            continue;
                        }

                        int x = townBlock.getX();
                        int z = townBlock.getZ();

                        // Chunks already claimed, including those claimed by an earlier town in
                        // this run, are skipped.
                        if (handler.isChunkClaimed(world, x, z)) {
                            logger.info("[Importer] Chunk (" + world.getName() + ";" + townBlock.getX() + ";" + townBlock.getZ() + ") is already claimed. Skipping.");
                            continue;
                        }

                        land.claimChunks(null, world, x, z, false, false, true);
                        logger.info("[Importer] Importet townblock. X: " + x + " Z: " + z);
                    }

                    try {
                        Location location = town.getSpawn();
                        if (location != null) {
                            SetSpawnCommand.setSpawnLocation(land, null, location);
                        }
                    } catch (TownyException e) {
                        //thrown if no spawn is set, just ignore
                    }

                    land.save();

                    // Example: towns with 10 and 30 blocks give townBlocks 40, and the log shows
                    // 25% and then 100%. If no town has any blocks, 0.0/0 is NaN and Math.round
                    // gives 0.
                    logger.info("[Importer] Import of town " + town.getName() + " finished. Chunks converted: " + blocks + " [" + Math.round((converted / townBlocks) * 100) + "%]");
                } catch (Throwable e) {
                    LandsLog.error("Failed to import town. Name: " + town.getName(), e);
                }
            }

            Collection<Nation> nations = TownyUniverse.getInstance().getNations();
            int size = nations.size();
            // Starts at 1 and is post-incremented, so the first log reads "1 / size".
            int counter = 1;

            for (Nation nationTowny : nations) {
                logger.info("[Importer] Importing nation: " + nationTowny.getName() + " [" + counter++ + " / " + size + "].");
                // A nation whose capital town was not imported is skipped.
                ClaimedLand capitalLand = townToLand.get(nationTowny.getCapital());

                if (capitalLand == null) {
                    logger.info("[Importer] Missing capital land for capital.");
                    continue;
                }

                // An existing nation with the same name is reused, and linkLands is called only
                // for a new nation.
                NationImpl nation = handler.getNationByName(nationTowny.getName());

                if (nation == null) {
                    nation = new NationImpl(capitalLand, nationTowny.getName());
                    nation.linkLands();
                }

                NationImpl finalNation = nation;
                nationTowny.getTowns().forEach(town -> {
                    ClaimedLand land = townToLand.get(town);

                    if (land != null) {
                        try {
                            // A land already in a nation stays where it is, and the loop continues
                            // with the next town.
                            finalNation.addLand(land, null);
                        } catch (LandAlreadyInNationException e) {
                            //ignore
                        }
                    }
                });

                logger.info("Finished importing nation: " + nationTowny.getName());
            }
        }).exceptionally(throwable -> {
            // Logs any escaped error and returns null, so the returned future completes normally.
            logger.warning("Error while importing from " + getPluginName() + ".");
            throwable.printStackTrace();
            return null;
        });
    }
}
