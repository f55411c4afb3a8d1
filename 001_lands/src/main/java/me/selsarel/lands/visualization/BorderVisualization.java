/*
 * Draws a particle outline either of one chunk's border or of a sub-area's cuboid region, with a
 * style taken from config by the player's relation to the spot: wilderness, own, trusted or
 * untrusted. renderChunk collects block positions into the points list, from the region when one
 * is set or else from computeBorder, and showBorder spawns one particle per stored point.
 * computeBorder traces the four edges of a chunk for style.height layers starting at the view
 * height.
 */
package me.selsarel.lands.visualization;

import java.util.ArrayList;
import java.util.Collection;

import me.selsarel.lands.api.player.Visualization;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.area.LandAreaImpl;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.core.location.CuboidRegion2;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.impl.land.role.RoleImpl;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public class BorderVisualization extends BaseVisualization implements Visualization {
    /**
     * Each entry holds x, y, z block coordinates; emptied by clearPoints.
     */
    private final Collection<int[]> points = new ArrayList<>();
    private final CuboidRegion2 region;
    private final ParticleStyle style;
    /**
     * Used only to clamp the view height; null means the height is not clamped.
     */
    private final LandContainer container;
    @NotNull
    private final Location location;

    /**
     * Wilderness outline: no region and no container, so the height is never clamped.
     */
    public BorderVisualization(PlayerLandData user, @NotNull Location location) {
        super(user, true, null);
        this.style = LandsConfig.getVisualization("wilderness");
        this.region = null;
        this.container = null;
        this.location = location;
        init();
    }

    /**
     * The container is kept only for the chunk border view. The style follows the player's role:
     * owner gets "own", visitor gets "untrusted", any other role gets "trusted".
     */
    public BorderVisualization(PlayerLandData user, @NotNull LandContainer landContainer, @NotNull Location location, boolean chunkBorderView) {
        super(user, true, null);
        this.region = null;
        this.container = chunkBorderView ? landContainer : null;
        this.location = location;

        final RoleImpl role = landContainer.land.getRoleOf(player.getUniqueId());

        if (role.isOwner()) {
            this.style = LandsConfig.getVisualization("own");
        } else if (role.isVisitor()) {
            this.style = LandsConfig.getVisualization("untrusted");
        } else {
            this.style = LandsConfig.getVisualization("trusted");
        }
        init();
    }

    /**
     * Uses the player's location at construction time.
     */
    public BorderVisualization(PlayerLandData user, @NotNull LandContainer landContainer, boolean chunkBorderView) {
        this(user, landContainer, user.getPlayer().getLocation(), chunkBorderView);
    }

    /**
     * Unlike the land constructor, trust is checked first: an untrusted player gets "untrusted"
     * even before the owner check, and the area's container always clamps the height.
     */
    public BorderVisualization(PlayerLandData user, @NotNull LandAreaImpl area) {
        super(user, true, null);
        this.container = area.getWorldContainer();
        this.region = area.getArea();
        this.location = user.getPlayer().getLocation();

        if (!area.isTrusted(player.getUniqueId())) {
            this.style = LandsConfig.getVisualization("untrusted");
        } else if (area.getOwnerLand().isOwner(player.getUniqueId())) {
            this.style = LandsConfig.getVisualization("own");
        } else {
            this.style = LandsConfig.getVisualization("trusted");
        }

        init();
    }

    @Override
    public int getMaxHeight() {
        return 200;
    }

    @Override
    public int getSize() {
        return this.style.size;
    }

    @NotNull
    @Override
    public Location getLocation2() {
        return this.location;
    }

    @Override
    public boolean isOutside(World world, int chunkX, int chunkY, int chunkZ) {
        return this.chunkZ != chunkY;
    }

    @Override
    public void renderChunk(int x, int z) {
        if (this.region != null) {
            // On the region path x and z are not used; the region receives this list to add its
            // points to.
            this.region.getPoints(LandsConfig.visualizationMode, this.player, this.points);
        } else {
            computeBorder(x, z);
        }
    }

    @Override
    public void showBorder() {
        // Count 0 with dustOptions, which ParticleStyle sets only for REDSTONE and leaves null
        // otherwise.
        this.points.forEach(is ->
                this.player.spawnParticle(this.style.particle, is[0], is[1], is[2], 0, this.style.dustOptions));
    }

    @Override
    public VisualizationType getType() {
        return VisualizationType.SIMPLE;
    }

    @Override
    public boolean isInWorld(World world) {
        return world.equals(this.activeWorld);
    }

    @Override
    protected void clearPoints() {
        this.points.clear();
    }

    @Override
    protected void computeBorder(int x, int z) {
        // Chunk to block coordinates: chunk 3 gives block 48, so the edges span 48 to 63 and the
        // far sides lie at 64.
        int x1 = x << 4;
        int z1 = z << 4;

        int block = getViewY(this.player.getLocation(), this.container);

        // Each layer adds two 16-point edges along x (at z1 and z1 + 16) and two 17-point edges
        // along z (at x1 and x1 + 16), 66 points in all; x1 and z1 are shifted back after each far
        // edge so every layer starts from the same corner.
        for (int i = block; i < block + this.style.height; i++) {
            for (int l2 = x1; l2 <= (x1 + 15); l2++) {
                this.points.add(new int[]{l2, i, z1});
            }

            z1 += 16;

            for (int l2 = x1; l2 <= (x1 + 15); l2++) {
                this.points.add(new int[]{l2, i, z1});
            }

            z1 -= 16;

            //Z
            for (int l4 = z1; l4 <= (z1 + 16); l4++) {
                this.points.add(new int[]{x1, i, l4});
            }

            x1 += 16;

            for (int l3 = z1; l3 <= (z1 + 16); l3++) {
                this.points.add(new int[]{x1, i, l3});
            }

            x1 -= 16;
        }
    }
}
