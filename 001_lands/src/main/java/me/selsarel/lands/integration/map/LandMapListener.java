/*
 * Keeps map integrations in step with land events: when a land is converted, created or deleted,
 * each enabled entry of the plugin's integration list receives the land off the server thread.
 * Conversion and deletion run through CompletableFuture.runAsync, while creation is delayed by one
 * second through the plugin scheduler. Each handler runs at MONITOR priority and skips cancelled
 * events, so it only reacts once other listeners have settled the outcome.
 */
package me.selsarel.lands.integration.map;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.api.events.LandCreateEvent;
import me.selsarel.lands.api.events.LandDeleteEvent;
import me.selsarel.lands.api.events.land.LandConvertEvent;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class LandMapListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLandConvert(LandConvertEvent event) {
        Collection<MapIntegration> integrations = Lands.getPlugin().integrationList;
        if (integrations.isEmpty()) return;

        // The integration list is read once on the calling thread, and the async task loops over
        // that same collection. An exception from any integration ends the loop, so the
        // integrations after it are skipped and the failure is only logged by exceptionally.
        CompletableFuture.runAsync(() -> {
            LandType landType = event.getLandType();
            boolean showAdmin = Lands.getPlugin().getWebConfig().isShowAdminOnMap();

            for (MapIntegration integration : integrations) {
                if (!integration.isEnabled(false))
                    continue;

                // land type admin is only visible if the "showadmin" option is true
                if (landType == LandType.ADMIN && !showAdmin) {
                    integration.renderLand((ClaimedLand) event.getLand());
                } else {
                    integration.updateLand((ClaimedLand) event.getLand());
                }
            }
        }).exceptionally(e -> {
            LandsLog.logError("Failed to remove claim markers at land convert.", e);
            return null;
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLandCreate(LandCreateEvent event) {
        LandsLog.scheduler().runTaskLaterAsynchronously(() -> {
            for (MapIntegration integration : Lands.getPlugin().integrationList) {
                if (!integration.isEnabled(false))
                    continue;

                // This return ends the whole delayed task, not just this integration, so a land of
                // size zero reaches no integration at all.
                if (event.getLand().getSize() == 0) {
                    return;
                }

                // Failures are caught per integration here, unlike in the conversion handler, so
                // one failing integration does not stop the others.
                try {
                    integration.updateLand((ClaimedLand) event.getLand());
                } catch (Throwable e) {
                    LandsLog.getLands();
                    LandsLog.logError("Failed to render land to map. Please make sure that " + integration.getIntegrationName() + " and Lands are up to date.", e);
                }
            }
        }, 1L, TimeUnit.SECONDS);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLandDelete(LandDeleteEvent event) {
        // There is no empty-list check and no exceptionally here; a failure in one integration is
        // caught and logged, and the loop moves on to the next.
        CompletableFuture.runAsync(() -> {
            for (MapIntegration integration : Lands.getPlugin().integrationList) {
                if (!integration.isEnabled(false))
                    continue;

                try {
                    integration.renderLand((ClaimedLand) event.getLand());
                } catch (Throwable e) {
                    LandsLog.getLands();
                    LandsLog.logError("Failed to remove land from map. Please make sure that " + integration.getIntegrationName() + " and Lands are up to date.", e);
                }
            }
        });
    }

}
