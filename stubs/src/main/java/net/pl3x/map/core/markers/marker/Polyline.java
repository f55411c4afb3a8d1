// Stand-in for Pl3xMap's API (net.pl3x.map.core.markers.marker.Polyline): a line through points in
// order.
package net.pl3x.map.core.markers.marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pl3x.map.core.markers.Point;

import org.jetbrains.annotations.NotNull;

public class Polyline extends Marker<Polyline> {

    private final List<Point> points = new ArrayList<>();

    public Polyline(@NotNull String key, @NotNull Point... points) {
        super(key);
        this.points.addAll(Arrays.asList(points));
    }

    /** Adds the point at the end of the line and returns this line. */
    @NotNull
    public Polyline addPoint(@NotNull Point point) {
        points.add(point);
        return this;
    }

    @NotNull
    public List<Point> getPoints() {
        return new ArrayList<>(points);
    }
}
