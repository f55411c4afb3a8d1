/*
 * Runs every 60 seconds and spreads the lands over several runs through a queue that persists
 * between them. When the queue is empty, it is refilled with eligible lands, judged by DateUtils
 * from the cooldown timestamp that WebMapSync stamps on each handled land. Each run then takes
 * lands from the queue until a marker budget is used up.
 */
package me.selsarel.lands.integration.webmap.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.DateUtils;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.integration.map.WebMapIntegration;

public class QueuedWebMapSync extends WebMapSync {
    private static final int MIN_CHUNKS = 4;
    /**
     * The queue outlives a single run, and this is what lets one pass over all lands span several
     * runs.
     */
    private final Queue<ClaimedLand> pendingLands = new LinkedList<>();

    public QueuedWebMapSync(Collection<WebMapIntegration> integrations) {
        super(integrations, 60L);
        this.start();
    }

    @Override
    protected Collection<ClaimedLand> getLands() {
        // Refill the queue once it has been drained.
        if (pendingLands.isEmpty()) {
            final boolean showAdmin = Lands.getPlugin().getWebConfig().isShowAdminLand();

            pendingLands.addAll(Lands.getPlugin().getDatabase().getLands().stream()
                    .filter(land -> (land.getLandType() != LandType.ADMIN || showAdmin) && DateUtils.getDurationIn(land.cooldown, "m") >= MIN_CHUNKS)
                    .collect(Collectors.toList()));
        }

        // Number of integrations
        final int size = integrations.size();

        // Max amount of markers gathered per execution.
        final int max_markers = 100000;

        // Lands gathered within this execution.
        Collection<ClaimedLand> gathered = new ArrayList<>();

        // The progress.
        int progress = 0;
        // The budget counts chunks times integrations. For example, with 3 integrations a
        // 500-chunk land adds 1500, so roughly 66 such lands fit under 100000. The land that
        // crosses the limit is still included.
        while (!pendingLands.isEmpty() && progress < max_markers) {
            ClaimedLand land = pendingLands.poll();

            // If land still exists.
            if (land.exists()) {
                gathered.add(land);
            }

            // Lands that no longer exist are dropped, but their chunks still count toward the
            // budget.
            progress += land.getChunksAmount() * size;
        }

        return gathered;
    }
}
