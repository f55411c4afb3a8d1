// Stand-in for dynmap's marker API (org.dynmap.markers.MarkerAPI): the marker sets and icons of
// the map, in memory. The icon "default" always exists, as on dynmap.
package org.dynmap.markers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MarkerAPI {

    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();
    private final Map<String, MarkerIcon> icons = new ConcurrentHashMap<>();

    public MarkerAPI() {
        createMarkerIcon("default", "Default");
    }

    @Nullable
    public MarkerSet getMarkerSet(@NotNull String id) {
        return markerSets.get(id);
    }

    /**
     * Makes a new marker set; null when a set with this id exists. iconLimit (the icons its
     * markers may use, null for any) and persistent (saved over restarts) are not kept here.
     */
    @Nullable
    public MarkerSet createMarkerSet(@NotNull String id, @NotNull String label, @Nullable Set<MarkerIcon> iconLimit, boolean persistent) {
        MarkerSet set = new MarkerSet(id, label);
        return markerSets.putIfAbsent(id, set) == null ? set : null;
    }

    @Nullable
    public MarkerIcon getMarkerIcon(@NotNull String id) {
        return icons.get(id);
    }

    /** Adds an icon; null when an icon with this id exists. */
    @Nullable
    public MarkerIcon createMarkerIcon(@NotNull String id, @NotNull String label) {
        MarkerIcon icon = new MarkerIcon(id, label);
        return icons.putIfAbsent(id, icon) == null ? icon : null;
    }
}
