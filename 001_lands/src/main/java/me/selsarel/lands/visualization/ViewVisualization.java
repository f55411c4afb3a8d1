/*
 * Shows the claims around the player within a configured chunk radius: chunk borders for each
 * claimed chunk through the inherited chunk-border drawing, plus one renderer per sub-area of each
 * land found, grouped by land id. renderChunk rebuilds the borders and creates or refreshes these
 * renderers, and showBorder draws the inherited borders and then asks each land's renderers to
 * show. A renderer spawns particles, or sends fake block changes when its style has a non-air
 * material, and the block kind remembers whether it is shown so hide can send the real blocks
 * back. addTerritory and registerSubArea drop renderers so the next render builds them again.
 */
package me.selsarel.lands.visualization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.player.Visualization;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandAreaImpl;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.core.location.CuboidRegion2;
import me.selsarel.lands.core.location.RenderFlag;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.impl.land.role.RoleImpl;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.common.ClaimLimits;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class ViewVisualization extends ChunkBorderVisualization implements Visualization {
    /**
     * Keyed by land id; entries are added in renderChunk and not removed in this class.
     */
    private final Map<Integer, LandRenderers> landRenderers = new HashMap<>();
    private final int duration;

    /**
     * Private so instances come from create; init runs after duration is set.
     */
    private ViewVisualization(PlayerLandData user, int radius, @Nullable Long interval) {
        super(user, radius, true, interval);
        this.duration = LandsConfig.getInstance().getInt("visualization.view.duration");
        init();
    }

    public static ViewVisualization create(PlayerLandData user) {
        final LandsConfig config = LandsConfig.getInstance();
        final int radius = config.getInt("visualization.view.chunk-radius");
        // The configured interval is multiplied by 1000, e.g. 5 gives 5000; without the key the
        // interval is null.
        final Long interval = config.contains("visualization.view.view-interval") ? config.getLong("visualization.view.view-interval") * 1000 : null;
        // A radius below 1 falls back to ClaimLimits.DEFAULT_RADIUS.
        return new ViewVisualization(user, radius < 1 ? ClaimLimits.DEFAULT_RADIUS : radius, interval);
    }

    @Override
    public void showBorder() {
        super.showBorder();
        landRenderers.values().forEach(lr -> lr.showAll(player));
    }

    @Override
    public int getSize() {
        return duration;
    }

    @Override
    public int getMaxHeight() {
        return 100;
    }

    @Override
    public VisualizationType getType() {
        return VisualizationType.VIEW;
    }

    @Override
    public void setActive(boolean active) {
        // Hides every renderer of every land; for block renderers this sends the real blocks back.
        landRenderers.values().forEach(lr -> lr.renderers.values().forEach(r -> r.hide(player)));
    }

    public void addTerritory(ClaimedLand land) {
        final LandRenderers landRenderer = landRenderers.get(land.getId());

        if (landRenderer == null) {
            return;
        }

        // Removes and hides the renderer of each area from land.getX(); does nothing if the land
        // has no renderers yet.
        land.getX().forEach(area -> landRenderer.removeRenderer(area, player));
    }

    public void registerSubArea(LandAreaImpl area) {
        final LandRenderers landRenderer = landRenderers.get(area.getOwnerLand().getId());

        if (landRenderer == null) {
            return;
        }

        // Dropping the renderer makes the next renderChunk create a new one, with the style chosen
        // again from the player's current role.
        landRenderer.removeRenderer(area, player);
    }

    @Override
    protected void renderChunk(int centerX, int centerZ) {
        final World world = player.getWorld();
        final ClaimedWorld claimedWorld = Lands.getPlugin().getDatabase().getClaimedWorld(world);

        if (claimedWorld == null) {
            return;
        }

        final Collection<ClaimedLand> lands = new ArrayList<>();

        // Scans a square of (2 * radius + 1) squared chunks, e.g. 25 chunks for radius 2.
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                final LandContainer container = claimedWorld.getContainer(x, z);

                if (container == null) {
                    continue;
                }

                // Collects each land once so its areas are processed once below.
                if (!lands.contains(container.land)) {
                    lands.add(container.land);
                }

                addChunkBorders(container, x, z);
            }
        }

        for (ClaimedLand land : lands) {
            // Lands with no areas in this world are skipped and get no LandRenderers entry.
            final Collection<LandAreaImpl> areas = land.isWorldAllowed(world).getAreaCollection();

            if (areas.isEmpty()) {
                continue;
            }

            LandRenderers landRenderer = landRenderers.get(land.getId());

            if (landRenderer == null) {
                // Created on first sight of a land and reused on later renders.
                landRenderer = new LandRenderers(land);
                landRenderers.put(land.getId(), landRenderer);
            }

            for (LandAreaImpl area : areas) {
                final CuboidRegion2 region = area.getArea();

                if (region == null) {
                    continue;
                }

                final ParticleRenderer renderer = landRenderer.getRenderer(area.getId());
                // With a null target, getPoints hands back its own collection or null.
                final Collection<int[]> points = region.getPoints(LandsConfig.visualizationMode, player, null);

                //no points
                if (points == null) {
                    //delete outdated renderer, if available.
                    if (renderer != null) {
                        landRenderer.removeRenderer(area, player);
                    }

                    continue;
                }

                if (renderer == null) {
                    // New renderers get their style from the player's role in the area: owner,
                    // visitor, or any other role as trusted.
                    final RoleImpl role = area.getRoleOf(player.getUniqueId());

                    if (role.isOwner()) {
                        landRenderer.addRenderer(area, points, ownStyle);
                    } else if (role.isVisitor()) {
                        landRenderer.addRenderer(area, points, untrustedStyle);
                    } else {
                        landRenderer.addRenderer(area, points, trustedStyle);
                    }
                } else {
                    // An existing renderer only receives the new points and keeps its style. Block
                    // renderers restore their old points first, so the new ones are drawn on the next show.
                    renderer.hide(player);
                    renderer.points = points;
                }
            }
        }
    }

    @Override
    protected void computeBorder(int chunkX, int chunkZ) {
    }


    /**
     * Draws an area's points as particles with the doubled dust size; particles do not persist, so
     * hide has nothing to send back.
     */
    private static class ParticleRenderer {
        protected final ParticleStyle style;
        protected final LandAreaImpl area;
        protected Collection<int[]> points;

        public ParticleRenderer(LandAreaImpl area, Collection<int[]> points, ParticleStyle style) {
            this.points = points;
            this.style = style;
            this.area = area;
        }

        public void hide(Player player) {
        }

        public void show(Player player) {
            // Nothing is drawn unless the player's location is within the area under the VIEW flag
            // and the area is assigned.
            if (!area.containsLocation(player.getLocation(), RenderFlag.VIEW)) {
                return; //area not viewable from the player's location
            }

            if (!area.isAssigned()) {
                return;
            }

            points.forEach(is ->
                    player.spawnParticle(style.particle, is[0], is[1], is[2], 0, style.largeDustOptions));
        }
    }


    /**
     * Shows an area by sending the style's block to the client at each point; shown stops repeat
     * sends and tells hide whether any blocks need to be sent back.
     */
    private static class BlockRenderer extends ParticleRenderer {
        public boolean shown = false;

        public BlockRenderer(LandAreaImpl area, Collection<int[]> points, ParticleStyle style) {
            super(area, points, style);
        }

        @Override
        public void hide(Player player) {
            if (!shown) {
                return;
            }

            shown = false;
            final World world = player.getWorld();
            // Captures the current list, so replacing points right after hide (as renderChunk
            // does) does not change which blocks are sent back.
            final Collection<int[]> hidden = points;

            // shown is already reset, so a player in another world gets no block updates for this
            // area.
            if (!world.equals(area.getWorldContainer().getWorldData().getWorld())) {
                return;
            }

            // Runs on the player's scheduler task, skips points whose chunk (block coordinate
            // shifted right by 4) is not loaded, and resends the world's real block data.
            LandsLog.getScheduler().runTaskAtEntity(player, () -> hidden.forEach(is -> {
                if (!world.isChunkLoaded(is[0] >> 4, is[2] >> 4)) {
                    return;
                }

                final Block blockAt = world.getBlockAt(is[0], is[1], is[2]);
                player.sendBlockChange(blockAt.getLocation(), blockAt.getBlockData());
            }), null);
        }

        @Override
        public void show(Player player) {
            if (shown) {
                return;
            }

            if (!area.containsLocation(player.getLocation(), RenderFlag.VIEW)) {
                return; //area not viewable from the player's location
            }

            // shown is set only after every point has been sent.
            points.forEach(is -> player.sendBlockChange(new Location(player.getWorld(), is[0], is[1], is[2]), style.material.createBlockData()));
            shown = true;
        }
    }

    private static class LandRenderers {
        private final ClaimedLand land;
        private final Map<Integer, ParticleRenderer> renderers = new HashMap<>();

        public LandRenderers(ClaimedLand land) {
            this.land = land;
        }

        public void showAll(Player player) {
            // Renderers are shown only when the land's locked flag is true.
            if (!this.land.locked) {
                return;
            }

            this.renderers.values().forEach(r -> r.show(player));
        }

        @Nullable
        public ParticleRenderer getRenderer(int id) {
            return this.renderers.get(id);
        }

        public boolean hasRenderer(LandAreaImpl area) {
            return this.renderers.containsKey(area.getId());
        }

        public void addRenderer(LandAreaImpl area, Collection<int[]> points, ParticleStyle style) {
            // An AIR material selects particles; any other material selects fake blocks.
            this.renderers.put(area.getId(), style.material != Material.AIR ?
                    new BlockRenderer(area, points, style) : new ParticleRenderer(area, points, style));
        }

        public void removeRenderer(LandAreaImpl area, Player player) {
            final ParticleRenderer renderer = this.renderers.remove(area.getId());

            if (renderer != null) {
                renderer.hide(player);
            }
        }

        @Override
        public boolean equals(Object object) {
            if ((object instanceof LandRenderers)) {
                // Equality and hashCode both use the land id, so they stay consistent.
                return ((LandRenderers) object).land.getId() == this.land.getId();
            }

            return false;
        }

        @Override
        public int hashCode() {
            return this.land.getId();
        }
    }
}
