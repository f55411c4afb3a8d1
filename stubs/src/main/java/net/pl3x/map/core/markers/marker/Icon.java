// Stand-in for Pl3xMap's API (net.pl3x.map.core.markers.marker.Icon): an icon image drawn at a
// point.
package net.pl3x.map.core.markers.marker;

import net.pl3x.map.core.markers.Point;

import org.jetbrains.annotations.NotNull;

public class Icon extends Marker<Icon> {

    private final Point point;
    private final String image;
    private final double size;

    public Icon(@NotNull String key, @NotNull Point point, @NotNull String image, double size) {
        super(key);
        this.point = point;
        this.image = image;
        this.size = size;
    }

    @NotNull
    public Point getPoint() {
        return point;
    }

    /** The key of the image in the icon registry. */
    @NotNull
    public String getImage() {
        return image;
    }

    public double getSize() {
        return size;
    }
}
