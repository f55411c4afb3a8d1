/*
 * Base for scheduled tasks that push land markers to web-map integrations. Each run gets lands
 * from the subclass, then resets each integration and checks that it is ready, stopping the whole
 * run if one is not. It then draws or deletes each land's marker on every integration and stamps
 * the land's cooldown. Errors are caught per land, per integration and for the whole run, so one
 * failure leaves the rest running.
 */
package me.selsarel.lands.integration.webmap.sync;

import java.util.Collection;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.integration.map.WebMapIntegration;
import me.selsarel.lands.tasks.ScheduledTask;

public abstract class WebMapSync extends ScheduledTask {
    protected final Collection<WebMapIntegration> integrations;
    protected final boolean showAllLands;

    public WebMapSync(Collection<WebMapIntegration> integrations, long period) {
        // The first run comes after 5000 ms, and the period in seconds is turned into
        // milliseconds.
        super(5000L, period * 1000L);

        this.integrations = integrations;
        // The only-nation setting is read once here, so later config changes reach only syncs
        // built afterward.
        showAllLands = !Lands.getPlugin().getWebConfig().getBoolean("map.general.land.only-nation");
    }

    // First call within the task.
    protected abstract Collection<ClaimedLand> getLands();

    @Override
    public void run() {
        try {
            // getLands runs before the readiness checks, so a queue-based subclass has already
            // taken its batch when a run stops early.
            Collection<ClaimedLand> lands = getLands();

            // Initial status check
            for (WebMapIntegration mapPlugin : integrations) {
                try {
                    mapPlugin.reset();

                    // Return because it is disabled.
                    if (!mapPlugin.isReady(true)) {
                        LandsLogger.warn("Could not synchronize lands to web-map, because " + mapPlugin.getProviderName() + "'s API doesn't seem to be enabled properly and is not ready (yet).");
                        // The return leaves the whole run, including integrations that were
                        // already reset.
                        return;
                    }
                } catch (Throwable ex) {
                    // An integration whose check throws is logged, and it still goes through the
                    // drawing loop below.
                    handleError(ex, "Failed to check web-map integration status.");
                }
            }

            for (WebMapIntegration mapPlugin : integrations) {
                try {
                    for (ClaimedLand land : lands) {
                        try {
                            updateMarker(mapPlugin, land);
                        } catch (Throwable ex) {
                            handleError(ex, "Failed to proccess markers for land '" + land.toString() + "' on web map plugin '" + mapPlugin.getProviderName() + "'.");
                        }
                    }
                } catch (Throwable ex) {
                    handleError(ex, "Failed to progress " + mapPlugin.getProviderName() + " synchronization.");
                }
            }
        } catch (Throwable ex) {
            handleError(ex, "WebMap error");
        }
    }

    private void updateMarker(WebMapIntegration integration, ClaimedLand land) {
        // Lands with no chunks, and lands without a nation when only-nation is set, go through
        // deleteLand instead of drawLand.
        if (land.getChunksAmount() == 0 || (!showAllLands && land.nation == null)) {
            integration.deleteLand(land);
        } else {
            integration.drawLand(land);
        }

        // The timestamp is set after both drawing and deleting, and QueuedWebMapSync reads it when
        // refilling its queue.
        land.cooldown = System.currentTimeMillis();
    }
}
