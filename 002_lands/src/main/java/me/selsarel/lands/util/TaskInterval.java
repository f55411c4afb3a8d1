/*
 * Works out the delay in seconds before a repeating task's next run, so that a restart resumes the
 * old schedule instead of starting over. It logs what it chose when a task name is given.
 */
package me.selsarel.lands.util;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.util.TimeFormatter;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.jetbrains.annotations.Nullable;

public class TaskInterval {

    /*
     * Returns interval based on the last execution
     */
    public static long getAdjustedInterval(long interval, long lastExecution, @Nullable String taskName) {
        if (interval > 0) {
            if (interval < 60 && taskName != null) {
                LandsLogger.getInstance().warning(taskName + " Interval is smaller than 60 seconds. Value: " + interval);
            }

            // A zero last execution means there was no earlier run, so the full interval is kept.
            if (lastExecution != 0) {
                // With only the s token, formatPeriod puts the whole span from the last run to now
                // into seconds.
                String f = DurationFormatUtils.formatPeriod(lastExecution,
                        System.currentTimeMillis(), "s");
                int timeleft = Integer.parseInt(f);

                // With an interval of 300 and 120 seconds elapsed, the next run is in 180 seconds;
                // once 300 or more have passed, it runs after 5.
                if (interval > timeleft) {
                    interval = interval - timeleft;

                    if (interval < 1) {
                        interval = 1;
                    }

                    if (taskName != null)
                        LandsLogger.info(taskName + " Resuming task. Next execution is in " + TimeFormatter.format(null, interval) + ".");
                } else {
                    interval = 5;

                    if (taskName != null)
                        LandsLogger.info(taskName + " Starting task execution in 5 seconds.");
                }
            } else {
                if (taskName != null)
                    LandsLogger.info(taskName + " Starting task execution in " + TimeFormatter.format(null, interval) + ".");
            }
        } else {
            if (taskName != null)
                LandsLogger.warning(taskName + " Interval is invalid. Please check. Reason: negative interval");
        }

        return interval;
    }
}
