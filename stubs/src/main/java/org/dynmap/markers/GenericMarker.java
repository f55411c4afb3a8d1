// Stand-in for dynmap's marker API (org.dynmap.markers.GenericMarker): what every marker has: an
// id in its set, a label, a description shown on click, and its world.
package org.dynmap.markers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GenericMarker {

    private final String id;
    private final MarkerSet markerSet;
    private volatile String label;
    private volatile String world;
    private volatile String description;

    GenericMarker(@NotNull String id, @NotNull MarkerSet markerSet, @NotNull String label, @NotNull String world) {
        this.id = id;
        this.markerSet = markerSet;
        this.label = label;
        this.world = world;
    }

    @NotNull
    public String getMarkerID() {
        return id;
    }

    @NotNull
    public MarkerSet getMarkerSet() {
        return markerSet;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    public void setLabel(@NotNull String label) {
        this.label = label;
    }

    @NotNull
    public String getWorld() {
        return world;
    }

    void setWorld(@NotNull String world) {
        this.world = world;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    /** Removes the marker from its set. */
    public abstract void deleteMarker();
}
