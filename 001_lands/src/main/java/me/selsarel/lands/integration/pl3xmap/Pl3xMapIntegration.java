/*
 * Publishes claimed lands to Pl3xMap. The constructor runs setup, which registers a layer for each
 * Pl3xMap world whose name is a claim world and which also resolves to a loaded Bukkit world, and
 * then registers up to two spawn icon images. Drawing methods look up the layer for a land
 * container's world and add polygon or icon markers to it, while the removal methods scan a
 * layer's registered markers by key or by key prefix. drawPolygon casts the opacities to int alpha
 * values, so it relies on clampOpacity having already scaled them to 0-255.
 */
package me.selsarel.lands.integration.pl3xmap;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.integration.map.shape.MapArea;
import me.selsarel.lands.integration.map.WebMapIntegration;

import net.pl3x.map.core.Pl3xMap;
import net.pl3x.map.core.image.IconImage;
import net.pl3x.map.core.markers.Point;
import net.pl3x.map.core.markers.marker.Icon;
import net.pl3x.map.core.markers.marker.Marker;
import net.pl3x.map.core.markers.marker.Polygon;
import net.pl3x.map.core.markers.marker.Polyline;
import net.pl3x.map.core.markers.option.Fill;
import net.pl3x.map.core.markers.option.Options;
import net.pl3x.map.core.markers.option.Popup;
import net.pl3x.map.core.markers.option.Tooltip;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Pl3xMapIntegration extends WebMapIntegration {
    /**
     * Layers keyed by Bukkit world UUID and filled only in setup, so a world skipped there never
     * gets markers.
     */
    private final Map<UUID, Pl3xLayer> layers = new HashMap<>();
    /**
     * Icon registry key for the default spawn image, used by lands that are not capitals; null
     * when that image did not load.
     */
    private @Nullable
    String spawnIcon2;
    /**
     * Icon registry key used for capital lands' spawns; null when no second image was registered.
     */
    private @Nullable
    String spawnIconAlt;

    /**
     * Setup runs here, so the Pl3xMap API is queried at construction time.
     */
    public Pl3xMapIntegration() {
        this.setup();
    }

    @Override
    public String getProviderName() {
        return "Pl3xMap";
    }

    /**
     * Returns null for worlds that setup skipped, and every caller in this class skips drawing or
     * removal on null.
     */
    public @Nullable
    Pl3xLayer getLayer(World world) {
        return this.layers.get(world.getUID());
    }

    @Override
    public void hidePlayer(Player player) {
        // A player whose UUID is not in Pl3xMap's registry is ignored.
        final net.pl3x.map.core.player.Player playerx = this.getApi().getPlayerRegistry().get(player.getUniqueId());
        if (playerx != null) {
            playerx.setHidden(true, true);
        }
    }

    @Override
    protected @NotNull List<Polyline> createShapeMarkers(@NotNull String markerId, @NotNull Shape area) {
        final List<Polyline> list = new ArrayList<>();
        Polyline polyline = new Polyline(markerId, Point.ZERO);
        // Room for three coordinate pairs, but a flattened iterator only fills the first pair.
        double[] is = new double[6];
        final PathIterator p = area.getPathIterator(null, 1);

        while (!p.isDone()) {
            switch (p.currentSegment(is)) {
                case PathIterator.SEG_LINETO: {
                    polyline = polyline.addPoint(Point.of(is[0], is[1]));
                    break;
                }
                case PathIterator.SEG_MOVETO: {
                    polyline = new Polyline(markerId, Point.of(is[0], is[1]));
                    break;
                }
                case PathIterator.SEG_CLOSE: {
                    list.add(polyline);
                }
                default:
                    break;
            }
            p.next();
        }
        return list;
    }

    private Pl3xMap getApi() {
        return Pl3xMap.api();
    }

    @Override
    public boolean isReady(boolean deep) {
        // The deep flag is ignored, and ready only means Pl3xMap.api() returned non-null.
        return this.getApi() != null;
    }

    @Override
    public void showPlayer(UUID player) {
        final net.pl3x.map.core.player.Player playerx = this.getApi().getPlayerRegistry().get(player);
        if (playerx != null) {
            playerx.setHidden(false, true);
        }
    }

    @Override
    protected void clampOpacity() {
        if (this.fillOpacity > 1.0d) {
            this.fillOpacity = 1.0d;
        }
        if (this.borderOpacity > 1.0d) {
            this.borderOpacity = 1.0d;
        }

        //0 - 255 range for pl3xmap
        this.fillOpacity *= 255;
        this.borderOpacity *= 255;
    }

    @Override
    protected Collection<Object> drawPolygon(ClaimedLand toAdd, LandContainer container, MapArea area, String fillColorHex, String borderHex) {
        final Pl3xLayer layer = this.getLayer(container.getWorldInternal().getWorld());
        if (layer == null) {
            return null;
        }

        @NonNull final Polygon polygon = Marker.polygon(borderHex, this.createShapeMarkers(borderHex, chunksToArea(area.parts)));
        final String popupMessage = this.formatText(toAdd, "description");

        polygon.setOptions(Options.builder()
                .strokeColor(argb(Objects.requireNonNull(toAdd.getWebMapBorderColor(), "border color can't be null"), (int) this.borderOpacity))
                .strokeWeight(this.strokeWeight)
                .tooltipContent(popupMessage)
                .fillColor(argb(Objects.requireNonNull(toAdd.getWebMapFillColor(), "fill color can't be null"), (int) this.fillOpacity))
                .fillType(Fill.Type.NONZERO)
                .popupContent(popupMessage)
        );
        layer.addMarker(polygon);

        return Collections.singletonList(polygon);
    }

    @Override
    protected @Nullable
    Collection<Object> createArea(ClaimedLand toAdd, LandContainer container, double[] x, double[] z, String fillColorHex, String borderHex) {
        // Lands are not drawn from x and z arrays here, so the result is always empty.
        return Collections.emptyList();
    }

    @Override
    protected void removeArea(ClaimedLand toDelete) {
        final String start = this.landMarkerPrefix(toDelete);

        for (LandContainer container : toDelete.getWorldContainers()) {
            final Pl3xLayer layer = this.getLayer(container.getWorldInternal().getWorld());
            if (layer == null) {
                continue;
            }

            final Set<Map.Entry<String, Marker<?>>> entries = layer.registeredMarkers().entrySet();
            for (Map.Entry<String, Marker<?>> entry : entries) {
                if (entry.getKey().startsWith(start)) {
                    layer.removeMarker(entry.getKey());
                }
            }
        }
    }

    @Override
    protected void removeMarker(String key) {
        // No world is given, so the key is removed from every layer.
        this.layers.values().forEach((layer) -> layer.removeMarker(key));
    }

    @Override
    protected void addSpawnMarker(ClaimedLand toAdd, String markerId, Location spawn, String descriptionSpawn) {
        // A nation's capital land uses the capital icon, and any other land, including one with no
        // nation, uses the default icon. When the chosen key is null, no spawn marker is drawn.
        final @Nullable String key = toAdd.nation != null && toAdd.nation.isCapital(toAdd) ? this.spawnIconAlt : this.spawnIcon2;
        if (key == null) {
            return;
        }

        final Pl3xLayer layer = this.getLayer(spawn.getWorld());
        if (layer == null) {
            return;
        }

        // The marker id is the marker key and the icon key is the image; only spawn X and Z are used.
        final Icon icon = Marker.icon(markerId, Point.of(spawn.getX(), spawn.getZ()), key, 20.0);
        icon.setOptions(Options.builder()
                .tooltip(new Tooltip().setContent(toAdd.getName()))
                .popup(new Popup().setContent(descriptionSpawn)));
        layer.addMarker(icon);
    }

    @Override
    protected void removeStaleMarkers(ClaimedLand toRemove) {
        final String prefix = this.landMarkerPrefix(toRemove);

        for (LandContainer container : toRemove.getWorldContainers()) {
            final Pl3xLayer layer = this.getLayer(container.getWorldInternal().getWorld());
            if (layer == null) {
                continue;
            }

            final Set<?> markers = this.getActiveMarkers(container);
            if (markers == null) {
                continue;
            }

            final Collection<String> toRemoveKeys = layer.registeredMarkers().entrySet().stream()
                    .filter((entry) -> {
                        final String key = entry.getKey();
                        return key.startsWith(prefix) && !markers.contains(entry.getValue());
                    }).map(Map.Entry::getKey).collect(Collectors.toList());
            toRemoveKeys.forEach(layer::removeMarker);
        }
    }

    private void setup() {
        // A layer is made only for a claim world that also has a loaded Bukkit world of the same
        // name. The Bukkit UUID becomes the map key so that lookups by Bukkit World match.
        for (final net.pl3x.map.core.world.World world : this.getApi().getWorldRegistry()) {
            final String name = world.getName();
            if (!LandsConfig.isClaimWorldName(name)) {
                continue;
            }

            final World bukkitWorld = Bukkit.getWorld(name);
            if (bukkitWorld == null) {
                continue;
            }

            final Pl3xLayer layer = new Pl3xLayer(this, world);
            world.getLayerRegistry().register(layer);
            layer.clearMarkers();
            this.layers.put(bukkitWorld.getUID(), layer);
        }

        // Spawn icon
        int i = 0;
        for (String icon : new String[]{defaultIconPath, capitalIconPath}) {
            if (!icon.isEmpty()) {
                try {
                    final BufferedImage bufferedImage = ImageIO.read(new File(icon));
                    // ImageIO.read gives null when no reader accepts the file; nothing is then
                    // registered and the counter does not advance.
                    if (bufferedImage != null) {

                        this.getApi().getIconRegistry().register(new IconImage("lands_spawn_" + i, bufferedImage, "type"));
                        if (this.spawnIcon2 == null && icon.equals(defaultIconPath)) {
                            this.spawnIcon2 = "lands_spawn_" + i;
                        } else {
                            this.spawnIconAlt = "lands_spawn_" + i;
                        }
                        i++;
                    }
                } catch (IOException exception) {
                    LandsLogger.warn("Squaremap spawn icon could not be found or insufficient permissions: " + icon + " Error: " + exception.getMessage());
                } catch (Throwable throwable) {
                    LandsLogger.error("Failed to register Squaremap spawn icon: " + icon, throwable);
                }
            }
        }
    }
}
