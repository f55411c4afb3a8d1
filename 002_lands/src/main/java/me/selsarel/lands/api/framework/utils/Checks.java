package me.selsarel.lands.api.framework.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Argument checks.
 */
public final class Checks {

    private Checks() {
    }

    /**
     * Returns the object, or throws a NullPointerException naming the argument if it is null.
     */
    public static <T> @NotNull T requireNonNull(@Nullable T object, @NotNull String name) {
        if (object == null) {
            throw new NullPointerException(name + " can't be null");
        }
        return object;
    }
}
