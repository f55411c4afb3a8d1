// Stand-in for dynmap's plug-in class (org.dynmap.bukkit.DynmapPlugin): its single instance, with
// the marker API and the list of players shown on the map.
package org.dynmap.bukkit;

import org.dynmap.PlayerList;
import org.dynmap.markers.MarkerAPI;

public class DynmapPlugin {

    public static DynmapPlugin plugin = new DynmapPlugin();

    public final PlayerList playerList = new PlayerList();

    private final MarkerAPI markerAPI = new MarkerAPI();

    public MarkerAPI getMarkerAPI() {
        return markerAPI;
    }
}
