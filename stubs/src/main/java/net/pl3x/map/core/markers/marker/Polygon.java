// Stand-in for Pl3xMap's API (net.pl3x.map.core.markers.marker.Polygon): a filled area bounded by
// closed lines.
package net.pl3x.map.core.markers.marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Polygon extends Marker<Polygon> {

    private final List<Polyline> polylines;

    public Polygon(@NotNull String key, @NotNull Collection<Polyline> polylines) {
        super(key);
        this.polylines = new ArrayList<>(polylines);
    }

    @NotNull
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }
}
