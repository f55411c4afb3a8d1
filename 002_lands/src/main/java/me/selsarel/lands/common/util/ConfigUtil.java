package me.selsarel.lands.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;

import net.md_5.bungee.api.ChatColor;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text helpers shared by the settings, messages and menus: colour codes, keys, lists and the check
 * of names that players choose.
 */
public final class ConfigUtil {

    private static final char COLOR_CHAR = '\u00A7';
    // "&#RRGGBB" (also "#RRGGBB" right after a colour code) in configured and typed texts.
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern ANY_CODE = Pattern.compile("(?i)[" + COLOR_CHAR + "&][0-9a-fk-orx]|&#[0-9a-f]{6}");
    private static final Pattern FORMAT_CODE = Pattern.compile("(?i)[" + COLOR_CHAR + "&][k-or]");
    // Words a name may not be, as they are sub-commands or stand for the player themself.
    private static final List<String> RESERVED = List.of("all", "none", "wilderness", "here", "me", "help", "list", "create", "delete", "admin");

    private ConfigUtil() {
    }

    // ---- colours -----------------------------------------------------------------------------

    /**
     * Translates "&amp;" colour codes and "&amp;#RRGGBB" hex colours into the server's colour
     * codes. Null gives "".
     */
    @NotNull
    public static String colorize(@Nullable String text) {
        if (text == null) {
            return "";
        }

        Matcher matcher = HEX.matcher(text);
        StringBuilder result = new StringBuilder();

        while (matcher.find()) {
            StringBuilder hex = new StringBuilder().append(COLOR_CHAR).append('x');
            for (char c : matcher.group(1).toCharArray()) {
                hex.append(COLOR_CHAR).append(c);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(hex.toString()));
        }

        matcher.appendTail(result);
        return ChatColor.translateAlternateColorCodes('&', result.toString());
    }

    /**
     * Each line with its colours translated, see {@link #colorize(String)}.
     */
    @NotNull
    public static List<String> colorize(@Nullable List<String> lines) {
        List<String> result = new ArrayList<>();

        if (lines != null) {
            lines.forEach(line -> result.add(colorize(line)));
        }

        return result;
    }

    /**
     * Removes every colour and format code, "&amp;" codes included.
     */
    @NotNull
    public static String stripFormatting(@Nullable String text) {
        if (text == null) {
            return "";
        }

        return ANY_CODE.matcher(HEX.matcher(text).replaceAll("")).replaceAll("");
    }

    /**
     * A chat message typed by a player: colour codes stay as typed, without the server's colour
     * character, so that players cannot colour their messages.
     */
    @NotNull
    public static String formatMessage(@Nullable String message) {
        return sanitize(message);
    }

    /**
     * Removes the server's colour character from a typed text.
     */
    @NotNull
    public static String sanitize(@Nullable String text) {
        return text == null ? "" : text.replace(String.valueOf(COLOR_CHAR), "");
    }

    /**
     * Turns a coloured text into its stored form, with "&amp;" codes instead of the server's
     * colour character, when {@code colors} is true; otherwise the text is stored as it is.
     */
    @NotNull
    public static String encode(@Nullable String text, boolean colors) {
        if (text == null) {
            return "";
        }

        return colors ? text.replace(COLOR_CHAR, '&') : text;
    }

    /**
     * The coloured text of a stored form, see {@link #encode(String, boolean)}.
     */
    @NotNull
    public static String decode(@Nullable String text) {
        return colorize(text);
    }

    /**
     * A name for display: colour codes translated and spaces around it removed. With
     * {@code stored} true, the stored form instead, see {@link #encode(String, boolean)}.
     */
    @NotNull
    public static String formatName(@Nullable String name, boolean stored) {
        String formatted = colorize(name).trim();
        return stored ? encode(formatted, true) : formatted;
    }

    @NotNull
    public static String formatName(@Nullable String name) {
        return formatName(name, false);
    }

