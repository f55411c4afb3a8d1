// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.marker.Icon): an icon image drawn at a
// point.
package xyz.jpenilla.squaremap.api.marker;

import org.jetbrains.annotations.NotNull;

import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.Point;

public class Icon extends Marker {

    private final Point point;
    private final Key image;
    private final int size;

    Icon(@NotNull Point point, @NotNull Key image, int size) {
        this.point = point;
        this.image = image;
        this.size = size;
    }

    @NotNull
    public Point point() {
        return point;
    }

    /** The key of the image in the icon registry. */
    @NotNull
    public Key image() {
        return image;
    }

    public int size() {
        return size;
    }
}
