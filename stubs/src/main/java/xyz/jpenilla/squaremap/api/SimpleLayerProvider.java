// Stand-in for squaremap's API (xyz.jpenilla.squaremap.api.SimpleLayerProvider): a layer that holds
// the markers added to it, by key.
package xyz.jpenilla.squaremap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.jpenilla.squaremap.api.marker.Marker;

public class SimpleLayerProvider implements LayerProvider {

    private final String label;
    private final boolean showControls;
    private final boolean defaultHidden;
    private final int layerPriority;
    private final int zIndex;
    private final Map<Key, Marker> markers = new ConcurrentHashMap<>();

    private SimpleLayerProvider(Builder builder) {
        this.label = builder.label;
        this.showControls = builder.showControls;
        this.defaultHidden = builder.defaultHidden;
        this.layerPriority = builder.layerPriority;
        this.zIndex = builder.zIndex;
    }

    @NotNull
    public static Builder builder(@NotNull String label) {
        return new Builder(label);
    }

    /** Adds the marker, replacing one with the same key. */
    public void addMarker(@NotNull Key key, @NotNull Marker marker) {
        markers.put(key, marker);
    }

    @Nullable
    public Marker removeMarker(@NotNull Key key) {
        return markers.remove(key);
    }

    public void clearMarkers() {
        markers.clear();
    }

    /** A snapshot of the markers by key, so callers may remove markers while they walk it. */
    @NotNull
    public Map<Key, Marker> registeredMarkers() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(markers));
    }

    @NotNull
    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean showControls() {
        return showControls;
    }

    @Override
    public boolean defaultHidden() {
        return defaultHidden;
    }

    @Override
    public int layerPriority() {
        return layerPriority;
    }

    @Override
    public int zIndex() {
        return zIndex;
    }

    @NotNull
    @Override
    public Collection<Marker> getMarkers() {
        return new ArrayList<>(markers.values());
    }

    public static final class Builder {

        private final String label;
        private boolean showControls = true;
        private boolean defaultHidden;
        private int layerPriority = 99;
        private int zIndex = 99;

        private Builder(String label) {
            this.label = label;
        }

        public Builder showControls(boolean showControls) {
            this.showControls = showControls;
            return this;
        }

        public Builder defaultHidden(boolean defaultHidden) {
            this.defaultHidden = defaultHidden;
            return this;
        }

        public Builder layerPriority(int layerPriority) {
            this.layerPriority = layerPriority;
            return this;
        }

        public Builder zIndex(int zIndex) {
            this.zIndex = zIndex;
            return this;
        }

        @NotNull
        public SimpleLayerProvider build() {
            return new SimpleLayerProvider(this);
        }
    }
}
