// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.marker.Polygon): a filled polygon.
package xyz.jpenilla.squaremap.api.marker;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import xyz.jpenilla.squaremap.api.Point;

public class Polygon extends Marker {

    /**
     * This stub holds one outline only, without squaremap's negative-space holes.
     */
    private final List<Point> points;

    Polygon(@NotNull Point... points) {
        this.points = List.of(points);
    }

    @NotNull
    public List<Point> points() {
        return points;
    }
}
