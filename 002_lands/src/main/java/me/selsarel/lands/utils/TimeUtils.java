package me.selsarel.lands.utils;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.core.Lands;
import me.selsarel.lands.core.api.CoreApi;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.core.utils.logging.LogSetup;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.bukkit.plugin.Plugin;

public class TimeUtils {

    public static CoreApi api;

    /**
     * Parses the amount between the current date and the date provided.
     *
     * @param input the date to convert
     * @param pattern the pattern to use, see DurationFormatUtils
     * @return the amount of the provided date
     * @see DurationFormatUtils
     */
    public static int parseAmount(long input, String pattern) {
        // formatPeriod gives the span from input to now as text; the pattern must yield one
        // number, or parseDouble throws. The result is cut to an int.
        return Double.valueOf(Double.parseDouble(DurationFormatUtils.formatPeriod(
                input,
                System.currentTimeMillis(),
                pattern))).intValue();
    }

    /**
     * Parses the amount of seconds between the current date and the date provided.
     *
     * @param input the date to convert
     * @return the amount of seconds between the current date and the date provided
     */
    public static int parseSeconds(long input) {
        // A lone "s" token gives total seconds, not seconds within a minute: 90000 ms ago gives
        // "90".
        return parseAmount(input, "s");
    }

    /**
     * Parses the amount between start date and end date.
     *
     * @param start the start date
     * @param end the end date
     * @param pattern the pattern
     * @return the amount between both dates
     * @see DurationFormatUtils
     */
    public static int parseAmountBetween(long start, long end, String pattern) {
        // The pattern must yield one number, or parseDouble throws NumberFormatException.
        return (int) Double.parseDouble(DurationFormatUtils.formatPeriod(start, end, pattern));
    }

    /**
     * Formats the duration (seconds)
     *
     * @param seconds the seconds
     * @return the format string
     */
    public static String formatSeconds(long seconds) {
        return formatDuration(seconds, 2, false);
    }

    /**
     * Initialises the api and the logger setup if the api has not been created yet.
     */
    public static void init(Plugin plugin) {
        // Only the first call creates the api, so calling init again does nothing.
        if (api != null) {
            return;
        }

        try {
            api = new CoreApi(plugin);
            LogSetup.init(plugin.getLogger());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats and writes durations in seconds to a readable string.
     *
     * @param seconds the time input in seconds
     * @param max_parts the max amount of units (like hours, minutes, seconds, days)
     * @param no_empty return the "now" message instead of zero seconds if time equals to 0
     * @return the formatted duration
     */
    public static String formatDuration(long seconds, int max_parts, boolean no_empty) {
        // Splits seconds into days, hours, minutes and seconds: 90061 gives 1 day, 1 hour, 1
        // minute, 1 second.
        Messages messages = Lands.getInstance().getMessages();
        Duration duration = Duration.of(seconds, ChronoUnit.SECONDS);
        boolean simpleFormat = Lands.getInstance().getConfig().getBoolean("general.date-format.simple");

        // The simple format fills all four placeholders and ignores max_parts and no_empty.
        if (simpleFormat) {
            return StringUtils.replaceEach(messages.getString("time.simple"),
                    new String[]{"{days}", "{hours}", "{minutes}", "{seconds}"},
                    new String[]{
                            String.valueOf(duration.toDays()),
                            String.valueOf(duration.toHours() - TimeUnit.DAYS.toHours(duration.toDays())),
                            String.valueOf(duration.toMinutes() - TimeUnit.HOURS.toMinutes(duration.toHours())),
                            String.valueOf(duration.getSeconds() - TimeUnit.MINUTES.toSeconds(duration.toMinutes()))
                    });
        }

        String[] format = new String[]{null, null, null, null};
        // Zero or negative max_parts means no limit on parts.
        if (max_parts < 1) max_parts = Integer.MAX_VALUE;

        if (duration.toDays() > 0) {
            format[0] = duration.toDays() + " " + messages.getString("time.days");
        }

        long hours = duration.toHours() - TimeUnit.DAYS.toHours(duration.toDays());
        // Once a larger unit is shown, every smaller unit is shown even when zero: 3600 gives 1
        // hour, 0 minutes, 0 seconds.
        if (hours > 0 || format[0] != null) {
            format[1] = hours + " " + messages.getString("time.hours");
        }

        long minutes = duration.toMinutes() - TimeUnit.HOURS.toMinutes(duration.toHours());
        if (minutes > 0 || format[1] != null) {
            format[2] = minutes + " " + messages.getString("time.minutes");
        }

        long _seconds = duration.getSeconds() - TimeUnit.MINUTES.toSeconds(duration.toMinutes());
        if (_seconds > 0 || format[2] != null) {
            format[3] = _seconds + " " + messages.getString("time.seconds");
        }

        int i = 0;
        int p = 0;
        StringBuilder builder = new StringBuilder();

        // Parts are taken from the largest unit down, so the smaller ones are dropped, not
        // rounded: 3725 with 2 parts gives 1 hour, 2 minutes.
        while (i < format.length && p < max_parts) {
            if (format[i] != null) {
                // Filled slots always form one unbroken run, so this puts a comma only between
                // parts.
                if (i != 0 && format[i - 1] != null) {
                    builder.append(", ");
                }
                builder.append(format[i]);
                p++;
            }
            i++;
        }

        // No part is filled only when the input is zero or negative.
        if (p == 0) {
            if (no_empty) {
                builder.append(messages.getString("time.now"));
            } else {
                builder.append("0 ").append(messages.getString("time.seconds"));
            }
        }

        return builder.toString();
    }
}
