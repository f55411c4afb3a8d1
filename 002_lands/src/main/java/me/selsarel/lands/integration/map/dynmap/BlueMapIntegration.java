/*
 * Mirrors claimed lands onto BlueMap maps as markers kept in a per-map marker set. The constructor
 * reads the 3D setting and registers initMaps as BlueMap's enable callback. initMaps puts a fresh
 * set on each map of each claim world, marks the integration ready, then runs the web map sync
 * task if one exists. createArea, addSpawnMarker, removeArea, removeMarker and removeStaleMarkers
 * all fetch the BlueMap instance, find that set through getMarkerSet, and skip maps that lack it.
 * Markers are keyed by string ids, and a marker already stored under an id is updated in place
 * rather than rebuilt.
 */
package me.selsarel.lands.integration.map.dynmap;

import com.flowpowered.math.vector.Vector2d;
import com.flowpowered.math.vector.Vector3d;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.ExtrudeMarker;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.integration.map.WebMapIntegration;
import me.selsarel.lands.integration.webmap.sync.WebMapSync;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.impl.nation.NationImpl;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * BlueMap integration. Markers live in a marker set stored under "me.selsarel.lands" on each
 * map of a claim world. That set exists only after initMaps has run.
 */
public class BlueMapIntegration extends WebMapIntegration {
    /**
     * Read once in the constructor: when true, createArea builds ExtrudeMarkers spanning the
     * container's min to max Y; when false, flat ShapeMarkers at markerHeight.
     */
    private final boolean use3D;
    /**
     * Set only in initMaps' finally block, so it stays false until BlueMap has enabled or
     * isReady(true) has found an instance.
     */
    private boolean ready = false;

    public BlueMapIntegration() {
        this.use3D = Lands.getPlugin().getWebConfig().getBoolean(configPath("land.3d"));
        BlueMapAPI.onEnable(this::initMaps);
    }

    /**
     * Each run puts a new, empty set under the same key, replacing any set from an earlier run
     * together with the markers it held.
     */
    private void initMaps(BlueMapAPI api) {
        try {
            for (World world : Bukkit.getWorlds()) {
                // Non-claim worlds get no set, so getMarkerSet returns null on their maps and
                // every marker method passes them by.
                if(!LandsConfig.isClaimWorld(world)) {
                    continue;
                }

                // Worlds BlueMap does not know yield an empty Optional and are skipped. Every map
                // of a world gets its own set, so each marker must be placed once per map.
                api.getWorld(world).ifPresent(blueWorld -> blueWorld.getMaps().forEach(map -> {
                    MarkerSet set = MarkerSet.builder().label(layerLabel).toggleable(true).defaultHidden(hiddenByDefault).build();
                    map.getMarkerSets().put("me.selsarel.lands", set);
                }));
            }

            LandsLogger.info("BlueMap is ready now.");
        } finally {
            // Runs even if set creation throws, so isReady(true) stops retrying after the first
            // attempt, whatever its outcome.
            this.ready = true;
            WebMapSync task = Lands.getPlugin().getWebMapUpdaterTask();
            // The updater task may not exist yet; when it does, running it here lets markers be
            // pushed as soon as the sets exist.
            if (task != null) {
                task.run();
            }
        }
    }

    @Override
    @NotNull
    protected List<?> createShapeMarkers(@NotNull String s, @NotNull Shape shape) {
        return null;
    }

    @Override
    public String getProviderName() {
        return "BlueMap";
    }

    @Override
    public void hidePlayer(Player player) {

    }

    @Override
    public boolean isReady(boolean initialize) {
        if (this.ready) {
            return true;
        }

        // If BlueMap is already enabled, initMaps runs synchronously here and the method then
        // returns true. With no instance it stays false.
        if (initialize) {
            BlueMapAPI.getInstance().ifPresent(this::initMaps);
        }

        return this.ready;
    }

    @Override
    public void reset() {

    }

    @Override
    public void showPlayer(UUID uuid) {

    }

