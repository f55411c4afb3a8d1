package me.selsarel.lands.expiration;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.expiration2.ExpirationBulk;
import me.selsarel.lands.tasks.ScheduledTask;

/**
 * Base of the periodic expiration check: each run collects the expirations due and carries them
 * out off the calling thread. Failures of either stage are reported through handleError.
 */
public abstract class PeriodicTask extends ScheduledTask {

    // The first check runs five seconds after the start.
    private static final long FIRST_DELAY = 5_000L;

    public PeriodicTask(long period) {
        super(FIRST_DELAY, period);
    }

    @Override
    public void run() {
        // The catch covers collectInactive throwing before it returns a future; exceptionally
        // covers a failed future and failures while expiring.
        try {
            collectInactive()
                    .thenAcceptAsync(bulk -> {
                        // A failed collection gives null and is reported already.
                        if (bulk != null) {
                            bulk.expire(null);
                        }
                    })
                    .exceptionally(throwable -> {
                        handleError(throwable, "Failed to handle expiration bulk.");
                        return null;
                    });
        } catch (Throwable throwable) {
            handleError(throwable, "Failed to handle expiration.");
        }
    }

    /**
     * The expirations due now; they are carried out once the future completes.
     */
    public abstract CompletableFuture<ExpirationBulk> collectInactive();

    protected void logInfo(String message) {
        LandsLogger.info("[Expiration] " + message);
    }

    /**
     * Counts the lands the player is trusted in, once per map; a player trusted nowhere gets 0.
     */
    protected void countLands(Map<UUID, Integer> landCount, UUID uuid) {
        if (landCount.containsKey(uuid)) {
            return;
        }

        int count = (int) Lands.getPlugin().getDatabase().getLands().stream().filter(land -> land.isTrusted(uuid)).count();
        landCount.put(uuid, count);
    }

    /**
     * Counts one land less for a player who was counted; never below 0.
     */
    protected void decrementCount(Map<UUID, Integer> landCount, UUID uuid) {
        landCount.computeIfPresent(uuid, (key, count) -> Math.max(0, count - 1));
    }
}
