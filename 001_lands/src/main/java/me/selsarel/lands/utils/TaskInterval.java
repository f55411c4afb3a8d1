/*
 * Works out the delay in seconds before a repeating task next runs, counting the time since its
 * last run, and logs the chosen delay only when an id is given.
 */
package me.selsarel.lands.utils;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.jetbrains.annotations.Nullable;

import me.selsarel.lands.core.LandsLog;
import me.selsarel.lands.core.helpers.TimeUtil;

public class TaskInterval {
    public static long resolveInterval(long interval, long latestExecution, @Nullable String id) {
        if (interval > 0) {
            if (interval < 60) {
                if (id != null) {
                    LandsLog.getLands().warn(id + " Interval is smaller than 60 seconds. Value: " + interval);
                }
            }

            if (latestExecution != 0) {
                // formatPeriod with the "s" pattern gives the whole seconds between the stored
                // millisecond timestamp and now. With interval 3600 and 600 seconds passed, the
                // next run is in 3000; once the full interval has passed, the task starts after 5
                // seconds. Zero or negative intervals are returned unchanged.
                int passedSeconds = Integer.parseInt(DurationFormatUtils.formatPeriod(latestExecution, System.currentTimeMillis(), "s"));
                if (interval > passedSeconds) {
                    interval = interval - passedSeconds;

                    if (interval < 1) {
                        interval = 1;
                    }

                    if (id != null) {
                        LandsLog.debug(id + " Resuming task. Next execution is in " + TimeUtil.formatTime(null, interval) + '.');
                    }
                } else {
                    interval = 5;

                    if (id != null) {
                        LandsLog.debug(id + " Starting task execution in 5 seconds.");
                    }
                }
            } else if (id != null) {
                LandsLog.debug(id + " Starting task execution in " + TimeUtil.formatTime(null, interval) + '.');
            }
        } else if (id != null) {
            LandsLog.warn(id + " Interval is invalid. Please check. Reason: negative interval");
        }

        return interval;
    }
}
