/*
 * Publishes land claims on Dynmap through one marker set, which the constructor looks up by id or
 * creates. The constructor also resolves the normal and capital spawn icons once from their
 * configured names. isEnabled is true exactly when that set exists. drawArea creates or updates
 * one area marker per id, and drawSpawn creates or updates a point marker with the chosen icon.
 * The cleanup methods find area markers by stripping a trailing "_<digits>" from each id and
 * comparing the rest with a per-world prefix.
 */
package me.selsarel.lands.integration.squaremap;

import java.awt.Shape;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import me.selsarel.lands.integration.map.MapIntegration;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.util.LandsLog;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.dynmap.bukkit.DynmapPlugin;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.GenericMarker;
import org.dynmap.markers.Marker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DynmapIntegration extends MapIntegration {

    private final MarkerIcon defaultIcon;
    private final MarkerIcon alternateIcon;
    /**
     * Stays null if creation fails, and every drawing and cleanup method then relies on isEnabled
     * being false.
     */
    private MarkerSet markerSet;

    public DynmapIntegration() {
        final MarkerAPI api = DynmapPlugin.plugin.getMarkerAPI();
        this.markerSet = api.getMarkerSet("com.example.lands");
        if (markerSet == null) {
            // The null argument puts no limit on icons, and false makes the set non-persistent, so
            // Dynmap does not save its markers. The options below apply only to a newly created
            // set; a set that already exists keeps its own settings.
            this.markerSet = api.createMarkerSet("com.example.lands", layer, null, false);
            if (markerSet != null) {
                markerSet.setLabelShow(true);
                markerSet.setLayerPriority(10);
                markerSet.setHideByDefault(hidden);
            }
        }

        if (!spawnIcon.isEmpty()) {
            // This may still be null if Dynmap has no icon with that name. drawSpawn treats a null
            // icon like an empty name and draws nothing.
            this.defaultIcon = api.getMarkerIcon(spawnIcon);
        } else {
            defaultIcon = null;
        }

        if (!spawnIconCapital.isEmpty()) {
            this.alternateIcon = api.getMarkerIcon(spawnIconCapital);
        } else {
            alternateIcon = null;
        }
    }

    @NotNull
    @Override
    protected List<?> renderShape(@NotNull final String name, @NotNull final Shape shape) {
        return null;
    }

    @Override
    public String getIntegrationName() {
        return "Dynmap";
    }

    @Override
    public void updatePlayer(Player player) {
        // Hides the player from Dynmap's player list by name; showPlayer reverses this.
        DynmapPlugin.plugin.playerList.hide(player.getName());
    }

    @Override
    public boolean isEnabled(boolean load) {
        return markerSet != null;
    }

    @Override
    public void clearLand(final ClaimedLand land) {
        // This walks every claimed world in the database, not just the land's containers, so
        // markers in worlds the land has left are removed too.
        for (ClaimedWorld world : database.getWorlds()) {
            final String prefix = markerId(land, world.getName());
            // Matches markers whose id is the prefix and a number. They are collected first, so deletion
            // never runs while the stream still walks the set's markers.
            Set<AreaMarker> toDelete = markerSet.getAreaMarkers().stream().filter(marker -> marker.getMarkerID().replaceFirst("_\\d+$", "").equals(prefix)).collect(Collectors.toSet());
            toDelete.forEach(GenericMarker::deleteMarker);
        }
    }

    @Override
    public void showPlayer(Player player) {
        DynmapPlugin.plugin.playerList.show(player.getName());
    }

    @Override
    public void clearLandMarkers(final ClaimedLand land) {
        for (LandContainer container : land.getContainerList()) {
            final String prefix = markerId(land, container.getWorldName());
            final Set<Object> areaMarkers = buildMarkers(container);
            if (areaMarkers == null) {
                // A null result ends the whole method, so containers after this one are not
                // cleaned either.
                return;
            }

            Set<AreaMarker> toDelete = markerSet.getAreaMarkers().stream().filter(marker -> marker.getMarkerID().replaceFirst("_\\d+$", "").equals(prefix)).collect(Collectors.toSet());
            toDelete.forEach((marker) -> {
                // Markers that buildMarkers returned for this container are kept. Every other
                // marker whose id is the prefix and a number is deleted.
                if (!areaMarkers.contains(marker)) {
                    marker.deleteMarker();
                }
            });
        }
    }

    @Override
    protected Collection<Object> drawArea(ClaimedLand land, LandContainer container, double[] xs, double[] zs, String label, String id) {
        final String worldName = container.getWorldName();
        AreaMarker marker = markerSet.findAreaMarker(id);
        if (marker == null) {
            // The label is plain text, not markup, and the marker is non-persistent like the set.
            marker = markerSet.createAreaMarker(id, label, false, worldName, xs, zs, false);
            if (marker == null) {
                LandsLog.newLine();
                LandsLog.warning("Unable to add area maker. Are you using latest Dynamp version? Id: " + id);
                return null;
            }
        } else {
            // An existing marker keeps its identity; only its corners and label are replaced.
            marker.setCornerLocations(xs, zs);
            marker.setLabel(label);
        }


        // Styles and description are applied on both paths, so updated colors and details reach
        // existing markers.
        marker.setFillStyle(landOpacity, Objects.requireNonNull(land.getWebMapFillColor(), "fill color cant be null"));
        marker.setLineStyle(borderThickness, borderOpacity, Objects.requireNonNull(land.getWebMapBorderColor(), "border color cant be null"));
        marker.setDescription(buildDescription(land));
        // The single marker returned here is what clearLandMarkers keeps.
        return Collections.singleton(marker);
    }

    @Override
    protected void deleteMarker(String id) {
        if (defaultIcon == null) return;
        // findMarker searches point markers only, so an area marker with the same id is left
        // alone.
        final Marker marker = markerSet.findMarker(id);
        if (marker == null) return;
        marker.deleteMarker();
    }

    @Override
    protected void drawSpawn(ClaimedLand land, String id, Location location, String label) {
        // Capitals of a nation use the capital icon. A missing icon means no spawn marker is
        // drawn.
        @Nullable MarkerIcon icon = land.nation != null && land.nation.isCapital(land) ? alternateIcon : defaultIcon;
        if (icon == null) return;

        Marker marker = markerSet.findMarker(id);
        if (marker == null) {
            // The marker's label is the land name and its description is the label argument.
            marker = markerSet.createMarker(id, land.getName(), false, location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), icon, false);
            if (marker == null) {
                LandsLog.warning("Unable to create marker icon for land spawn. Id: " + id);
                return;
            }

            marker.setDescription(label);
            marker.setMinZoom(spawnMinZoom);
        } else {
            // The update path moves the marker and refreshes its text and zoom. The icon is set
            // only at creation, so an existing marker keeps its first icon.
            marker.setLocation(location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
            marker.setDescription(label);
            marker.setLabel(land.getName());
            marker.setMinZoom(spawnMinZoom);
        }
    }
}
