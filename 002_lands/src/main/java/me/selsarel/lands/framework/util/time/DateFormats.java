package me.selsarel.lands.framework.util.time;

import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.settings.LandsConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The time zone and the date formats of the plug-in. The zone is read by {@link #load()} from
 * "general.date-format.timezone" in config.yml (a zone id such as "Europe/Berlin"); empty means
 * the server's zone.
 */
public final class DateFormats {

    private static volatile ZoneId zoneId = ZoneId.systemDefault();

    private DateFormats() {
    }

    /**
     * Reads the time zone from the configuration; an unknown zone is logged and the server's zone
     * is used.
     */
    public static void load() {
        String zone = LandsConfig.getInstance().getString("general.date-format.timezone").trim();

        if (zone.isEmpty()) {
            zoneId = ZoneId.systemDefault();
            return;
        }

        try {
            zoneId = ZoneId.of(zone);
        } catch (DateTimeException e) {
            zoneId = ZoneId.systemDefault();
            LandsLogger.warning("Unknown time zone at general.date-format.timezone: " + zone + ". Using the server's time zone " + zoneId.getId() + ".");
        }
    }

    @NotNull
    public static ZoneId getZoneId() {
        return zoneId;
    }

    @NotNull
    public static TimeZone getTimeZone() {
        return TimeZone.getTimeZone(zoneId);
    }

    /**
     * A date format of the pattern in the viewer's language and the plug-in's time zone.
     */
    @NotNull
    public static SimpleDateFormat getFormat(@Nullable Object viewer, @NotNull String pattern) {
        Locale locale;

        try {
            locale = Locale.forLanguageTag(Messages.getMessages(viewer).getLanguageTag());
        } catch (IllegalStateException notLoaded) {
            locale = Locale.ENGLISH;
        }

        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(getTimeZone());
        return format;
    }
}
