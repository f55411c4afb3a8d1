// Stand-in for Pl3xMap's API (net.pl3x.map.core.markers.layer.Layer): a layer of a world's map,
// with its label and the markers drawn on it.
package net.pl3x.map.core.markers.layer;

import java.util.Collection;
import java.util.function.Supplier;

import net.pl3x.map.core.Keyed;
import net.pl3x.map.core.markers.marker.Marker;

import org.jetbrains.annotations.NotNull;

public abstract class Layer extends Keyed {

    private final Supplier<String> labelSupplier;

    /** The label is asked for each time the map shows it, so it may change. */
    protected Layer(@NotNull String key, @NotNull Supplier<String> labelSupplier) {
        super(key);
        this.labelSupplier = labelSupplier;
    }

    @NotNull
    public String getLabel() {
        return labelSupplier.get();
    }

    @NotNull
    public abstract Collection<Marker<?>> getMarkers();
}
