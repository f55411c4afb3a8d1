/*
 * Keeps every registered web map in step with land events: creating a land draws it, deleting
 * removes it, and converting either redraws it or, for an admin land when the web config hides
 * admin lands, removes it. Each handler runs at monitor priority, skips cancelled events and moves
 * the map work off the event thread as one task per event. The plugin's shared list of web map
 * integrations is read on each call, and maps that report not ready are passed over.
 */
package me.selsarel.lands.integration.map;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.api.events.LandCreateEvent;
import me.selsarel.lands.api.events.LandDeleteEvent;
import me.selsarel.lands.api.events.land.LandConvertEvent;
import me.selsarel.lands.api.land.enums.LandType;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class MapLandListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLandConvert(LandConvertEvent event) {
        // Checked on the event thread, so no async task is started when no map integration is
        // loaded.
        Collection<WebMapIntegration> maps = Lands.getPlugin().webMaps;
        if (maps.isEmpty()) {
            return;
        }

        // Runs on the common fork-join pool, and any exception from one map stops the loop for the
        // remaining maps before reaching the exceptionally handler below.
        CompletableFuture.runAsync(() -> {
            LandType type = event.getLandType();
            boolean asAdmin = Lands.getPlugin().getWebConfig().isShowAdminLand();

            for (WebMapIntegration map : maps) {
                if (map.isReady(false)) {
                    if (type == LandType.ADMIN && !asAdmin) { // hide as admin land
                        map.deleteLand((ClaimedLand) event.getLand());
                    } else {
                        map.drawLand((ClaimedLand) event.getLand()); // draw normally
                    }
                }
            }
        }).exceptionally(e -> {
            LandsLogger.logError("Failed to remove claim markers at land convert.", e);
            return null;
        });
    }

    /**
     * Drawing starts one second after the event through the plugin scheduler, not at once.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLandCreate(LandCreateEvent event) {
        // add area marker of land
        LandsLogger.getScheduler().runTaskLaterAsynchronously(() -> {
            for (WebMapIntegration map : Lands.getPlugin().webMaps) {
                if (!map.isReady(false)) {
                    continue;
                }

                // A land of size zero ends the whole task here, so no later map draws it either,
                // even though the check sits inside the loop.
                if (event.getLand().getSize() == 0) {
                    return;
                }

                // Failures are caught per map, so one provider that throws still lets the others
                // draw.
                try {
                    map.drawLand((ClaimedLand) event.getLand());
                } catch (Throwable th) {
                    LandsLogger.getPlugin().logError("Failed to render land to map. Please make sure that " + map.getProviderName() + " and Lands are up to date.", th);
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLandDelete(LandDeleteEvent event) {
        // remove area marker of land
        CompletableFuture.runAsync(() -> {
            for (WebMapIntegration map : Lands.getPlugin().webMaps) {
                if (!map.isReady(false)) {
                    continue;
                }
                // Errors are caught per map here, so a failing provider does not stop the removal
                // on the others.
                try {
                    map.deleteLand((ClaimedLand) event.getLand());
                } catch (Throwable th) {
                    LandsLogger.getPlugin().logError("Failed to remove land from map. Please make sure that " + map.getProviderName() + " and Lands are up to date.", th);
                }
            }
        });
    }
}
