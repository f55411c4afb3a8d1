/*
 * Publishes claimed lands to squaremap. The constructor runs setup, which fetches the squaremap
 * API, builds a layer provider for each claim world that also has a loaded Bukkit world, keyed by
 * that world's UUID, and registers up to two spawn icon images. drawArea and drawSpawn add polygon
 * and icon markers to the provider for the land's world. clearLand, deleteMarker and
 * clearLandMarkers remove markers by key or key prefix. When the API cannot be fetched, setup
 * returns early and isEnabled reports false.
 */
package me.selsarel.lands.integration.squaremap;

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

import me.selsarel.lands.logging.LandsLog;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.integration.map.MapIntegration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.checkerframework.checker.nullness.qual.NonNull;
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

public class SquaremapIntegration extends MapIntegration {
    /**
     * Providers keyed by Bukkit world UUID and filled only in setup, so worlds skipped there give
     * null from getLayerProvider.
     */
    private final Map<UUID, SimpleLayerProvider> layerProviders = new HashMap<>();
    /**
     * Key of the default spawn icon, used by lands that are not capitals; null turns off their
     * spawn markers.
     */
    private @Nullable
    Key spawnIcon3;
    /**
     * Key of the capital spawn icon; null means capital lands get no spawn marker.
     */
    private @Nullable
    Key spawnIconAlt;
    /**
     * Stays null when fetching the API failed in setup.
     */
    private Squaremap squaremap;

    public SquaremapIntegration() {
        this.setup();
    }

    @Override
    protected @NotNull List<?> renderShape(@NotNull String tooltip, @NotNull Shape shape) {
        return null;
    }

    @Override
    public String getIntegrationName() {
        return "squaremap";
    }

    public @Nullable
    SimpleLayerProvider getLayerProvider(World world) {
        return this.layerProviders.get(world.getUID());
    }

    @Override
    public void updatePlayer(Player player) {
        this.squaremap.playerManager().hide(player.getUniqueId(), true);
    }

    @Override
    public boolean isEnabled(boolean deep) {
        // The deep flag is ignored, and enabled only means setup obtained the API.
        return this.squaremap != null;
    }

    @Override
    public void showPlayer(Player player) {
        this.squaremap.playerManager().show(player.getUniqueId(), true);
    }

    @Override
    protected @Nullable
    Collection<Object> drawArea(ClaimedLand toAdd, LandContainer container, double[] x, double[] z, String fillColor, String borderColor) {
        SimpleLayerProvider layerProvider = this.getLayerProvider(container.getWorldData().world);
        if (layerProvider == null) {
            return null;
        }

        final Point[] areaPoints = new Point[x.length];
        for (int i = 0; i < x.length; i++) {
            areaPoints[i] = Point.of(x[i], z[i]);
        }

        final Key key = Key.of(borderColor);
        @NonNull Polygon polygon = Marker.polygon(areaPoints);
        final String popupMessage = this.buildDescription(toAdd);

        polygon.markerOptions(
                MarkerOptions.builder()
                        .fillColor(this.toAwtColor(Objects.requireNonNull(toAdd.getWebMapFillColor(), "fill color cant be null"), (float) this.landOpacity))
                        .strokeWeight(this.borderThickness)
                        .strokeColor(this.toAwtColor(Objects.requireNonNull(toAdd.getWebMapBorderColor(), "border color cant be null"), (float) this.borderOpacity))
                        .clickTooltip(popupMessage)
                        .hoverTooltip(popupMessage)
                        .build()
        );

        layerProvider.addMarker(key, polygon);
        return Collections.singletonList(polygon);
    }

    @Override
    protected void clearLand(ClaimedLand toDelete) {
        final String start = this.landMarkerPrefix(toDelete);

        for (LandContainer container : toDelete.getContainerList()) {
            final SimpleLayerProvider layerProvider = this.getLayerProvider(container.getWorldData().getWorld());
            if (layerProvider == null) {
                continue;
            }

            final Set<Map.Entry<Key, xyz.jpenilla.squaremap.api.marker.Marker>> entries = layerProvider.registeredMarkers().entrySet();
            for (Map.Entry<Key, xyz.jpenilla.squaremap.api.marker.Marker> entry : entries) {
                if (entry.getKey().getKey().startsWith(start)) {
                    layerProvider.removeMarker(entry.getKey());
                }
            }
        }
    }

    @Override
    protected void deleteMarker(String key) {
        final Key mapKey = Key.of(key);
        this.layerProviders.values().forEach((provider) -> provider.removeMarker(mapKey));
    }

