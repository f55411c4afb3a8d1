/*
 * Draws claimed lands onto squaremap as polygon and icon markers, using one SimpleLayerProvider
 * per claim world keyed by world UID. The constructor calls initialize, which obtains the
 * squaremap API, registers and clears a layer for each claim world, and loads up to two spawn icon
 * images into squaremap's icon registry. Later calls find a world's layer through getLayerProvider
 * and return or skip when none exists, except removeMarker, which walks every layer. isReady only
 * reports whether the API was obtained during construction.
 */
package me.selsarel.lands.integration.map.dynmap;

import java.awt.Color;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.integration.map.WebMapIntegration;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.impl.nation.NationImpl;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.jpenilla.squaremap.api.BukkitAdapter;
import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.Squaremap;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.marker.Icon;
import xyz.jpenilla.squaremap.api.marker.Marker;
import xyz.jpenilla.squaremap.api.marker.MarkerOptions;
import xyz.jpenilla.squaremap.api.marker.Polygon;

public class SquaremapIntegration extends WebMapIntegration {
    /**
     * Filled only by initialize. A world missing here gets no markers.
     */
    private final Map<UUID, SimpleLayerProvider> layerProviders = new HashMap<>();
    @Nullable
    private Key spawnIconKey;
    @Nullable
    private Key specialSpawnIconKey;
    /**
     * Stays null when SquaremapProvider.get threw during initialize, and isReady reports exactly
     * that.
     */
    private Squaremap squaremap;

    public SquaremapIntegration() {
        initialize();
    }

    @Override
    @NotNull
    protected List<?> createShapeMarkers(@NotNull String s, @NotNull Shape shape) {
        return null;
    }

    @Override
    public String getProviderName() {
        return "squaremap";
    }

    @Nullable
    public SimpleLayerProvider getLayerProvider(World world) {
        return layerProviders.get(world.getUID());
    }

    @Override
    public void hidePlayer(Player player) {
        this.squaremap.playerManager().hide(player.getUniqueId(), true);
    }

    @Override
    public boolean isReady(boolean initialize) {
        return this.squaremap != null;
    }

    @Override
    public void showPlayer(UUID playerUUID) {
        this.squaremap.playerManager().show(playerUUID, true);
    }

    @Override
    @Nullable
    protected Collection<Object> createArea(ClaimedLand land,
                                            LandContainer container,
                                            double[] x,
                                            double[] z,
                                            String name,
                                            String identifier) {

        SimpleLayerProvider layerProvider = getLayerProvider(container.getWorldInternal().getWorld());
        if (layerProvider == null) {
            return null;
        }

        // x and z are parallel corner arrays mapped onto 2D squaremap points. Height is not used.
        Point[] points = new Point[x.length];
        for (int i = 0; i < x.length; i++) {
            points[i] = Point.of(x[i], z[i]);
        }

        // One polygon per identifier on this world's layer.
        Key key = Key.of(identifier);
        Polygon polygon = Marker.polygon(points);

        String description = formatText(land, "description");
        polygon.markerOptions(
                MarkerOptions.builder()
                        .fillColor(toColor(Objects.requireNonNull(land.getWebMapFillColor(), "fill color cant be null"), (float) fillOpacity))
                        .strokeWeight(strokeWeight)
                        .strokeColor(toColor(Objects.requireNonNull(land.getWebMapBorderColor(), "border color cant be null"), (float) borderOpacity))
                        .clickTooltip(description)
                        .hoverTooltip(description)
                        .build());
        layerProvider.addMarker(key, polygon);

        return Collections.singletonList(polygon);
    }

    @Override
    protected void removeArea(ClaimedLand land) {
        // Scans the layer of every world the land has a container in, removing markers whose key
        // string starts with this prefix.
        String prefix = landMarkerPrefix(land);

        for (LandContainer container : land.getWorldContainers()) {
            SimpleLayerProvider layer = getLayerProvider(container.getWorldInternal().getWorld());
            if (layer == null) {
                continue;
            }

            // remove all with same prefix
            Set<? extends Map.Entry<Key, ?>> set = layer.registeredMarkers().entrySet();
            for (Map.Entry<Key, ?> entry : set) {
                if (entry.getKey().getKey().startsWith(prefix)) {
                    layer.removeMarker(entry.getKey());
                }
            }
        }
    }

    @Override
    protected void removeMarker(String id) {
        Key key = Key.of(id);

        // The bare id does not say which world it belongs to, so it is removed from every layer.
        // Layers without it are unaffected.
        for (SimpleLayerProvider layer : this.layerProviders.values()) {
            layer.removeMarker(key);
        }
    }

