/*
 * Shows a player the land borders around them. The chunks in a square around the player's chunk
 * are walked, border points are added for each claimed chunk, and each land met this way gets a
 * LandLayer. A LandLayer maps each area's ULID to either a ParticleLayer, which spawns particles,
 * or a BlockLayer, which sends fake blocks that must be undone on hide. onRefresh lets the parent
 * draw and then shows every layer. onToggle, removeLand and removeArea hide layers. update
 * rebuilds everything in an async task, so the holders map is shared across threads. Instances
 * come from create, which reads the radius and interval from config.
 */
package me.selsarel.lands.visualization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.utils.ClaimLimits;
import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.impl.blockcoord.ViewDistanceConstants;
import me.selsarel.lands.api.player.Visualization;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.selection.AbstractSelection;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.UlidValue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class ChunkVisualization extends ChunkBorderVisualization implements Visualization {

    /**
     * Keyed by land ULID. This is a concurrent map because update rebuilds it from an async task
     * while refreshes and toggles read it.
     */
    private final Map<UlidValue, LandLayer> holders = new ConcurrentHashMap<>();
    private final int viewDuration;

    private ChunkVisualization(
            LandPlayerBase player,
            final int radius,
            @Nullable final Long interval
    ) {
        super(player, radius, true, interval);
        LandsConfig config = LandsConfig.getInstance();
        this.viewDuration = config.getInt("visualization.view.duration");
        this.scheduleUpdate();
    }

    public static ChunkVisualization create(final LandPlayerBase player) {
        LandsConfig config = LandsConfig.getInstance();
        final int radius = config.getInt("visualization.view.chunk-radius");
        // The configured interval is multiplied by 1000, so 5 becomes 5000. If the key is absent,
        // null is passed on.
        final Long interval = config.contains("visualization.view.view-interval") ? config.getLong("visualization.view.view-interval") * 1000L : null;
        // A radius below 1, such as 0 or -3, is replaced by ClaimLimits.DEFAULT_RADIUS.
        return new ChunkVisualization(player, radius < 1 ? ClaimLimits.DEFAULT_RADIUS : radius, interval);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // Each land's layers are drawn after the parent's refresh. LandLayer.show skips lands that
        // are not cached.
        holders.values().forEach(landLayer -> landLayer.show(this.player));
    }

    @Override
    public int getLimit() {
        return viewDuration;
    }

    @Override
    public int getOrder() {
        // This is lower than the 200 returned by SimpleVisualization and WildernessVisualization.
        return 100;
    }

    @Override
    public AbstractSelection.Mode getType() {
        return AbstractSelection.Mode.VIEW;
    }

    @Override
    public void onToggle(final boolean enabled) {
        // Everything is hidden whatever the value of enabled, but the holders are kept. A
        // BlockLayer has its shown flag reset, so the next refresh sends its blocks again.
        this.holders.values().forEach(landLayer -> landLayer.layers.values().forEach(layer -> layer.hide(this.player)));
    }

    public void removeLand(final ClaimedLand land) {
        // Drops the holder and hides its layers.
        final LandLayer layer = this.holders.remove(land.getUlid());
        if (layer != null) {
            layer.layers.values().forEach(particleLayer -> particleLayer.hide(this.player));
        }
    }

    public void removeArea(final ClaimedArea area) {
        // Holders are keyed by land, so the lookup uses the parent land's ULID. Only this area's
        // layer is removed; the land's other areas stay.
        final LandLayer layer = holders.get(area.getParent().getUlid());
        if (layer == null) {
            return;
        }

        layer.hide(area, player);
    }

    /**
     * The area changed: its drawn outline is dropped and the area around the player is collected
     * again, which draws the area as it is now.
     */
    public void update(final ClaimedArea area) {
        // The old outline is hidden first, so it goes away even when the selection is not yet
        // initialized.
        this.removeArea(area);

        if (!this.isInitialized()) {
            return;
        }

        // The rebuild runs off the main thread and centres on the last known chunk coordinates.
        LandsLogger.getScheduler().runTaskAsynchronously(() -> {
            this.clearArea();
            this.addArea(this.lastChunkX, this.lastChunkZ);
        });
    }

    /**
     * Nothing is done per chunk here, because addArea walks the chunks itself.
     */
    @Override
    protected void addChunk(int chunkX, int chunkZ) {
    }

    @Override
    protected void addArea(final int originX, final int originZ) {
        final World world = player.getWorld();
        final LandWorldImpl access = Lands.getPlugin().getDatabase().getLandWorld(world);
        // A world without land data shows nothing.
        if (access == null) {
            return;
        }

        final Collection<ClaimedLand> lands = new ArrayList<>();

        // This covers (2r+1)² chunks. Radius 2 gives a 5×5 square of 25 chunks. Each land is
        // collected once, however many of its chunks are in range.
        for (int x = originX - radius; x <= originX + radius; x++) {
            for (int z = originZ - radius; z <= originZ + radius; z++) {
                final LandContainer handler = access.getChunk(x, z);
                if (handler != null) {
                    final ClaimedLand land = handler.getLandData();

                    if (!lands.contains(land)) {
                        lands.add(land);
                    }

                    addBorderPoints(handler, x, z);
                }
            }
        }

        for (final ClaimedLand land : lands) {
            Collection<ClaimedArea> areas = land.getContainer(world).getAreaCollection();

            // A land with no areas in this world gets no holder.
            if (areas.isEmpty()) {
                continue;
            }

            LandLayer layer = holders.get(land.getUlid());

            if (layer == null) {
                layer = new LandLayer(land);
                holders.put(land.getUlid(), layer);
            }

            for (final ClaimedArea area : areas) {
                Cuboid cuboid = area.getCuboid();
                if (cuboid == null) {
                    continue;
                }

                // An existing layer for this area decides whether a layer is created or only
                // updated.
                @Nullable ParticleLayer current = layer.getLayer(area.getUlid());
                Collection<int[]> positions = cuboid.getOutline(LandsConfig.outlineMode, this.player, null);
                // If the area has no outline now, any layer drawn earlier is taken down and the
                // area is skipped.
                if (positions == null) {
                    if (current != null) {
                        layer.hide(area, player);
                    }

                    continue;
                }

                if (current == null) {
                    // The style is fixed when the layer is first made: owner gets ownStyle,
                    // visitor gets untrustedStyle, and any other role gets trustedStyle. An
                    // existing layer keeps its style until it is removed, as update does through
                    // removeArea.
                    TaxPayingRole role = area.getRole(this.player.getUniqueId());

                    if (role.isOwnerRole()) {
                        layer.putLayer(area, positions, ownStyle);
                    } else if (role.isVisitorRole()) {
                        layer.putLayer(area, positions, untrustedStyle);
                    } else {
                        layer.putLayer(area, positions, trustedStyle);
                    }
                } else {
                    // Hiding before the positions are replaced lets a BlockLayer restore the old
                    // blocks and reset shown, so the next show sends the new positions.
                    current.hide(player);
                    current.positions = positions;
                }
            }
        }
    }

    /**
     * Holds one land's drawn areas, keyed by area ULID.
     */
    private static class LandLayer {

        private final ClaimedLand land;
        private final Map<UlidValue, ParticleLayer> layers = new ConcurrentHashMap<>();

        public LandLayer(final ClaimedLand land) {
            this.land = land;
        }

        public void putLayer(final ClaimedArea area, final Collection<int[]> positions, final ParticleSettings settings) {
            // A style with a material other than AIR is drawn with fake blocks; AIR means
            // particles.
            layers.put(area.getUlid(), settings.material != Material.AIR ? new BlockLayer(area, positions, settings) : new ParticleLayer(area, positions, settings));
        }

        public void show(final Player player) {
            if (!land.isCached()) {
                return;
            }

            layers.values().forEach(layer -> layer.show(player));
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof LandLayer)) {
                return false;
            }

            // Two holders are equal when their lands are equal. The hash uses the land's ULID.
            return ((LandLayer) o).land.equals(land);
        }

        @Nullable
        public ParticleLayer getLayer(final UlidValue ulid) {
            return layers.get(ulid);
        }

        public boolean hasLayer(final ClaimedArea area) {
            return layers.containsKey(area.getUlid());
        }

        @Override
        public int hashCode() {
            return land.getUlid().hashCode();
        }

        public void hide(final ClaimedArea area, final Player player) {
            final ParticleLayer layer = layers.remove(area.getUlid());
            if (layer != null) {
                layer.hide(player);
            }
        }
    }

    /**
     * Draws an area outline as particles. hide has nothing to undo, because show only spawns
     * particles and keeps no state.
     */
    private static class ParticleLayer {

        protected final ClaimedArea region;
        protected final ParticleSettings particle;
        protected Collection<int[]> positions;

        public ParticleLayer(final ClaimedArea region, final Collection<int[]> positions, final ParticleSettings particle) {
            this.positions = positions;
            this.particle = particle;
            this.region = region;
        }

        public void hide(final Player player) {

        }

        public void show(final Player player) {
            // Nothing is drawn unless the player is within fullViewDistanceBlocks of the area.
            if (!region.containsLocation(player.getLocation(), ViewDistanceConstants.fullViewDistanceBlocks)) {
                return;
            }

            if (!region.hasCuboid()) {
                return;
            }

            // Each position gets one particle with count 0 and the style's scaled dust options.
            positions.forEach(position -> player.spawnParticle(particle.particle, position[0], position[1], position[2], 0, particle.scaledDustOptions));
        }
    }

    /**
     * Draws an area outline by sending fake blocks of the style's material to the player. The real
     * blocks are sent back on hide.
     */
    private static class BlockLayer extends ParticleLayer {

        /**
         * Set by show and reset by hide. While it is true, show sends nothing.
         */
        public boolean shown = false;

        public BlockLayer(final ClaimedArea region, final Collection<int[]> positions, final ParticleSettings particle) {
            super(region, positions, particle);
        }

        @Override
        public void hide(final Player player) {
            // Nothing was sent, so there is nothing to restore.
            if (!shown) {
                return;
            }

            // shown is reset before the world check. If the player has changed worlds, the next
            // show still sends the blocks again.
            shown = false;
            World world = player.getWorld();
            // The positions are captured now, so a later replacement by addArea does not change
            // which blocks the scheduled task restores.
            final Collection<int[]> hidden = positions;
            // If the player is in another world, the area's blocks are not restored there.
            if (!world.equals(region.createRoleConfig().getWorldInternal().getWorld())) {
                return;
            }

            // Sends the real blocks back to the player for every loaded position.
            LandsLogger.getScheduler().runTaskAtEntity(player, () -> {
                hidden.forEach(position -> {
                    // Block coordinates are shifted right by 4 to get chunk coordinates: x = 17 is
                    // chunk 1 and x = -1 is chunk -1. Positions in unloaded chunks are skipped.
                    if (!world.isChunkLoaded(position[0] >> 4, position[2] >> 4)) {
                        return;
                    }

                    Block block = world.getBlockAt(position[0], position[1], position[2]);
                    player.sendBlockChange(block.getLocation(), block.getBlockData());
                });
            }, null);
        }

        @Override
        public void show(final Player player) {
            // Blocks are sent only once until hide runs, not on every refresh.
            if (shown) {
                return;
            }

            if (!region.containsLocation(player.getLocation(), ViewDistanceConstants.fullViewDistanceBlocks)) {
                return;
            }

            // Every position becomes the style material's block data for this player only.
            positions.forEach(position -> player.sendBlockChange(new Location(player.getWorld(), position[0], position[1], position[2]), particle.material.createBlockData()));
            shown = true;
        }
    }
}
