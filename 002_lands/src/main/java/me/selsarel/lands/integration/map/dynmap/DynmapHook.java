/*
 * Renders lands on Dynmap: each land gets polygon area markers in one shared marker set, and its
 * spawn can get an icon marker, with a separate icon for nation capitals. The constructor finds or
 * creates that set and resolves both icons; if the set cannot be made, isReady stays false and the
 * listeners skip this map. The base integration supplies marker ids, colors, opacities and text
 * and calls the area, spawn and cleanup methods here. Area markers are matched back to a land by
 * stripping a trailing underscore and number from their ids.
 */
package me.selsarel.lands.integration.map.dynmap;

import java.awt.Shape;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.integration.map.WebMapIntegration;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.dynmap.bukkit.DynmapPlugin;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.Marker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DynmapHook extends WebMapIntegration {
    
    /**
     * Icon for ordinary land spawns; null when no default icon path is configured.
     */
    private final MarkerIcon defaultIcon;
    /**
     * Icon for spawns of lands that are their nation's capital; null when no capital icon path is
     * configured.
     */
    private final MarkerIcon alternateIcon;
    /**
     * The one marker set every marker of this hook lives in; stays null if Dynmap does not create
     * it.
     */
    private MarkerSet markerSet;

    public DynmapHook() {
        MarkerAPI api = DynmapPlugin.plugin.getMarkerAPI();

        // An existing set with this id is reused as it is; label display, layer priority and
        // hidden-by-default are applied only when the set is newly created here.
        markerSet = api.getMarkerSet("me.selsarel.lands");
        if (markerSet == null) {
            markerSet = api.createMarkerSet("me.selsarel.lands", layerLabel, null, false);

            // createMarkerSet can return null. isReady then reports false for the whole hook.
            if (markerSet != null) {
                markerSet.setLabelShow(true);
                markerSet.setLayerPriority(10);
                markerSet.setHideByDefault(hiddenByDefault);
            }
        }

        // The icon paths come from the base integration; an empty path means addSpawnMarker skips
        // spawns that would use that icon.
        if (!defaultIconPath.isEmpty()) {
            defaultIcon = api.getMarkerIcon(defaultIconPath);
        } else {
            defaultIcon = null;
        }

        if (!capitalIconPath.isEmpty()) {
            alternateIcon = api.getMarkerIcon(capitalIconPath);
        } else {
            alternateIcon = null;
        }
    }

    @Override
    protected @NotNull List<?> createShapeMarkers(@NotNull String markerId, @NotNull Shape shape) {
        return null;
    }

    @Override
    public String getProviderName() {
        return "Dynmap";
    }

    @Override
    public void hidePlayer(Player player) {
        DynmapPlugin.plugin.playerList.hide(player.getName());
    }

    /**
     * Only checks that the marker set exists; forceUpdate has no effect for Dynmap.
     */
    @Override
    public boolean isReady(boolean forceUpdate) {
        return markerSet != null;
    }

    @Override
    public void removeArea(ClaimedLand land) {
        // Area markers are matched by their id, the marker id of each world and a number, across
        // every known world.
        for (LandWorldImpl world : database.getWorlds()) {
            // Every world in the database is visited rather than only the land's containers, so
            // markers left in worlds the land no longer covers are removed too.
            String markerId = markerPrefix(land, world.getName());

            // The regex removes only a final underscore followed by digits, so a marker whose id
            // is the prefix plus _3 counts as a match, and any marker whose id has other text
            // after the prefix does not.
            Set<AreaMarker> markers = markerSet.getAreaMarkers().stream().filter(marker -> marker.getMarkerID().replaceFirst("_\\d+$", "").equals(markerId))
                    .collect(Collectors.toSet());

            markers.forEach(AreaMarker::deleteMarker);

        }
    }

    @Override
    public void showPlayer(UUID owner) {
        DynmapPlugin.plugin.playerList.show(LandsLogger.getPlugin().getNameCache().getName(owner));

    }

    @Override
    public void removeStaleMarkers(ClaimedLand land) {
        for (LandContainer container : land.getWorldContainers()) {
            String markerId = markerPrefix(land, container.getWorldName());

            // A container with no active marker set is skipped and its markers are left alone;
            // otherwise each area marker with this land and world prefix that is not among the
            // active ones is deleted.
            Set<?> markers = getActiveMarkers(container);
            if (markers == null) {
                continue;
            }

            Set<AreaMarker> existingMarkers = markerSet.getAreaMarkers().stream()
                    .filter(marker -> marker.getMarkerID().replaceFirst("_\\d+$", "").equals(markerId)).collect(Collectors.toSet());

            existingMarkers.forEach((marker) -> {
                if (!markers.contains(marker)) {
                    marker.deleteMarker();
                }
            });

        }
    }

    @Override
    protected Collection<Object> createArea(ClaimedLand land, LandContainer container, double[] x, double[] y, String description, String markerId) {
        String worldName = container.getWorldName();

        // An existing marker with this id is reused and only its corners and label are updated, so
        // redrawing a land does not add a second marker.
        AreaMarker areaMarker = markerSet.findAreaMarker(markerId);
        if (areaMarker == null) {
            // The land's name is the label of the new marker, as on its spawn marker.
            areaMarker = markerSet.createAreaMarker(markerId, land.getName(), false, worldName, x, y, false);
            if (areaMarker == null) {
                LandsLogger.getPlugin().logMessage("Unable to add area maker. Are you using latest Dynamp version? Id: " + markerId);
                // Returns null rather than a collection when Dynmap refuses the marker.
                return null;
            }
        } else {
            areaMarker.setCornerLocations(x, y);
            areaMarker.setLabel(land.getName());
        }

        // Style and description are applied to new and reused markers alike; a land without a fill
        // or border color throws a NullPointerException with the given message.
        areaMarker.setFillStyle(fillOpacity, Objects.requireNonNull(land.getWebMapFillColor(), "fill color cant be null"));
        areaMarker.setLineStyle(strokeWeight, borderOpacity, Objects.requireNonNull(land.getWebMapBorderColor(), "border color cant be null"));
        areaMarker.setDescription(formatText(land, "description"));
        return Collections.singleton(areaMarker);
    }

    @Override
    protected void removeMarker(String markerId) {
        // addSpawnMarker only creates markers when an icon exists, so with neither icon configured
        // the lookup is skipped.
        if (this.defaultIcon == null && this.alternateIcon == null) {
            return;
        }

        Marker existing = this.markerSet.findMarker(markerId);
        if (existing == null) {
            return;
        }

        existing.deleteMarker();
    }

    @Override
    protected void addSpawnMarker(ClaimedLand land, String markerId, Location spawn, String description) {
        NationImpl nation = land.getNation();
        // capitals of a nation use the alternate icon
        @Nullable MarkerIcon icon = nation != null && nation.isCapital(land) ? this.alternateIcon : this.defaultIcon;
        // With no icon for the chosen kind, no spawn marker is created or updated for this land.
        if (icon == null) {
            return;
        }

        // An existing marker is moved to the current spawn and relabelled; a new marker gets its
        // description and minimum zoom after creation.
        Marker marker = this.markerSet.findMarker(markerId);
        if (marker == null) {
            Marker newMarker = this.markerSet.createMarker(markerId, land.getName(), false,
                    spawn.getWorld().getName(),
                    spawn.getX(), spawn.getY(), spawn.getZ(),
                    icon, false);

            if (newMarker == null) {
                LandsLogger.logMessage("Unable to create marker icon for land spawn. Id: " + markerId);
                return;
            }

            newMarker.setDescription(description);
            newMarker.setMinZoom(spawnMarkerMinDistance);
        } else {
            marker.setLocation(spawn.getWorld().getName(), spawn.getX(), spawn.getY(), spawn.getZ());
            marker.setDescription(description);
            marker.setLabel(land.getName());
            marker.setMinZoom(spawnMarkerMinDistance);
        }
    }
}
