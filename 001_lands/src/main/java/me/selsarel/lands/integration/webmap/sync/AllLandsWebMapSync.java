/*
 * Runs on a fixed period and hands every land to the web-map integrations on each run. Admin lands
 * are left out unless the web config's show-admin setting is on.
 */
package me.selsarel.lands.integration.webmap.sync;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.integration.map.WebMapIntegration;

public class AllLandsWebMapSync extends WebMapSync {

    /**
     * The task starts as soon as it is built; the period is in minutes (map.general.update).
     */
    public AllLandsWebMapSync(Collection<WebMapIntegration> integrations, long period) {
        // The base class multiplies the period by 1000 to get milliseconds, so minutes are first
        // turned into seconds. For example, 5 becomes 300, which becomes 300000 ms.
        super(integrations, TimeUnit.MINUTES.toSeconds(period));
        this.start();
    }

    @Override
    protected Collection<ClaimedLand> getLands() {
        final boolean showAdmin = Lands.getPlugin().getWebConfig().isShowAdminLand();
        // The show-admin setting is read again on each run, so changing it takes effect without
        // rebuilding the task.
        return Lands.getPlugin().getDatabase().getLands().stream().filter(land -> land.getLandType() != LandType.ADMIN || showAdmin).collect(Collectors.toList());
    }
}
