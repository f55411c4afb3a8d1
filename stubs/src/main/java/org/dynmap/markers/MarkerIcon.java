// Stand-in for dynmap's marker API (org.dynmap.markers.MarkerIcon): an icon that point markers are
// drawn with, by id.
package org.dynmap.markers;

import org.jetbrains.annotations.NotNull;

public class MarkerIcon {

    private final String id;
    private final String label;

    MarkerIcon(@NotNull String id, @NotNull String label) {
        this.id = id;
        this.label = label;
    }

    @NotNull
    public String getMarkerIconID() {
        return id;
    }

    @NotNull
    public String getMarkerIconLabel() {
        return label;
    }
}
