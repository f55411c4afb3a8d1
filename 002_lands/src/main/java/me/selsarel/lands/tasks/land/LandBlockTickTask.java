package me.selsarel.lands.tasks.land;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.tasks.TimedTask;

/**
 * Every five seconds each land block (main blocks, rental signs, camp blocks, capture flags) of
 * this server whose chunk is loaded gets its periodic check: a hologram is shown again once it is
 * stale, and a capture flag moves its capture on by the five seconds passed.
 */
public class LandBlockTickTask extends TimedTask {

    // In ticks: every five seconds.
    private static final long PERIOD = 20L * 5L;

    public LandBlockTickTask() {
        super(PERIOD, PERIOD);
        start();
    }

    @Override
    public void run() {
        for (ClaimedLand land : Lands.getPlugin().getDatabase().getLands()) {
            for (LandContainer container : land.getWorldContainers()) {
                for (AbstractLandBlock block : container.getLandBlocks()) {
                    try {
                        if (block.isActive() && block.isWorldEnabled() && block.isChunkLoaded2()) {
                            block.checkStale();
                        }
                    } catch (Throwable throwable) {
                        handleError(throwable, "Failed to update land block " + block + ".");
                    }
                }
            }
        }
    }
}
