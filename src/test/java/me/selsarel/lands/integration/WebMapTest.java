/*
 * Checks that lands reach the four web-map plugins, all started once for the class in setUp.
 * markers() snapshots one marker count per map, in the order dynmap, BlueMap, squaremap, Pl3xMap.
 * The tests compare these counts with a snapshot taken before they act, never with fixed numbers.
 * maxX reads how far east one land's dynmap areas reach, so a claim made after creation can be
 * told apart before and after the sync task runs.
 */
package me.selsarel.lands.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.bluecolored.bluemap.api.BlueMapAPI;

import me.selsarel.lands.task.Configured;

import net.pl3x.map.core.Pl3xMap;
import net.pl3x.map.core.markers.layer.Layer;

import org.dynmap.bukkit.DynmapPlugin;
import org.dynmap.markers.AreaMarker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import xyz.jpenilla.squaremap.api.LayerProvider;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.SquaremapProvider;

/**
 * The web maps (dynmap, BlueMap, squaremap, Pl3xMap): a land shows as markers on each when it is
 * created and goes when deleted; the web-map sync task redraws changed claims.
 */
class WebMapTest extends Configured {

    @BeforeAll
    static void setUp() throws Exception {
        // Runs once for the class, so both tests share the same server and the same marker sets.
        startWith(Map.of(), "dynmap", "BlueMap", "squaremap", "Pl3xMap");
    }

    /** The markers each map shows, by map. */
    private static List<Integer> markers() {
        List<Integer> counts = new ArrayList<>();
        counts.add(DynmapPlugin.plugin.getMarkerAPI().getMarkerSet("me.selsarel.lands").getAreaMarkers().size());
        // BlueMap keeps marker sets per map; a map without this set counts as 0, and the counts of
        // all maps are summed.
        counts.add(BlueMapAPI.getInstance().get().getMaps().stream().map(map -> map.getMarkerSets().get("me.selsarel.lands"))
                .mapToInt(set -> set == null ? 0 : set.getMarkers().size()).sum());
        int square = 0;
        for (MapWorld world : SquaremapProvider.get().mapWorlds()) {
            for (LayerProvider layer : world.layerRegistry().entries().values()) {
                // Only SimpleLayerProvider layers expose their markers; any other layer adds 0 to
                // the squaremap count.
                square += layer instanceof SimpleLayerProvider ? ((SimpleLayerProvider) layer).registeredMarkers().size() : 0;
            }
        }
        counts.add(square);
        int pl3x = 0;
        for (net.pl3x.map.core.world.World world : Pl3xMap.api().getWorldRegistry().values()) {
            for (Layer layer : world.getLayerRegistry().values()) {
                // Every layer of every Pl3xMap world is counted, so the number only means
                // something next to the earlier snapshot.
                pl3x += layer.getMarkers().size();
            }
        }
        counts.add(pl3x);
        return counts;
    }

    /** The east edge of the land's dynmap markers. */
    private static double maxX(String land) {
        // The land's dynmap marker ids start with its id and an underscore; markers of other lands
        // don't match this prefix.
        String prefix = plugin.getDatabase().getLandByName(land).getId() + "_";
        // Starts at 0, so a land with no matching marker yields 0.
        double maxX = 0;
        for (AreaMarker marker : DynmapPlugin.plugin.getMarkerAPI().getMarkerSet("me.selsarel.lands").getAreaMarkers()) {
            // The prefix test sits in the loop condition, so the corners of another land's marker
            // are never read.
            for (int i = 0; marker.getMarkerID().startsWith(prefix) && i < marker.getCornerCount(); i++) {
                maxX = Math.max(maxX, marker.getCornerX(i));
            }
        }
        return maxX;
    }

    @Test
    void landShowsOnEveryMapUntilDeleted() {
        assertEquals(4, plugin.webMaps.size(), plugin.webMaps.toString());
        // Baseline per map, taken before the land exists.
        List<Integer> before = markers();
        StandInPlayer owner = join("Mapper");
        owner.move(8, 64, 8);
        say(owner, "/lands create Mapped");
        // Forty ticks and then rest() come before counting, so the work the create schedules can
        // reach the maps.
        server.tick(40);
        rest();

        List<Integer> shown = markers();
        // Index i follows the order of markers(): 0 dynmap, 1 BlueMap, 2 squaremap, 3 Pl3xMap;
        // each map must gain on its own.
        for (int i = 0; i < 4; i++) {
            assertTrue(shown.get(i) > before.get(i), "map " + i + ": " + before + " -> " + shown);
        }
        // dynmap labels the land's area with its name
        assertTrue(DynmapPlugin.plugin.getMarkerAPI().getMarkerSet("me.selsarel.lands").getAreaMarkers().stream()
                .anyMatch(marker -> marker.getLabel().equals("Mapped")));

        say(owner, "/lands delete Mapped confirm");
        server.tick(40);
        rest();
        // The list equality compares all four counts, so every map must drop back to exactly its
        // baseline.
        assertEquals(before, markers());
    }

    @Test
    void syncTaskRedrawsChangedClaims() throws Exception {
        StandInPlayer owner = join("Grower");
        // Block x 10 * 16 + 8 = 168 lies in chunk 10, which spans x 160 to 175.
        owner.move(10 * 16 + 8, 64, 8);
        say(owner, "/lands create Grown");
        server.tick(40);
        rest();
        // Block x 11 * 16 + 8 = 184 lies in chunk 11, which spans x 176 to 191.
        owner.move(11 * 16 + 8, 64, 8);
        say(owner, "/lands claim");
        // The claim is not redrawn at once: the marker still ends at 176, the east edge of chunk
        // 10 alone.
        assertEquals(176, maxX("Grown"));

        // Runs the updater task directly instead of waiting for its schedule.
        runOnExecutor(plugin.getWebMapUpdaterTask());

        // the marker of the land spans both chunks: x from 160 to 192
        assertEquals(192, maxX("Grown"));
    }
}
