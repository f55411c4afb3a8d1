// Stand-in for the Bukkit server API (org.bukkit.FireworkEffect): the burst of a firework.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class FireworkEffect {
    private final List<Color> colors;

    private FireworkEffect(List<Color> colors) {
        this.colors = Collections.unmodifiableList(new ArrayList<>(colors));
    }

    public static @NotNull Builder builder() {
        return new Builder();
    }

    public @NotNull List<Color> getColors() {
        return colors;
    }

    @Override
    public boolean equals(Object o) {
        // Effects with the same colours in the same order are equal here; Bukkit also compares
        // type, flicker, trail and fade colours.
        return o instanceof FireworkEffect && ((FireworkEffect) o).colors.equals(colors);
    }

    @Override
    public int hashCode() {
        return colors.hashCode();
    }

    @Override
    public String toString() {
        return "FireworkEffect" + colors;
    }

    public static final class Builder {
        private final List<Color> colors = new ArrayList<>();

        Builder() {
        }

        public @NotNull Builder withColor(@NotNull Color color) {
            colors.add(color);
            return this;
        }

        /** A firework effect needs at least one colour. */
        public @NotNull FireworkEffect build() {
            if (colors.isEmpty()) {
                throw new IllegalStateException("Firework effect must have at least one color");
            }
            return new FireworkEffect(colors);
        }
    }
}