    @Override
    protected Collection<Object> createArea(
            ClaimedLand land,
            LandContainer container,
            double[] x,
            double[] z,
            String name,
            String identifier) {

        // Returns null, not an empty collection, when BlueMap is not loaded or does not know the
        // container's world.
        BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) {
            return null;
        }

        Optional<BlueMapWorld> world = api.getWorld(container.getWorldInternal().getWorld().getUID());
        if (!world.isPresent()) {
            return null;
        }

        // x and z are parallel corner arrays, and z must be at least as long as x. For example
        // x={0,16,16,0} and z={0,0,16,16} give a 16×16 square.
        Vector2d[] points = new Vector2d[x.length];
        for (int i = 0; i < x.length; i++) {
            points[i] = new Vector2d(x[i], z[i]);
        }

        Collection<Object> createdMarkers = new ArrayList<>();
        // Numbers the maps that carry the set. The continue above skips the increment, so with
        // three maps where the second has no set, the ids are identifier_0 and identifier_1.
        int id = 0;

        for (BlueMapMap map : world.get().getMaps()) {
            MarkerSet set = getMarkerSet(map);
            if (set == null) {
                continue;
            }

            String markerId = identifier + "_" + id;
            // A marker already under this id is updated in place instead of being replaced. Its
            // type is cast according to the current 3D setting.
            Marker existing = set.getMarkers().get(markerId);

            String description = formatText(land, "description");
            // requireNonNull throws a NullPointerException with this message when the land has no
            // colour, aborting the whole call.
            Color fillColor = new Color(Objects.requireNonNull(land.getWebMapFillColor(), "fill color cant be null"), (float) fillOpacity);
            Color lineColor = new Color(Objects.requireNonNull(land.getWebMapBorderColor(), "border color cant be null"), (float) borderOpacity);

            if (use3D) {
                ExtrudeMarker marker;
                if (existing == null) {
                    marker = new ExtrudeMarker(
                            land.getName(),
                            new de.bluecolored.bluemap.api.math.Shape(points),
                            container.getMinY(),
                            container.getMaxY());
                    // Depth testing hides the extruded volume behind terrain, while the flat
                    // marker below disables it so it draws over terrain.
                    marker.setDepthTestEnabled(true);
                    marker.setDetail(description);
                    set.getMarkers().put(markerId, marker);
                } else {
                    marker = (ExtrudeMarker) existing;
                    marker.setShape(new de.bluecolored.bluemap.api.math.Shape(points), container.getMinY(), container.getMaxY());
                    marker.setLabel(land.getName());
                    marker.setDetail(description);
                }

                // Colours are applied to both new and reused markers, so a changed land colour
                // reaches markers that already exist.
                marker.setFillColor(fillColor);
                marker.setLineColor(lineColor);
                createdMarkers.add(marker);
            } else {
                ShapeMarker marker;

                if (existing == null) {
                    marker = ShapeMarker.builder()
                            .shape(new de.bluecolored.bluemap.api.math.Shape(points), markerHeight)
                            .label(land.getName())
                            .detail(description)
                            .depthTestEnabled(false)
                            .build();

                    // Implementation note: if this is null, then we are using an old version of the API.
                    set.getMarkers().put(markerId, marker);
                    if (marker == null) {
                        LandsLogger.warning("Unable to add area maker. Are you using latest " + getProviderName() + " version? Id: " + markerId);
                        return null;
                    }
                } else {
                    marker = (ShapeMarker) existing;
                    marker.setShape(new de.bluecolored.bluemap.api.math.Shape(points), markerHeight);
                    marker.setLabel(land.getName());
                    marker.setDetail(description);
                }

                marker.setFillColor(fillColor);
                marker.setLineColor(lineColor);
                createdMarkers.add(marker);
            }

            ++id;
        }

