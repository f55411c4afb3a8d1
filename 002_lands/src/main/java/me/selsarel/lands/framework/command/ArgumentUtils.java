package me.selsarel.lands.framework.command;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for the raw arguments of a command.
 */
public final class ArgumentUtils {

    private ArgumentUtils() {
    }

    /**
     * The arguments from the index on, joined with single spaces; "" when there are none.
     */
    @NotNull
    public static String joinFrom(@NotNull String[] args, int start) {
        if (start >= args.length) {
            return "";
        }

        return String.join(" ", Arrays.copyOfRange(args, Math.max(start, 0), args.length));
    }
}