    @Override
    protected void drawSpawn(ClaimedLand toAdd, String markerId, Location spawn, String descriptionSpawn) {
        // A nation's capital land uses the capital icon and any other land uses the default icon;
        // a null key means no spawn marker is drawn.
        @Nullable final Key key = toAdd.nation != null && toAdd.nation.isCapital(toAdd) ? this.spawnIconAlt : this.spawnIcon3;
        if (key == null) {
            return;
        }

        final SimpleLayerProvider layerProvider = this.getLayerProvider(spawn.getWorld());
        if (layerProvider == null) {
            return;
        }

        // Only X and Z of the spawn are used, and 20 is the icon size. Hovering shows the land
        // name, clicking shows the spawn description, and the icon is stored under markerId.
        Icon icon = Marker.icon(Point.of(spawn.getX(), spawn.getZ()), key, 20);
        icon.markerOptions(icon.markerOptions().asBuilder().hoverTooltip(toAdd.getName()).clickTooltip(descriptionSpawn));
        layerProvider.addMarker(Key.of(markerId), icon);
    }

    @Override
    protected void clearLandMarkers(ClaimedLand toRemove) {
        final String prefix = this.landMarkerPrefix(toRemove);

        for (LandContainer container : toRemove.getContainerList()) {
            final SimpleLayerProvider layerProvider = this.getLayerProvider(container.getWorldData().getWorld());
            if (layerProvider == null) {
                continue;
            }

            final Set<?> markers = this.buildMarkers(container);
            if (markers == null) {
                return;
            }

            final Collection<Key> toRemoveKeys = layerProvider.registeredMarkers().entrySet().stream()
                    .filter((entry) -> {
                        final String key = entry.getKey().getKey();
                        return key.startsWith(prefix) && !markers.contains(entry.getValue());
                    }).map(Map.Entry::getKey).collect(Collectors.toList());
            toRemoveKeys.forEach(layerProvider::removeMarker);
        }
    }

    /**
     * Reads color as 0xRRGGBB, since Color(int) ignores the top byte, turns each channel into a
     * 0-1 fraction and uses opacity as alpha. For 0x3366CC at 0.5 the result is 0.2, 0.4, 0.8 with
     * alpha 0.5. An opacity outside 0-1 makes the constructor throw, which logs and falls back to
     * opaque green.
     */
    private Color toAwtColor(int color, float opacity) {
        try {
            Color orig = new Color(color);
            return new Color(((float) orig.getRed() / 255), ((float) orig.getGreen() / 255), ((float) orig.getBlue() / 255), opacity);
        } catch (IllegalArgumentException exception) {
            LandsLog.error("Wrong color values for " + this.getIntegrationName() + " integration. Using default (GREEN) instead.", exception);
            return Color.GREEN;
        }
    }

    private void setup() {
        // When the provider throws IllegalStateException, setup ends here, leaving squaremap null
        // and no layers or icons registered.
        try {
            this.squaremap = SquaremapProvider.get();
        } catch (IllegalStateException exception) {
            LandsLog.prepareLog();
            LandsLog.error("Failed to setup squaremap.", exception);
            return;
        }

        for (MapWorld mapWorld : this.squaremap.mapWorlds()) {
            // The name comes from the Bukkit world behind the map world and is resolved again by
            // name to get the UUID used as the map key.
            final String name = BukkitAdapter.bukkitWorld(mapWorld).getName();
            if (!LandsConfig.isClaimWorldName(name)) {
                continue;
            }

            final World world = Bukkit.getWorld(name);
            if (world == null) {
                continue;
            }

            // Each provider takes the layer and hidden settings, is shown in the layer controls
            // with priority 5 and z-index 250, and is registered under lands_ plus the world name.
            final SimpleLayerProvider provider = SimpleLayerProvider.builder(layer)
                    .showControls(true)
                    .defaultHidden(hidden)
                    .layerPriority(5)
                    .zIndex(250)
                    .build();

            mapWorld.layerRegistry().register(Key.of("lands_" + name), provider);
            provider.clearMarkers();
            this.layerProviders.put(world.getUID(), provider);
        }

// Spawn icon
        int i = 0;
        for (String icon : new String[]{spawnIcon, spawnIconCapital}) {
            if (!icon.isEmpty()) {
                try {
                    final BufferedImage bufferedImage = ImageIO.read(new File(icon));
                    // A null image, meaning no reader accepted the file, registers nothing and
                    // leaves the counter unchanged.
                    if (bufferedImage != null) {
                        this.squaremap.iconRegistry().register(Key.of("lands_spawn_" + i), bufferedImage);

                        if (icon.equals(spawnIcon)) {
                            this.spawnIcon3 = Key.of("lands_spawn_" + i);
                        } else {
                            this.spawnIconAlt = Key.of("lands_spawn_" + i);
                        }
                        i++;
                    }
                } catch (IOException exception) {
                    LandsLog.prepareLog();
                    LandsLog.warn("Squaremap spawn icon could not be found or insufficient permissions: " + icon + " Error: " + exception.getMessage());
                } catch (Throwable throwable) {
                    LandsLog.prepareLog();
                    LandsLog.error("Failed to register Squaremap spawn icon: " + icon, throwable);
                }
            }
        }
    }
}