        return createdMarkers;
    }

    @Override
    protected void removeArea(ClaimedLand land) {
        BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) {
            return;
        }

        String prefix = landMarkerPrefix(land);

        // Walks every map BlueMap knows, across all worlds, because the land's markers may sit in
        // any of them.
        for (BlueMapMap map : api.getMaps()) {
            MarkerSet set = getMarkerSet(map);
            if (set == null) {
                continue;
            }

            Map<String, Marker> markers = set.getMarkers();
            // Keys are copied into a list before removal, so the map is not modified while its key
            // set is being streamed.
            markers.keySet()
                    .stream()
                    .filter(markerId -> markerId.startsWith(prefix))
                    .collect(Collectors.toList())
                    .forEach(markers::remove);
        }
    }

    @Override
    protected void removeMarker(String id) {
        BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) {
            return;
        }

        for (BlueMapMap map : api.getMaps()) {
            MarkerSet set = getMarkerSet(map);
            if (set == null) {
                continue;
            }

            // Removes an exact id from each map's set. Maps without that id are unaffected.
            set.getMarkers().remove(id);
        }
    }

    @Override
    protected void addSpawnMarker(ClaimedLand land, String id, Location location, String name) {
        NationImpl nation = land.getNation();
        // Only the capital land of a nation uses capitalIconPath. Lands with no nation, or
        // non-capitals, use defaultIconPath.
        String iconPath = (nation == null || !nation.isCapital(land)) ? defaultIconPath : capitalIconPath;

        // No icon configured, skip
        if (iconPath.isEmpty()) {
            return;
        }

        BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) {
            return;
        }

        BlueMapWorld world = api.getWorld(location.getWorld().getUID()).orElse(null);
        if (world == null) {
            return;
        }

        // Placed 10 blocks above the spawn. A spawn at y=64 puts the icon at y=74.
        Vector3d pos = new Vector3d(location.getX(), location.getY() + 10, location.getZ());

        for (BlueMapMap map : world.getMaps()) {
            MarkerSet set = getMarkerSet(map);
            if (set == null) {
                continue;
            }

            // check if already existing
            Marker existing = set.getMarkers().get(id);
            POIMarker marker;

            // Create marker
            if (existing == null) {
                marker = POIMarker
                        .toBuilder()
                        .position(pos)
                        .label(name)
                        .minDistance(spawnMarkerMinDistance)
                        .build();

                set.getMarkers().put(id, marker);
            } else {
                marker = (POIMarker) existing;
                marker.setLabel(name);
            }

            // Icon and position are set on both the new and the reused branch, so a moved spawn or
            // changed icon path is picked up. 25 and 45 are the icon's pixel anchor.
            marker.setIcon(iconPath, 25, 45);
            marker.setPosition(new Vector3d(location.getX(), location.getY() + 10, location.getZ()));
        }
    }

    @Override
    protected void removeStaleMarkers(ClaimedLand land) {
        BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) {
            return;
        }

        for (LandContainer container : land.getWorldContainers()) {
            // The prefix is built per world, so only this container's markers are considered.
            String prefix = markerPrefix(land, container.getWorldName());
            Set<?> activeMarkers = getActiveMarkers(container);

            // This means there are no markers to remove
            if (activeMarkers == null) {
                continue;
            }

            // Get the maps of this container's world
            Optional<BlueMapWorld> worldOpt = api.getWorld(container.getWorldInternal().getWorld().getUID());
            // An unknown world iterates an empty list, leaving nothing to remove.
            for (BlueMapMap map : worldOpt.isPresent() ? worldOpt.get().getMaps() : new ArrayList<BlueMapMap>()) {
                MarkerSet set = getMarkerSet(map);
                if (set == null) {
                    continue;
                }

                // Matching entries are collected first, so removing from the set does not disturb
                // the stream.
                List<Map.Entry<String, Marker>> markers = set.getMarkers().entrySet().stream()
                        // keep all entries with same area key prefix
                        .filter(entry -> entry.getKey().startsWith(prefix))
                        .collect(Collectors.toList());

                for (Map.Entry<String, Marker> entry : markers) {
                    // remove if set doesn't contain marker
                    if (!activeMarkers.contains(entry.getValue())) {
                        set.getMarkers().remove(entry.getKey());
                    }
                }
            }
        }
    }

    @Nullable
    private MarkerSet getMarkerSet(BlueMapMap map) {
        // Null for maps initMaps never prepared, such as maps of non-claim worlds or any map
        // before BlueMap enabled.
        return map.getMarkerSets().get("me.selsarel.lands");
    }
}
