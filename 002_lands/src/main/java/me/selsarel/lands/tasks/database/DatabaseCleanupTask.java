/*
 * Repeatedly asks the plugin's database to clear expired cooldowns, with both timing values set to
 * 5 × 60 × 1000 = 300000. The constructor starts the task. The inner catch reports cleanup
 * failures, and the outer catch reports failures in getting the database.
 */
package me.selsarel.lands.tasks.database;

import me.selsarel.lands.Lands;
import me.selsarel.lands.tasks.ScheduledTask;
import me.selsarel.lands.data.LandsDataManager;

public class DatabaseCleanupTask extends ScheduledTask {

    public DatabaseCleanupTask() {
        super(5 * 60 * 1000L, 5 * 60 * 1000L);
        start();
    }

    @Override
    public void run() {
        try {
            LandsDataManager database = Lands.getPlugin().getDatabase();

            try {
                database.clearExpiredCooldowns();
            } catch (Throwable throwable) {
                handleError(throwable, "Failed to clear garbage.");
            }
        } catch (Throwable throwable) {
            handleError(throwable, "Failed to run database util task.");
        }
    }
}
