// Stand-in for dynmap's marker API (org.dynmap.markers.MarkerSet): a layer of the map that holds
// point and area markers, each by its id.
package org.dynmap.markers;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MarkerSet {

    private final String id;
    private final String label;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();
    private final Map<String, AreaMarker> areaMarkers = new ConcurrentHashMap<>();
    private volatile boolean hideByDefault;
    private volatile Boolean labelShow;
    private volatile int layerPriority;

    MarkerSet(@NotNull String id, @NotNull String label) {
        this.id = id;
        this.label = label;
    }

    @NotNull
    public String getMarkerSetID() {
        return id;
    }

    @NotNull
    public String getMarkerSetLabel() {
        return label;
    }

    /**
     * Adds a point marker; null when one with this id exists. markup (label as HTML) and
     * persistent (saved over restarts) are not kept here.
     */
    @Nullable
    public Marker createMarker(@NotNull String id, @NotNull String label, boolean markup, @NotNull String world,
                               double x, double y, double z, @NotNull MarkerIcon icon, boolean persistent) {
        Marker marker = new Marker(id, this, label, world, x, y, z, icon);
        return markers.putIfAbsent(id, marker) == null ? marker : null;
    }

    /** Adds an area marker; null when one with this id exists. */
    @Nullable
    public AreaMarker createAreaMarker(@NotNull String id, @NotNull String label, boolean markup, @NotNull String world,
                                       double[] x, double[] z, boolean persistent) {
        AreaMarker marker = new AreaMarker(id, this, label, world, x, z);
        return areaMarkers.putIfAbsent(id, marker) == null ? marker : null;
    }

    @Nullable
    public Marker findMarker(@NotNull String id) {
        return markers.get(id);
    }

    @Nullable
    public AreaMarker findAreaMarker(@NotNull String id) {
        return areaMarkers.get(id);
    }

    /** A snapshot of the point markers. */
    @NotNull
    public Set<Marker> getMarkers() {
        return new HashSet<>(markers.values());
    }

    /** A snapshot of the area markers. */
    @NotNull
    public Set<AreaMarker> getAreaMarkers() {
        return new HashSet<>(areaMarkers.values());
    }

    void removeMarker(@NotNull Marker marker) {
        markers.remove(marker.getMarkerID(), marker);
    }

    void removeAreaMarker(@NotNull AreaMarker marker) {
        areaMarkers.remove(marker.getMarkerID(), marker);
    }

    public boolean getHideByDefault() {
        return hideByDefault;
    }

    public void setHideByDefault(boolean hideByDefault) {
        this.hideByDefault = hideByDefault;
    }

    /** Whether labels show always (true), only on hover (false) or as the map decides (null). */
    @Nullable
    public Boolean getLabelShow() {
        return labelShow;
    }

    public void setLabelShow(@Nullable Boolean labelShow) {
        this.labelShow = labelShow;
    }

    public int getLayerPriority() {
        return layerPriority;
    }

    public void setLayerPriority(int layerPriority) {
        this.layerPriority = layerPriority;
    }
}
