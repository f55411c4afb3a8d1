package me.selsarel.lands.integration.webmap.sync;

import java.util.Collection;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.integration.map.MapIntegration;

public class AllLandsWebMapSync extends WebMapSync {

    /**
     * The task starts as soon as it is built; the period is in seconds, since WebMapSync
     * multiplies it by 1000.
     */
    public AllLandsWebMapSync(Collection<MapIntegration> integrations, long period) {
        super(integrations, period);
        this.start();
    }

    @Override
    protected Collection<ClaimedLand> getLands() {
        // Read on every run, so a config change applies from the next run; admin lands pass the
        // filter only when this is set.
        final boolean showAdmin = Lands.getPlugin().getWebConfig().isShowAdminLand();
        return Lands.getPlugin().getDatabase().getLands().stream().filter(land -> land.getLandType() != LandType.ADMIN || showAdmin).collect(Collectors.toList());
    }
}
