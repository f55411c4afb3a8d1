package me.selsarel.lands.expiration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.expiration.ExpirationBulk;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.services.AsyncExecutors;
import me.selsarel.lands.framework.util.TimeFormatter;

/**
 * Deletes camps older than "camp.expire" directly during collectInactive(). The returned bulk is
 * always empty, so there is nothing to confirm or execute.
 */
public class CampExpirationTask extends PeriodicTask {

    public CampExpirationTask() {
        super(60_000L); // check every minute
        start();
    }

    @Override
    public CompletableFuture<ExpirationBulk> collectInactive() {
        long unit = LandsConfig.getInstance().getLong("camp.expire");

        // A value of 0 or below disables camp expiration entirely.
        if (unit > 0) {
            Map<UUID, Integer> trustedIn = new HashMap<>();

            Lands.getPlugin().getDatabase().getLands().stream().filter(land -> land.getLandType() == LandType.CAMP).forEach(land -> {
                if (TimeFormatter.elapsedSince(land.getCreationTime()) < unit) {
                    return;
                }

                // Deletion is asynchronous. Owner accounting only happens once deletion reports
                // success.
                land.deleteLand(null, DeleteReason.CAMP_EXPIRED, true, false).thenAcceptAsync(success -> {
                    if (!success) {
                        return;
                    }

                    UUID uuid = land.getOwnerUID();
                    // The owner's memberships must be counted before release. Otherwise
                    // decrementCount finds no entry and unloads nothing.
                    countLands(trustedIn, uuid);
                    decrementCount(trustedIn, uuid);

                    logInfo("Deleted expired camp: " + land.toString());
                }, AsyncExecutors.getExecutor()).exceptionally(thw -> {
                    LandsLogger.error("Failed to delete expired camp: " + land.toString(), thw);
                    return null;
                });
            });
        }

        // Always a completed, empty bulk. The deletions above were already started.
        return CompletableFuture.completedFuture(new ExpirationBulk(
                Collections.emptyList(),
                Collections.emptyList(),
                () -> {
                }));
    }
}
