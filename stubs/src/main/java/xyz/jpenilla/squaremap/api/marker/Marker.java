// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.marker.Marker): something drawn on a
// layer, with its drawing options.
package xyz.jpenilla.squaremap.api.marker;

import org.jetbrains.annotations.NotNull;

import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.Point;

public abstract class Marker {

    private volatile MarkerOptions markerOptions = MarkerOptions.builder().build();

    /** A polygon through the points, closed from the last back to the first. */
    @NotNull
    public static Polygon polygon(@NotNull Point... points) {
        return new Polygon(points);
    }

    /** The registered icon image under the key, drawn size by size blocks, centred on the point. */
    @NotNull
    public static Icon icon(@NotNull Point point, @NotNull Key image, int size) {
        return new Icon(point, image, size);
    }

    @NotNull
    public MarkerOptions markerOptions() {
        return markerOptions;
    }

    @NotNull
    public Marker markerOptions(@NotNull MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
        return this;
    }

    @NotNull
    public Marker markerOptions(@NotNull MarkerOptions.Builder builder) {
        return markerOptions(builder.build());
    }
}
