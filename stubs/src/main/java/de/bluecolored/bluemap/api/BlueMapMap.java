// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.BlueMapMap): one rendered map of a world,
// with the marker sets shown on it, by id.
package de.bluecolored.bluemap.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.bluecolored.bluemap.api.markers.MarkerSet;

import org.jetbrains.annotations.NotNull;

public class BlueMapMap {

    private final String id;
    private final BlueMapWorld world;
    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

    BlueMapMap(@NotNull String id, @NotNull BlueMapWorld world) {
        this.id = id;
        this.world = world;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public BlueMapWorld getWorld() {
        return world;
    }

    /** The marker sets of the map; changes to it change what the map shows. */
    @NotNull
    public Map<String, MarkerSet> getMarkerSets() {
        return markerSets;
    }
}
