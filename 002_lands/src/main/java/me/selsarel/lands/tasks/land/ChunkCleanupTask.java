package me.selsarel.lands.tasks.land;

import java.util.ArrayList;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.land.cache.ChunkManager;
import me.selsarel.lands.tasks.TimedTask;

import org.bukkit.World;

/**
 * A world keeps the claimed chunks that are loaded in its chunk index; they are added when a
 * chunk loads. Once a minute this takes out the chunks the server has unloaded since, and with
 * the last chunk of a region the region itself goes.
 */
public class ChunkCleanupTask extends TimedTask {

    // In ticks: once a minute.
    private static final long PERIOD = 20L * 60L;
    // Chunks per side of a region.
    private static final int REGION_SIZE = 32;

    public ChunkCleanupTask() {
        super(PERIOD, PERIOD);
        start();
    }

    @Override
    public void run() {
        try {
            for (LandWorldImpl landWorld : Lands.getPlugin().getDatabase().getWorlds()) {
                World world = landWorld.getWorld();

                // A copy, since taking out a region's last chunk may take out the region.
                for (ChunkManager region : new ArrayList<>(landWorld.getRegions())) {
                    int firstX = region.regionX * REGION_SIZE;
                    int firstZ = region.regionZ * REGION_SIZE;

                    for (int x = firstX; x < firstX + REGION_SIZE; x++) {
                        for (int z = firstZ; z < firstZ + REGION_SIZE; z++) {
                            if (region.hasBlock(x, z) && !world.isChunkLoaded(x, z)) {
                                region.removeBlock(x, z);
                            }
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            handleError(throwable, "Failed to clean up unloaded chunks.");
        }
    }
}
