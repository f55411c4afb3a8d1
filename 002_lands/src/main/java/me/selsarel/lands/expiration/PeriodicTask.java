/*
 * Runs expiration on a schedule: each run asks the subclass for a bulk of inactive data and
 * expires it on another thread, logging failures instead of throwing. The helpers share a map from
 * player UUID to the number of lands trusting them; countLands fills it and decrementCount lowers
 * it, so a player must be counted before decrementCount can evict them.
 */
package me.selsarel.lands.expiration;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.expiration.ExpirationBulk;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.tasks.ScheduledTask;

public abstract class PeriodicTask extends ScheduledTask {

    public PeriodicTask(long period) {
        super(5_000L, period);
    }

    protected static void logInfo(String msg) {
        LandsLogger.info("[Expiration] " + msg);
    }

    @Override
    public void run() {
        // The catch covers collectInactive() throwing before it returns a future. exceptionally() covers a
        // failed future and failures inside expire().
        try {
            collectInactive()
                    .thenAcceptAsync(bulk -> bulk.expire(null))
                    .exceptionally(thw -> {
                        handleError(thw, "Failed to handle expiration bulk.");
                        return null;
                    });
        } catch (Throwable thw) {
            handleError(thw, "Failed to handle expiration.");
        }
    }

    public abstract CompletableFuture<ExpirationBulk> collectInactive();

    /**
     * Lowers the player's count by one, and at 1 removes the entry and evicts the player's data: a
     * count of 2 becomes 1, and the next call evicts. A player with no entry is left alone.
     */
    protected void decrementCount(Map<UUID, Integer> trustedIn, UUID uuid) {
        trustedIn.compute(uuid, (k, v) -> {
            if (v == null) {
                return null;
            } else if (v == 1) {
                logInfo("Deleting player related data: " + uuid.toString() + " Reason: The player doesn't have a membership in any lands left.");
                // last membership is gone -> drop the player's data
                Lands.getPlugin().getDatabase().evictPlayerAsync(uuid);
                return null;
            } else {
                return --v;
            }
        });
    }

    protected void countLands(Map<UUID, Integer> trustedIn, UUID uuid) {
        // A player trusted in no land gets no entry, so a later call counts them again.
        if (trustedIn.containsKey(uuid)) {
            // already counted
            return;
        }

        for (ClaimedLand land : Lands.getPlugin().getDatabase().getLands()) {
            if (land.isTrusted(uuid)) {
                trustedIn.compute(uuid, (k, v) -> v == null ? 1 : ++v);
            }
        }
    }
}
