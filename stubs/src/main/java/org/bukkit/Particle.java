// Stand-in for the Bukkit server API (org.bukkit.Particle).
package org.bukkit;

import org.jetbrains.annotations.NotNull;

public enum Particle {
    REDSTONE(DustOptions.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** The type of the data a particle of this kind takes (Void when none). */
    public @NotNull Class<?> getDataType() {
        return dataType;
    }

    /** Colour and size of a redstone dust particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(@NotNull Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public @NotNull Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }

        @Override
        public String toString() {
            return "DustOptions{" + color + ", " + size + "}";
        }
    }
}
