package me.selsarel.lands.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes error reports to the log: startReport sets one apart from the log around it, report
 * adds a message and the stack trace of the error.
 */
public final class ErrorHandler {

    private ErrorHandler() {
    }

    public static void startReport() {
        LandsLogger.prepareError();
    }

    public static void report(@NotNull String message, @Nullable Throwable error) {
        LandsLogger.error(message, error);
    }
}
