// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.MarkerSet): a group of markers
// that the map's viewer can show or hide as one; the markers are kept by id.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class MarkerSet {

    private final String label;
    private final boolean toggleable;
    private final boolean defaultHidden;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    public MarkerSet(@NotNull String label, boolean toggleable, boolean defaultHidden) {
        this.label = label;
        this.toggleable = toggleable;
        this.defaultHidden = defaultHidden;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    public boolean isToggleable() {
        return toggleable;
    }

    public boolean isDefaultHidden() {
        return defaultHidden;
    }

    /** The markers by id; changes to it change what the set shows. */
    @NotNull
    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public static class Builder {

        private String label;
        private boolean toggleable = true;
        private boolean defaultHidden;

        public Builder label(@NotNull String label) {
            this.label = label;
            return this;
        }

        public Builder toggleable(boolean toggleable) {
            this.toggleable = toggleable;
            return this;
        }

        public Builder defaultHidden(boolean defaultHidden) {
            this.defaultHidden = defaultHidden;
            return this;
        }

        /** Builds the set; the label must be set. */
        @NotNull
        public MarkerSet build() {
            if (label == null) {
                throw new IllegalStateException("A marker set needs a label");
            }

            return new MarkerSet(label, toggleable, defaultHidden);
        }
    }
}
