/*
 * Formats dates, times and expiry values for display and reads elapsed durations, mostly through
 * configured patterns resolved per player by DateFormats and its time zone. formatHour builds a
 * Date and hands it to formatTime, while applyDateFormats loads the shared DateFormats settings
 * and logs any failure instead of throwing it.
 */
package me.selsarel.lands.util;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.framework.util.time.DateFormats;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.settings.LandsConfig;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.jetbrains.annotations.Nullable;

public class DateUtils {

    /**
     * Zero or negative time means no expiry and yields the localized "never" text; any positive
     * value goes to TimeFormatter with the player's settings.
     */
    public static String formatExpiry(@Nullable final PlayerData landPlayer, final long time) {
        return time > 0 ? TimeFormatter.format(landPlayer, time) : GuiLocale.getInstance().getString("never");
    }

    /**
     * Measures from time up to now with a commons-lang period pattern, e.g. pattern "m" over 90
     * minutes gives "90" because units missing from the pattern roll into minutes; the pattern
     * must yield digits only, or parseLong throws NumberFormatException.
     */
    public static long getDurationIn(final long time, final String format) {
        return Long.parseLong(DurationFormatUtils.formatPeriod(time, System.currentTimeMillis(), format));
    }

    public static String formatDate(@Nullable final PlayerData landPlayer, final Date date) {
        return DateFormats.getFormat(landPlayer, LandsConfig.getInstance().getString("general.date-format.general")).format(date);
    }

    /**
     * Uses the JVM default locale and time zone, not the configured ones, and builds a new
     * formatter on each call.
     */
    public static String formatWithPattern(final Date date, final String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Keeps only the language part of the default message tag, so "en-US" becomes the locale "en".
     */
    public static Locale getLocale() {
        return Locale.forLanguageTag(Messages.getDefault().getLanguageTag().split("-")[0]);
    }

    public static String formatInboxDate(@Nullable final PlayerData landPlayer, final long date) {
        return DateFormats.getFormat(landPlayer, LandsConfig.getInstance().getString("general.date-format.inbox")).format(new Date(date));
    }

    /**
     * True for any command except "BM", compared in any letter case.
     */
    public static boolean isNotBm(final String cmd) {
        return !cmd.equalsIgnoreCase("BM");
    }

    public static LocalTime getLocalTimeNow() {
        return LocalTime.now(DateFormats.getZoneId());
    }

    /**
     * Builds today's date in the configured zone at the given hour, with minutes, seconds and
     * milliseconds zeroed, so 14 formats as 14:00 under the time pattern; Calendar is lenient by
     * default, so 25 rolls over to 01:00 the next day.
     */
    public static String formatHour(@Nullable final PlayerData landPlayer, final int hours) {
        final Calendar time = Calendar.getInstance(DateFormats.getTimeZone());
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.set(Calendar.HOUR_OF_DAY, hours);
        return formatTime(landPlayer, time.getTime());
    }

    public static String formatTime(@Nullable final PlayerData landPlayer, final Date date) {
        return DateFormats.getFormat(landPlayer, LandsConfig.getInstance().getString("general.date-format.time")).format(date);
    }

    public static void applyDateFormats() {
        try {
            DateFormats.load();
        } catch (final Throwable ex) {
            LandsLogger.error("Error while setting date format properties. Please review your config.", ex);
        }
    }

}