    /**
     * The RGB value of a colour, e.g. 0xFF8000 for orange.
     */
    public static int colorToRgb(@NotNull java.awt.Color color) {
        return color.getRGB() & 0xFFFFFF;
    }

    /**
     * A bar of {@code length} symbols, the part done in one colour and the rest in the other,
     * e.g. progress 0.5 with length 4 gives two of each.
     */
    @NotNull
    public static String progressBar(double progress, int length, char symbol, @NotNull ChatColor done, @NotNull ChatColor left) {
        double clamped = Math.max(0D, Math.min(1D, progress));
        int filled = (int) Math.round(clamped * length);
        return done + StringUtils.repeat(String.valueOf(symbol), filled) + left + StringUtils.repeat(String.valueOf(symbol), length - filled);
    }

    /**
     * The roman numeral of a number from 1 to 3999, e.g. 4 gives "IV"; other numbers stay digits.
     */
    @NotNull
    public static String toRoman(int number) {
        if (number < 1 || number > 3999) {
            return String.valueOf(number);
        }

        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] numerals = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < values.length; i++) {
            while (number >= values[i]) {
                number -= values[i];
                result.append(numerals[i]);
            }
        }

        return result.toString();
    }

    // ---- keys --------------------------------------------------------------------------------

    /**
     * Lower case, for comparing names and keys without regard to case. Null gives "".
     */
    @NotNull
    public static String normalize(@Nullable String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }

    /**
     * The lookup key of a name, see {@link #normalize(String)}.
     */
    @NotNull
    public static String toKey(@Nullable String name) {
        return normalize(name);
    }

    /**
     * A key as used in files and permissions: lower case, with "_" for spaces, e.g. "LAND_SPAWN"
     * gives "land_spawn"; dashes stay, as in "sqlite-v2".
     */
    @NotNull
    public static String normalizeKey(@Nullable String key) {
        return normalize(key).trim().replace(' ', '_');
    }

    /**
     * The name of an enum constant written in a file, e.g. "block-break" gives "BLOCK_BREAK".
     */
    @NotNull
    public static String toEnumName(@Nullable String name) {
        return name == null ? "" : name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    /**
     * Adds the values, lower case, to the target.
     */
    public static void addNormalized(@Nullable Collection<String> values, @NotNull Collection<String> target) {
        if (values != null) {
            values.forEach(value -> target.add(normalize(value)));
        }
    }

    /**
     * A modifiable copy of the list with every value lower case.
     */
    @NotNull
    public static List<String> normalizeList(@Nullable List<String> values) {
        List<String> list = new ArrayList<>();
        addNormalized(values, list);
        return list;
    }

    /**
     * A value read from a file as a modifiable list of texts; a single value gives a list of one,
     * null an empty list.
     */
    @NotNull
    public static List<String> toStringList(@Nullable Object value) {
        List<String> list = new ArrayList<>();

        if (value instanceof Collection<?> values) {
            values.forEach(each -> {
                if (each != null) {
                    list.add(each.toString());
                }
            });
        } else if (value instanceof Object[] array) {
            for (Object each : array) {
                if (each != null) {
                    list.add(each.toString());
                }
            }
        } else if (value != null) {
            list.add(value.toString());
        }

        return list;
    }

    // ---- texts -------------------------------------------------------------------------------

    /**
     * Replaces each placeholder with the value at the same index. Missing values leave their
     * placeholder; null values count as "".
     */
    @Contract("null, _, _ -> !null")
    @NotNull
    public static String replace(@Nullable String text, @Nullable String[] placeholders, @Nullable String[] values) {
        if (text == null) {
            return "";
        }

        if (placeholders == null || values == null) {
            return text;
        }

        int length = Math.min(placeholders.length, values.length);
        String[] keys = new String[length];
        String[] replacements = new String[length];

        for (int i = 0; i < length; i++) {
            keys[i] = placeholders[i] == null ? "" : placeholders[i];
            replacements[i] = values[i] == null ? "" : values[i];
        }

        return StringUtils.replaceEach(text, keys, replacements);
    }

    /**
     * The values joined with ", " in the viewer's language, or the language's "value.none" text
     * when there are none.
     */
    @NotNull
    public static String formatList(@Nullable Object viewer, @Nullable Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return Messages.getMessages(viewer).getString("value.none");
        }

        return String.join(ChatColor.GRAY + ", ", values);
    }

    /**
     * Cuts the text to at most {@code length} characters.
     */
    @NotNull
    public static String truncate(@Nullable String text, int length) {
        if (text == null) {
            return "";
        }

        return text.length() <= length ? text : text.substring(0, Math.max(0, length));
    }

    /**
     * Breaks the text into lines of at most {@code width} visible characters, at spaces where it
     * can; each line keeps the colours of the line before it.
     */
    @NotNull
    public static List<String> wrap(@Nullable String text, int width) {
        List<String> lines = new ArrayList<>();

        if (text == null || text.isEmpty()) {
            return lines;
        }

        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            int visible = 0;

            for (String word : paragraph.split(" ")) {
                int length = stripFormatting(word).length();

                if (visible > 0 && visible + 1 + length > width) {
                    lines.add(line.toString());
                    line = new StringBuilder(org.bukkit.ChatColor.getLastColors(line.toString()));
                    visible = 0;
                }

                if (visible > 0) {
                    line.append(' ');
                    visible++;
                }

                line.append(word);
                visible += length;
            }

            lines.add(line.toString());
        }

        return lines;
    }

    // ---- names -------------------------------------------------------------------------------

    /**
     * Checks a name a player chose, with numbers allowed and without the reserved words check.
     */
    @NotNull
    public static LandResult<String> validateName(@Nullable String name, boolean colors, boolean formatting, int maxLength, int maxTotalLength) {
        return validateName(name, colors, formatting, maxLength, maxTotalLength, true, false);
    }

    /**
     * Checks a name a player chose. On success the value is the name with its colours translated.
     *
     * @param colors         whether colour codes are allowed
     * @param formatting     whether format codes (bold, italic...) are allowed
     * @param maxLength      the most visible characters
     * @param maxTotalLength the most characters with the colour codes
     * @param numbers        whether digits are allowed
     * @param reserved       whether the reserved words (sub-command names and the like) are refused
     */
    @NotNull
    public static LandResult<String> validateName(@Nullable String name, boolean colors, boolean formatting, int maxLength, int maxTotalLength,
                                                  boolean numbers, boolean reserved) {
        if (name == null || stripFormatting(name).isBlank()) {
            return new LandResult<>(ResultType.FAILURE, "general.name.empty", null, null, null);
        }

        if (!colors && ANY_CODE.matcher(FORMAT_CODE.matcher(name).replaceAll("")).find()) {
            return new LandResult<>(ResultType.FAILURE, "general.name.color", null, null, null);
        }

        if (!formatting && FORMAT_CODE.matcher(name).find()) {
            return new LandResult<>(ResultType.FAILURE, "general.name.format", null, null, null);
        }

        String visible = stripFormatting(name);

        if (visible.length() > maxLength || name.length() > maxTotalLength) {
            return new LandResult<>(ResultType.FAILURE, "general.name.length", new String[]{"{max}"}, new String[]{String.valueOf(Math.min(maxLength, maxTotalLength))}, null);
        }

        for (char c : visible.toCharArray()) {
            // Line breaks and other control characters never; digits only where allowed.
            if (Character.isISOControl(c) || (!numbers && Character.isDigit(c))) {
                return new LandResult<>(ResultType.FAILURE, "general.name.characters", new String[]{"{character}"}, new String[]{String.valueOf(c)}, null);
            }
        }

        if (reserved && RESERVED.contains(normalize(visible.trim()))) {
            return new LandResult<>(ResultType.FAILURE, "general.name.reserved", new String[]{"{name}"}, new String[]{visible}, null);
        }

        return new LandResult<>(colorize(name));
    }
}
