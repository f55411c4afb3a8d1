package me.selsarel.lands.framework.util;

import java.util.concurrent.TimeUnit;

import me.selsarel.lands.common.message.Message;
import me.selsarel.lands.core.messages.Messages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Times: how long ago a moment was, and durations written for players ("2d 3h") and read from the
 * settings ("1h 30m").
 * <p>
 * Moments are milliseconds since the epoch; durations are seconds unless a unit is given. Units
 * are the letters S (milliseconds), s (seconds), m (minutes), h (hours), d (days) and w (weeks).
 */
public final class TimeFormatter {

    private static final String[] UNITS = {"w", "d", "h", "m", "s"};
    private static final long[] UNIT_SECONDS = {604_800L, 86_400L, 3_600L, 60L, 1L};

    private TimeFormatter() {
    }

    // ---- elapsed time ------------------------------------------------------------------------

    /**
     * Seconds since the moment; 0 for a moment in the future.
     */
    public static long elapsedSince(long millis) {
        return Math.max(0L, (System.currentTimeMillis() - millis) / 1000L);
    }

    public static long secondsSince(long millis) {
        return elapsedSince(millis);
    }

    /**
     * The time since the moment, in the unit, e.g. elapsed(time, "d") for whole days.
     */
    public static long elapsed(long millis, @NotNull String unit) {
        return difference(millis, System.currentTimeMillis(), unit);
    }

    /**
     * The time from one moment to a later one, in the unit; negative when {@code to} is earlier.
     */
    public static long difference(long from, long to, @NotNull String unit) {
        return toUnit(to - from, unit);
    }

    private static long toUnit(long millis, String unit) {
        return switch (unit) {
            case "S" -> millis;
            case "s" -> TimeUnit.MILLISECONDS.toSeconds(millis);
            case "m" -> TimeUnit.MILLISECONDS.toMinutes(millis);
            case "h" -> TimeUnit.MILLISECONDS.toHours(millis);
            case "d" -> TimeUnit.MILLISECONDS.toDays(millis);
            case "w" -> TimeUnit.MILLISECONDS.toDays(millis) / 7L;
            default -> throw new IllegalArgumentException("Unknown time unit: " + unit);
        };
    }

    // ---- reading -----------------------------------------------------------------------------

    /**
     * Reads a duration: a number of seconds, or numbers with units, e.g. "90", "5m", "1h 30m" or
     * "2d12h".
     *
     * @throws IllegalArgumentException when the text is not a duration
     */
    public static long parseSeconds(@NotNull String text) {
        String value = text.trim().replace(" ", "");

        if (value.isEmpty()) {
            throw new IllegalArgumentException("Empty duration");
        }

        if (value.chars().allMatch(Character::isDigit)) {
            return Long.parseLong(value);
        }

        long total = 0L;
        int start = 0;

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            if (Character.isDigit(c)) {
                continue;
            }

            if (i == start) {
                throw new IllegalArgumentException("Invalid duration: " + text);
            }

            long amount = Long.parseLong(value.substring(start, i));
            total += c == 'S' ? TimeUnit.MILLISECONDS.toSeconds(amount) : amount * unitSeconds(Character.toLowerCase(c), text);
            start = i + 1;
        }

        if (start != value.length()) {
            throw new IllegalArgumentException("Invalid duration, a unit is missing: " + text);
        }

        return total;
    }

    private static long unitSeconds(char unit, String text) {
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i].charAt(0) == unit) {
                return UNIT_SECONDS[i];
            }
        }

        throw new IllegalArgumentException("Unknown unit '" + unit + "' in duration: " + text);
    }

    // ---- writing -----------------------------------------------------------------------------

    /**
     * A duration in seconds written for the viewer, with every unit, e.g. "1d 2h 5m 3s".
     */
    @NotNull
    public static String format(@Nullable Object viewer, long seconds) {
        return format(viewer, seconds, UNITS.length, false);
    }

    public static String formatTime(@Nullable Object viewer, long seconds) {
        return format(viewer, seconds);
    }

    public static String formatDuration(@Nullable Object viewer, long seconds) {
        return format(viewer, seconds);
    }

    /**
     * A duration in seconds written for the viewer with at most {@code maxUnits} units, the
     * largest first, e.g. 93784 seconds with 2 units gives "1d 2h". Compact leaves out the spaces.
     * The unit names come from the viewer's language ("time.w", "time.d", "time.h", "time.m",
     * "time.s"), each a text with "{value}", e.g. "{value}d".
     */
    @NotNull
    public static String format(@Nullable Object viewer, long seconds, int maxUnits, boolean compact) {
        long left = Math.max(0L, seconds);
        Messages messages = messagesOf(viewer);
        StringBuilder result = new StringBuilder();
        int used = 0;

        for (int i = 0; i < UNITS.length && used < Math.max(1, maxUnits); i++) {
            long amount = left / UNIT_SECONDS[i];
            left %= UNIT_SECONDS[i];

            // Zero units are left out; "0s" shows only when the duration is zero.
            if (amount == 0 && !(used == 0 && i == UNITS.length - 1)) {
                continue;
            }

            if (used > 0 && !compact) {
                result.append(' ');
            }

            result.append(unitText(messages, UNITS[i], amount));
            used++;
        }

        return result.toString();
    }

    private static String unitText(@Nullable Messages messages, String unit, long amount) {
        if (messages != null) {
            Message message = messages.getMessage("time." + unit);

            if (message != null) {
                return message.getText().replace("{value}", String.valueOf(amount));
            }
        }

        return amount + unit;
    }

    @Nullable
    private static Messages messagesOf(@Nullable Object viewer) {
        try {
            return Messages.getMessages(viewer);
        } catch (IllegalStateException notLoaded) {
            return null;
        }
    }
}
