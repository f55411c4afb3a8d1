// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.SquaremapProvider): static access to
// the running squaremap.
package xyz.jpenilla.squaremap.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SquaremapProvider {

    private static volatile Squaremap instance;

    private SquaremapProvider() {
    }

    /** The running squaremap; throws IllegalStateException while squaremap is not loaded. */
    @NotNull
    public static Squaremap get() {
        Squaremap squaremap = instance;
        if (squaremap == null) {
            throw new IllegalStateException("squaremap is not loaded");
        }

        return squaremap;
    }

    /** Set when squaremap is enabled, null when it is disabled. */
    public static void register(@Nullable Squaremap squaremap) {
        instance = squaremap;
    }
}
