/*
 * Publishes land claims as BlueMap markers. Setup waits for BlueMap to enable, then adds a
 * toggleable marker set to every map of each claim world, marks the integration ready and runs the
 * web map sync. drawArea writes one area marker per map, either extruded or flat, and drawSpawn
 * writes a spawn icon marker. clearLand, clearLandMarkers and deleteMarker remove markers by
 * prefix, by staleness or by exact id. Every lookup goes through getLandMarkerSet, so maps that
 * never received the set are skipped throughout.
 */
package me.selsarel.lands.integration.squaremap;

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

import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.integration.map.MapIntegration;
import me.selsarel.lands.integration.webmap.sync.WebMapSync;
import me.selsarel.lands.util.LandsLog;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlueMapIntegration extends MapIntegration {

    /**
     * Read once from the web config, so changing the 3d setting needs a new instance before
     * drawArea uses it.
     */
    private final boolean use3d;
    /**
     * Set only in onBlueMapReady's finally block and never cleared. isEnabled reports it.
     */
    private boolean ready = false;

    public BlueMapIntegration() {
        this.use3d = Lands.getPlugin().getWebConfig().getBoolean(configPath("land.3d"));
        // Registration runs from BlueMap's enable callback; isEnabled(true) can also start it
        // directly.
        BlueMapAPI.onEnable(this::onBlueMapReady);
    }

    /**
     * BlueMap world ids are parsed as UUIDs to find the Bukkit world. A world with a non-UUID id
     * is skipped and the loop goes on.
     */
    private void onBlueMapReady(BlueMapAPI blueMapAPI) {
        try {
            for (BlueMapWorld world : blueMapAPI.getWorlds()) {
                final World bukkitWorld;
                try {
                    bukkitWorld = Bukkit.getWorld(UUID.fromString(world.getId()));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                // Worlds that are not loaded in Bukkit, or where claims are off, get no marker
                // set. This is why later lookups may find none.
                if (bukkitWorld == null || !LandsConfig.isClaimWorld(bukkitWorld)) {
                    continue;
                }

                world.getMaps().forEach(map -> {
                    MarkerSet markerSet = MarkerSet.builder().label(layer).toggleable(true).defaultHidden(hidden).build();
                    // put replaces any set already stored under this key, so running registration
                    // again leaves each map with a new, empty set.
                    map.getMarkerSets().put("com.example.lands", markerSet);
                });
            }

            LandsLog.info("BlueMap is ready now.");
        } finally {
            // Marked ready even if registration failed, then a map update is triggered
            this.ready = true;

            // The sync task may not exist yet; in that case nothing is redrawn here.
            final WebMapSync sync = Lands.getPlugin().getWebMapUpdaterTask();
            if (sync != null) {
                sync.run();
            }
        }
    }

    @NotNull
    @Override
    protected List<?> renderShape(@NotNull final String name, @NotNull final Shape shape) {
        return null;
    }

    @Override
    public String getIntegrationName() {
        return "BlueMap";
    }

    @Override
    public void updatePlayer(Player player) {

    }

    @Override
    public boolean isEnabled(boolean load) {
        // Once ready, this stays true. Otherwise a load request runs registration at once if
        // BlueMap already has an instance. ready then becomes true from the finally block; with no
        // instance it stays false.
        if (ready) return true;

        if (load) {
            BlueMapAPI.getInstance().ifPresent(this::onBlueMapReady);
        }

        return ready;
    }

    @Override
    public void onReload() {

    }

    @Override
    public void showPlayer(Player player) {

    }

    @Override
    protected Collection<Object> drawArea(ClaimedLand land, LandContainer container, double[] xs, double[] zs, String label, String id) {
        final BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        // Null is returned both when BlueMap is absent and when it does not know the container's
        // world.
        if (api == null) return null;
        final Optional<BlueMapWorld> blueMapWorldOptional = api.getWorld(container.getWorldData().getWorld().getUID());
        if (!blueMapWorldOptional.isPresent()) return null;

        // Vertices pair xs[i] with zs[i], so zs must be at least as long as xs. For example, xs
        // {0, 16} and zs {0, 32} give the points (0,0) and (16,32).
        Vector2d[] shape = new Vector2d[xs.length];
        for (int i = 0; i < xs.length; i++) {
            shape[i] = new Vector2d(xs[i], zs[i]);

        }

        BlueMapWorld world = blueMapWorldOptional.get();
        Collection<Object> markersDone = new ArrayList<>();

        // One marker per map, its id suffixed with the map's index
        int i = 0;
        for (BlueMapMap map : world.getMaps()) {
            final MarkerSet set = getLandMarkerSet(map);
            if (set == null) continue;

            // i only advances for maps that have the set, so the suffixes count those maps only.
            // With id "a" and three maps where the middle one lacks the set, the ids are "a_0" and
            // "a_1".
            final String idd = id + "_" + i;
            Marker marker = set.getMarkers().get(idd);
            final String details = buildDescription(land);
            // Both colors throw a NullPointerException with the given message if the land has no
            // web map color. The opacities are narrowed to float for BlueMap's Color.
            final Color fillColor = new Color(Objects.requireNonNull(land.getWebMapFillColor(), "fill color cant be null"), (float) landOpacity);
            final Color borderColor = new Color(Objects.requireNonNull(land.getWebMapBorderColor(), "border color cant be null"), (float) borderOpacity);

            // In 3d mode the prism spans the container's min to max Y. Otherwise a flat shape is
            // drawn at the configured height.
            if (use3d) {
                ExtrudeMarker extrudeMarker;

                if (marker == null) {
                    extrudeMarker = new ExtrudeMarker(land.getName(), new de.bluecolored.bluemap.api.math.Shape(shape), container.getMinY(), container.getMaxY());
                    extrudeMarker.setDepthTestEnabled(true);
                    extrudeMarker.setDetail(details);
                    set.getMarkers().put(idd, extrudeMarker);
                } else {
                    // The cast requires the stored marker to have been created in the same mode
                    // (extruded here, flat in the other branch).
                    extrudeMarker = (ExtrudeMarker) marker;

                    extrudeMarker.setShape(new de.bluecolored.bluemap.api.math.Shape(shape), container.getMinY(), container.getMaxY());
                    extrudeMarker.setLabel(land.getName());
                    extrudeMarker.setDetail(details);
                }

                // Colors are set on both the create and update paths, so color changes reach
                // existing markers too.
                extrudeMarker.setFillColor(fillColor);
                extrudeMarker.setLineColor(borderColor);
                markersDone.add(extrudeMarker);
            } else {
                ShapeMarker shapeMarker;

                if (marker == null) {
                    shapeMarker = ShapeMarker.builder().shape(new de.bluecolored.bluemap.api.math.Shape(shape), height)
                            .label(land.getName())
                            .detail(details)
                            .depthTestEnabled(false)
                            .build();

                    set.getMarkers().put(idd, shapeMarker);
                    if (shapeMarker == null) {
                        LandsLog.warning("Unable to add area maker. Are you using latest " + getIntegrationName() + " version? Id: " + idd);
                        return null;
                    }
                } else {
                    shapeMarker = (ShapeMarker) marker;

                    shapeMarker.setShape(new de.bluecolored.bluemap.api.math.Shape(shape), height);
                    shapeMarker.setLabel(land.getName());
                    shapeMarker.setDetail(details);
                }

                shapeMarker.setFillColor(fillColor);
                shapeMarker.setLineColor(borderColor);
                markersDone.add(shapeMarker);
            }

            i++;
        }

        // Holds one marker per map that has the set, and is empty if none do. clearLandMarkers
        // compares these objects against the stored markers to decide what to keep.
        return markersDone;
    }

    @Nullable
    private MarkerSet getLandMarkerSet(BlueMapMap map) {
        // Null for maps that registration did not reach, such as maps of non-claim worlds or maps
        // added after it ran.
        return map.getMarkerSets().get("com.example.lands");
    }

    @Override
    protected void clearLand(final ClaimedLand land) {
        final BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) return;
        // Unlike clearLandMarkers, this searches every map BlueMap knows, not only those of the
        // land's worlds.
        final String prefix = landMarkerPrefix(land);

        for (BlueMapMap map : api.getMaps()) {
            MarkerSet markerSet = getLandMarkerSet(map);
            if (markerSet == null) continue;

            final Map<String, Marker> markers = markerSet.getMarkers();
            // Matching keys are collected into a list before any removal, so the map is never
            // changed while the stream walks it.
            List<String> ids = markers.keySet().stream().filter(key -> key.startsWith(prefix)).collect(Collectors.toList());
            ids.forEach(markers::remove);
        }
    }

    @Override
    protected void deleteMarker(String id) {
        final BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) return;
        for (BlueMapMap map : api.getMaps()) {
            MarkerSet markerSet = getLandMarkerSet(map);
            if (markerSet == null) continue;
            markerSet.getMarkers().remove(id);
        }
    }

    @Override
    protected void drawSpawn(ClaimedLand land, String id, Location location, String label) {
        // Capitals of a nation use the capital icon. An empty icon path means no spawn marker is
        // drawn for that land.
        final String icon = land.nation != null && land.nation.isCapital(land) ? spawnIconCapital : spawnIcon;
        if (icon.isEmpty()) return;

        final BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) return;
        BlueMapWorld world = api.getWorld(location.getWorld().getUID()).orElse(null);
        if (world == null) return;
        // The marker sits 10 blocks above the spawn location.
        final Vector3d pos = new Vector3d(location.getX(), location.getY() + 10, location.getZ());

        for (BlueMapMap map : world.getMaps()) {
            final MarkerSet set = getLandMarkerSet(map);
            if (set == null) continue;

            POIMarker poiMarker;
            final Marker marker = set.getMarkers().get(id);

            if (marker == null) {
                // minDistance takes spawnMinZoom, so the icon shows only from that view distance
                // on.
                poiMarker = POIMarker.toBuilder().position(pos).label(label).minDistance(spawnMinZoom).build();
                set.getMarkers().put(id, poiMarker);
            } else {
                poiMarker = (POIMarker) marker;
                poiMarker.setLabel(label);
            }

            // The icon path and its (25, 45) anchor are set on both paths. The position is also
            // set each call, so a moved spawn updates its existing marker.
            poiMarker.setIcon(icon, 25, 45);
            poiMarker.setPosition(new Vector3d(location.getX(), location.getY() + 10, location.getZ()));
        }
    }

    @Override
    protected void clearLandMarkers(final ClaimedLand land) {
        final BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) return;
        for (LandContainer c : land.getContainerList()) {
            final String prefix = markerId(land, c.getWorldName());

            // A null result skips only this container; the loop goes on with the land's other
            // containers.
            final Set<Object> markers = buildMarkers(c);
            if (markers == null) continue;

            // Every map of the container's world is checked. If BlueMap does not know the world,
            // nothing is removed for this container.
            final Optional<BlueMapWorld> blueMapWorldOptional = api.getWorld(c.getWorldData().getWorld().getUID());
            if (blueMapWorldOptional.isPresent()) {
                for (final BlueMapMap map : blueMapWorldOptional.get().getMaps()) {
                    final MarkerSet markerSet = getLandMarkerSet(map);
                    if (markerSet == null) continue;
                    // Entries are collected into a list before removal, so the marker map is not
                    // changed while being streamed.
                    List<Map.Entry<String, Marker>> entryList = markerSet.getMarkers().entrySet().stream().filter(entry -> entry.getKey().startsWith(prefix)).collect(Collectors.toList());

                    for (Map.Entry<String, Marker> entry : entryList) {
                        // Markers just returned by buildMarkers are kept. Any other marker whose
                        // key starts with the prefix is treated as stale and removed.
                        if (markers.contains(entry.getValue())) continue;
                        markerSet.getMarkers().remove(entry.getKey());
                    }
                }
            }
        }
    }
}
