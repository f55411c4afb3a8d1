// Stand-in for Pl3xMap's API (net.pl3x.map.core.markers.layer.SimpleLayer): a layer that holds the
// markers added to it, by marker key.
package net.pl3x.map.core.markers.layer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.pl3x.map.core.markers.marker.Marker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleLayer extends Layer {

    private final Map<String, Marker<?>> markers = new ConcurrentHashMap<>();

    public SimpleLayer(@NotNull String key, @NotNull Supplier<String> labelSupplier) {
        super(key, labelSupplier);
    }

    /** Adds the marker under its key, replacing one with the same key. */
    public void addMarker(@NotNull Marker<?> marker) {
        markers.put(marker.getKey(), marker);
    }

    @Nullable
    public Marker<?> removeMarker(@NotNull String key) {
        return markers.remove(key);
    }

    public void clearMarkers() {
        markers.clear();
    }

    /** A snapshot of the markers by key, so callers may remove markers while they walk it. */
    @NotNull
    public Map<String, Marker<?>> registeredMarkers() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(markers));
    }

    @NotNull
    @Override
    public Collection<Marker<?>> getMarkers() {
        return new ArrayList<>(markers.values());
    }
}
