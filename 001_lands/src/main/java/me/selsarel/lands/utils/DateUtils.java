/*
 * Formats dates, times and durations for player messages. Patterns come from the
 * general.date-format keys of the plugin config, and the zone and per-user formats come from
 * DateFormats.
 */
package me.selsarel.lands.utils;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.lang.config.items.ItemFactory;
import me.selsarel.lands.common.messages.Messages2;
import me.selsarel.lands.common.util.TimeUtil;
import me.selsarel.lands.common.util.date.DateFormats;
import me.selsarel.lands.config.LandsConfig;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.jetbrains.annotations.Nullable;

public class DateUtils {

    /**
     * An expiration time of 0 or less yields the translated "never" text instead of a duration.
     */
    public static String formatExpiry(@Nullable PlayerData user, long expirationTime) {
        return expirationTime > 0 ? TimeUtil.formatDuration(user, expirationTime) : ItemFactory.getMessages().getString("never");
    }

    /**
     * formatPeriod renders the time from startTime to now with the given pattern, and that text is
     * parsed as a long, so the pattern must produce digits only. For example, "d" with a start
     * three days ago gives "3" and so 3, while a pattern with literal text makes parseLong throw
     * NumberFormatException.
     */
    public static long getDurationIn(long startTime, String format) {
        return Long.parseLong(DurationFormatUtils.formatPeriod(startTime, System.currentTimeMillis(), format));
    }

    public static String formatDate(@Nullable PlayerData user, Date date) {
        return DateFormats.getFormat(user, LandsConfig.getInstance().getString("general.date-format.general")).format(date);
    }

    public static String formatDateWith(Date date, String format) {
        // A new SimpleDateFormat is built on each call and uses the JVM default locale and zone,
        // not the configured ones.
        return new SimpleDateFormat(format).format(date);
    }

    public static Locale getLocale() {
        // Only the language part before the first hyphen is kept, so "en-US" yields the locale for
        // "en".
        return Locale.forLanguageTag(Messages2.getConfig().getLanguage().split("-")[0]);
    }

    public static String formatInboxDate(@Nullable PlayerData user, long time) {
        return DateFormats.getFormat(user, LandsConfig.getInstance().getString("general.date-format.inbox")).format(new Date(time));
    }

    public static boolean isNotBM(String timeZone) {
        // True for any zone id except "BM", compared without regard to case.
        return !timeZone.equalsIgnoreCase("BM");
    }

    public static LocalTime getCurrentTime() {
        return LocalTime.now(DateFormats.getZoneId());
    }

    public static String formatHour(@Nullable PlayerData user, int hour) {
        // The calendar starts at the current instant in the configured zone, so the date stays
        // today. Seconds, minutes and milliseconds are cleared before the hour is set, so hour 14
        // gives 14:00:00.000, which is then rendered with the time pattern.
        Calendar cal = Calendar.getInstance(DateFormats.getTimeZone());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        return formatTime(user, cal.getTime());
    }

    public static String formatTime(@Nullable PlayerData user, Date date) {
        return DateFormats.getFormat(user, LandsConfig.getInstance().getString("general.date-format.time")).format(date);
    }

    public static void initDateFormats() {
        // Any Throwable from initialization is logged rather than rethrown, so a bad date setting
        // in the config does not stop the caller.
        try {
            DateFormats.initialize();
        } catch (Throwable error) {
            LandsLog.error("Error while setting date format properties. Please review your config.", error);
        }
    }

}
