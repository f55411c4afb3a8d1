// Stand-in for the Bukkit server API (org.bukkit.ChatColor): the legacy colour and format codes.
package org.bukkit;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'),
    DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    MAGIC('k', true), BOLD('l', true), STRIKETHROUGH('m', true), UNDERLINE('n', true), ITALIC('o', true), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP_COLOR = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;
    private final boolean format;
    private final String text;

    ChatColor(char code) {
        this(code, false);
    }

    ChatColor(char code, boolean format) {
        this.code = code;
        this.format = format;
        this.text = new String(new char[]{COLOR_CHAR, code});
    }

    public char getChar() {
        return code;
    }

    public boolean isFormat() {
        return format;
    }

    public boolean isColor() {
        return !format && this != RESET;
    }

    @Override
    public String toString() {
        return text;
    }

    public static @Nullable ChatColor getByChar(char code) {
        for (ChatColor color : values()) {
            // The code is lower-cased first, so 'A' gives GREEN here, unlike Bukkit, whose
            // getByChar gives null for an upper-case code.
            if (color.code == Character.toLowerCase(code)) {
                return color;
            }
        }
        return null;
    }

    public static @Nullable String stripColor(@Nullable String input) {
        return input == null ? null : STRIP_COLOR.matcher(input).replaceAll("");
    }

    /** Replaces altColorChar followed by a valid code with the colour character, e.g. "&a" → "§a". */
    public static @NotNull String translateAlternateColorCodes(char altColorChar, @NotNull String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) > -1) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** The colour and the formats after it that are in force at the end of the input. */
    public static @NotNull String getLastColors(@NotNull String input) {
        StringBuilder result = new StringBuilder();
        // Hex colours written as §x followed by six §-digit pairs are not read as one colour here,
        // unlike Bukkit's getLastColors, which keeps them whole.
        for (int index = input.length() - 2; index >= 0; index--) {
            if (input.charAt(index) == COLOR_CHAR) {
                ChatColor color = getByChar(input.charAt(index + 1));
                if (color != null) {
                    result.insert(0, color);
                    if (color.isColor() || color == RESET) {
                        break;
                    }
                }
            }
        }
        return result.toString();
    }
}
