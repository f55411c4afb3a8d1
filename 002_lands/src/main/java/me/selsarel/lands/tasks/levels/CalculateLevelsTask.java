/*
 * Periodically recomputes the levels of lands and nations whose server name matches this server.
 * It publishes a level-changed event over Redis for each holder whose computation returns a level.
 * The constructor starts the task, with 120000 for both timing values. Lands are processed before
 * nations.
 */
package me.selsarel.lands.tasks.levels;

import java.util.Collection;
import java.util.stream.Collectors;

import me.selsarel.lands.sync.event.EventKey;
import me.selsarel.lands.sync.event.memberholder.LevelChangedEvent;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.tasks.ScheduledTask;
import me.selsarel.lands.core.network.ServerFilter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.levels.AbstractLevel;

public class CalculateLevelsTask extends ScheduledTask {

    public CalculateLevelsTask() {
        super(120_000L, 120_000L);
        start();
    }

    private void calculateLevels(Collection<? extends AbstractMemberHolder> holders) {
        holders.forEach(holder -> {
            final AbstractLevel level;
            try {
                // A holder that throws is logged and skipped, so one failure does not stop the
                // rest of the batch.
                level = holder.computeLevel(true, true);
            } catch (Throwable throwable) {
                LandsLogger.error("Failed to calculate level for " + holder.toString(), throwable);
                return;
            }

            // A null level publishes nothing; only a non-null result sends an event.
            if (level != null) {
                Lands.getPlugin().getRedis().publish(EventKey.MEMBERHOLDER_LEVEL_CHANGED, new LevelChangedEvent(holder));
            }
        });
    }

    @Override
    public void run() {
        try {
            LandsDataManager database = Lands.getPlugin().getDatabase();
            // The server filter limits each run to holders whose server name matches this server.
            calculateLevels(database.getLands().stream().filter(o -> ServerFilter.isCurrentServer(o.getServerName())).collect(Collectors.toList()));
            // Nations must also pass exists() before their levels are computed.
            calculateLevels(database.getNations().stream().filter(o -> ServerFilter.isCurrentServer(o.getServerName()) && o.exists()).collect(Collectors.toList()));
        } catch (Throwable throwable) {
            handleError(throwable, "Failed to calculate levels");
        }
    }
}
