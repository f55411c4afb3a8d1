// Stand-in for Pl3xMap's API (net.pl3x.map.core.markers.option.Fill): how an area is filled: its
// color (0xAARRGGBB) and the rule that decides which parts are inside.
package net.pl3x.map.core.markers.option;

import org.jetbrains.annotations.NotNull;

public class Fill {

    public enum Type {
        /** Inside where a ray crosses the border an odd number of times. */
        EVENODD,
        /** Inside where the border winds around the point a non-zero number of times. */
        NONZERO
    }

    private final int color;
    private final Type type;

    public Fill(int color, @NotNull Type type) {
        this.color = color;
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    @NotNull
    public Type getType() {
        return type;
    }
}