    @Override
    protected void addSpawnMarker(ClaimedLand land, String id, Location location, String name) {
        NationImpl nation = land.getNation();
        // Only a nation's capital uses the special icon.
        @Nullable Key icon = (nation == null || !nation.isCapital(land)) ? this.spawnIconKey : this.specialSpawnIconKey;

        // Null when that icon was never registered, so no spawn marker is drawn.
        if (icon == null) return;
        SimpleLayerProvider layer = getLayerProvider(location.getWorld());

        if (layer == null) return; // World excluded from mapping

        // Squaremap markers use x and z only. 20 is the icon size.
        Icon marker = Marker.icon(Point.of(location.getX(), location.getZ()), icon, 20);
        // Hovering shows the land's name, and clicking shows the name passed in.
        marker.markerOptions(marker.markerOptions().asBuilder().hoverTooltip(land.getName()).clickTooltip(name));

        layer.addMarker(Key.of(id), marker);
    }

    @Override
    protected void removeStaleMarkers(ClaimedLand land) {
        String prefix = landMarkerPrefix(land);

        for (LandContainer container : land.getWorldContainers()) {
            SimpleLayerProvider layerProvider = getLayerProvider(container.getWorldInternal().getWorld());
            if (layerProvider == null) {
                continue;
            }

            Set<?> activeMarkers = getActiveMarkers(container);

            // No markers to remove
            if (activeMarkers == null) {
                continue;
            }

            layerProvider.registeredMarkers().entrySet()
                    .stream()
                    // keep all entries with same area key prefix
                    .filter(entry -> {
                        Key key = entry.getKey();
                        String keyStr = key.getKey();

                        // A marker goes only if it carries this land's prefix and its value is no
                        // longer in the active set.
                        return keyStr.startsWith(prefix)
                                // and only those that are no longer active
                                && !activeMarkers.contains(entry.getValue());
                    })
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList())
                    .forEach(layerProvider::removeMarker);
        }
    }

    /**
     * Alpha bits of rgb are ignored. Channels are rescaled to 0–1 and opacity becomes alpha, so
     * 0xFF0000 with 0.5 gives (1.0, 0, 0, 0.5). An opacity outside 0–1 makes the float constructor
     * throw, which logs the error and returns green.
     */
    private Color toColor(int rgb, float opacity) {
        try {
            Color color = new Color(rgb);
            return new Color(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, opacity);
        } catch (IllegalArgumentException ex) {
            LandsLogger.error("Wrong color values for " + getProviderName() + " integration. Using default (GREEN) instead.", ex);
            return Color.GREEN;
        }
    }

    private void initialize() {
        try {
            // Throws IllegalStateException when squaremap is not loaded. Returning leaves no
            // layers, no icon keys and a null squaremap.
            squaremap = SquaremapProvider.get();
        } catch (IllegalStateException ex) {
            LandsLogger.prepareError();
            LandsLogger.error("Failed to setup squaremap.", ex);
            return;
        }

        for (MapWorld mapWorld : squaremap.mapWorlds()) {
            String name = BukkitAdapter.bukkitWorld(mapWorld).getName();

            // The claim-world check is done by name. Bukkit's world is then looked up to get the
            // UID that serves as the map key.
            if (!LandsConfig.isClaimWorldName(name)) {
                continue;
            }

            World world = Bukkit.getWorld(name);
            if (world == null) {
                continue;
            }

            SimpleLayerProvider provider =
                    SimpleLayerProvider.builder(layerLabel)
                            .showControls(true)
                            .defaultHidden(hiddenByDefault)
                            .layerPriority(5)
                            .zIndex(250)
                            .build();

            mapWorld.layerRegistry().register(Key.of("lands_" + name), provider);

            // Cleared right after registration so each world's layer starts empty.
            provider.clearMarkers();
            layerProviders.put(world.getUID(), provider);
        }

        // Counts only successful registrations, so keys run lands_spawn_0 and then lands_spawn_1
        // at most.
        int i = 0;
        for (String url : new String[]{defaultIconPath, capitalIconPath}) {
            if (url.isEmpty()) {
                continue;
            }

            try {
                // Paths are read as local files. A relative path resolves against the server's
                // working directory.
                BufferedImage image = ImageIO.read(new File(url));
                // ImageIO.read returns null when no reader recognises the file, and such an icon
                // is skipped without a log entry.
                if (image == null) {
                    continue;
                }

                this.squaremap.iconRegistry().register(Key.of("lands_spawn_" + i), image);

                // The first registered image whose path equals defaultIconPath becomes the spawn
                // icon, and any other becomes the special one. If the default path is empty or
                // fails, the capital icon still lands in specialSpawnIconKey, and if both paths
                // are equal the second load also goes there.
                if (this.spawnIconKey == null && url.equals(defaultIconPath)) {
                    this.spawnIconKey = Key.of("lands_spawn_" + i);
                } else {
                    this.specialSpawnIconKey = Key.of("lands_spawn_" + i);
                }

                ++i;
            } catch (IOException ex) {
                LandsLogger.prepareError();
                LandsLogger.warning("Squaremap spawn icon could not be found or insufficient permissions: " + url + " Error: " + ex.getMessage());
            } catch (Throwable ex) {
                LandsLogger.prepareError();
                LandsLogger.error("Failed to register Squaremap spawn icon: " + url, ex);
            }
        }
    }
}
