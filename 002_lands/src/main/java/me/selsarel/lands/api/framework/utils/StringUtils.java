package me.selsarel.lands.api.framework.utils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Text helpers. The plug-in hands in its own colour handling through {@link #colorize(String)}.
 */
public abstract class StringUtils {

    /**
     * Turns the colour codes of the message into colours.
     */
    public abstract String colorize(String message);

    /**
     * Lower case that does not depend on the server's locale.
     */
    public static @NotNull String toLowerCase(@NotNull String string) {
        return string.toLowerCase(Locale.ROOT);
    }
}
