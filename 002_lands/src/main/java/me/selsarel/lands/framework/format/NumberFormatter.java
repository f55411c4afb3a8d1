package me.selsarel.lands.framework.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Numbers and amounts of money written for players: grouped thousands and at most two decimals,
 * e.g. 12345.5 gives "12,345.5".
 */
public final class NumberFormatter {

    private static final String[] SUFFIXES = {"", "k", "M", "B", "T"};

    private NumberFormatter() {
    }

    private static DecimalFormat pattern(String pattern) {
        // A new format per call: DecimalFormat is not thread-safe.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    @NotNull
    public static String format(double number) {
        return pattern("#,##0.##").format(number);
    }

    /**
     * A short form of large numbers, e.g. 1500 gives "1.5k" and 2300000 gives "2.3M".
     */
    @NotNull
    public static String formatShort(double number) {
        double value = Math.abs(number);
        int index = 0;

        while (value >= 1000D && index < SUFFIXES.length - 1) {
            value /= 1000D;
            index++;
        }

        return (number < 0 ? "-" : "") + pattern("0.#").format(value) + SUFFIXES[index];
    }

    /**
     * Rounds half up to two decimals, e.g. 1.005 gives 1.01.
     */
    public static double round(double number) {
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            return number;
        }

        return BigDecimal.valueOf(number).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
