/*
 * Every five minutes, after a first five-minute wait, calls cleanupCooldowns on storage, then
 * marks each nation with a pending level update as active on an async executor.
 */
package me.selsarel.lands.tasks.maintenance;

import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.scheduler.AsyncExecutors;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.tasks.ScheduledTask;

public class GarbageCollectTask extends ScheduledTask {

    public GarbageCollectTask() {
        super(5 * 60 * 1000L, // Wait 5 minutes
                5 * 60 * 1000L);// Interval

        // The task starts itself, so creating an instance is enough to schedule it.
        start();
    }

    @Override
    public void run() {
        try {
            AbstractLandsStorage database = Lands.getPlugin().getDatabase();

            // The inner catch lets the nation loop still run when the cooldown cleanup fails.
            try {
                database.cleanupCooldowns();
            } catch (Throwable e) {
                handleError(e, "Failed to clear garbage.");
            }

            for (NationImpl nation : database.getNations()) {

                if (nation.isLevelUpdatePending()) {
                    AsyncExecutors.runAsync(() -> {
                        nation.setActive(true);
                    });
                }

            }

        } catch (Throwable e) {
            handleError(e, "Failed to run database util task.");
        }
    }
}
