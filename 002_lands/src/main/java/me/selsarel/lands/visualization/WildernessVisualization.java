/*
 * Draws a particle outline for a single spot: the outline of an area's cuboid, or else the 16×16
 * edge of one chunk. The chunk edge is stacked over style.interval block layers, starting at the
 * target height. addArea and addChunk fill one point list, clearArea empties it, and onRefresh
 * spawns a particle at each point. Each constructor picks the style. The plain wilderness style
 * has no container, so its height is not clamped. With a container, the style follows the player's
 * role in the land. With an area, it follows trust and ownership. The area's role config is then
 * the container that clamps the height. A redraw is asked for only when the player's Y changes,
 * and the stored origin is returned as the second location.
 */
package me.selsarel.lands.visualization;

import java.util.ArrayList;
import java.util.Collection;

import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.api.player.Visualization;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.selection.AbstractSelection;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

public class WildernessVisualization extends AbstractVisualization implements Visualization {

    /**
     * Each entry is an {x, y, z} block position.
     */
    private final Collection<int[]> points = new ArrayList<>();
    private final Cuboid area;
    private final ParticleSettings style;
    /**
     * This container is only used to clamp the height in getTargetY. When it is null, the height
     * is not clamped.
     */
    private final LandContainer chunk;
    @NotNull
    private final Location origin;

    public WildernessVisualization(final LandPlayerBase player, @NotNull final Location origin) {
        super(player, true, null);
        this.style = LandsConfig.getVisualization("wilderness");
        this.area = null;
        this.chunk = null;
        this.origin = origin;

        scheduleUpdate();
    }

    public WildernessVisualization(final LandPlayerBase player, @NotNull final LandContainer container, @NotNull final Location origin, final boolean addBorders) {
        super(player, true, null);
        this.area = null;
        // With addBorders false, no container is kept, so heights are not clamped.
        this.chunk = addBorders ? container : null;
        this.origin = origin;

        // Owner gets the own style, visitor gets untrusted, and any other role gets trusted.
        final TaxPayingRole role = container.getLandData().getRole(this.player.getUniqueId());
        if (role.isOwnerRole()) {
            this.style = LandsConfig.getVisualization("own");
        } else if (role.isVisitorRole()) {
            this.style = LandsConfig.getVisualization("untrusted");
        } else {
            this.style = LandsConfig.getVisualization("trusted");
        }

        scheduleUpdate();
    }

    public WildernessVisualization(final LandPlayerBase player, @NotNull final LandContainer container, final boolean addBorders) {
        this(player, container, player.getPlayer().getLocation(), addBorders);
    }

    public WildernessVisualization(final LandPlayerBase player, @NotNull final ClaimedArea area) {
        super(player, true, null);
        // Without a cuboid, addArea falls back to the chunk edge, clamped to this config's Y
        // range.
        this.chunk = area.createRoleConfig();
        this.area = area.getCuboid();
        this.origin = player.getPlayer().getLocation();

        // Trust in the area is checked first: a player not trusted gets untrusted. A trusted
        // player who owns the parent land gets own, and anyone else gets trusted.
        if (!area.isTrusted(this.player.getUniqueId())) {
            this.style = LandsConfig.getVisualization("untrusted");
        } else if (area.getParent().isOwner(this.player.getUniqueId())) {
            this.style = LandsConfig.getVisualization("own");
        } else {
            this.style = LandsConfig.getVisualization("trusted");
        }

        scheduleUpdate();
    }

    @Override
    public int getOrder() {
        return 200;
    }

    @Override
    public int getLimit() {
        return style.count;
    }

    @Override
    @NotNull
    public Location getLocation2() {
        return this.origin;
    }

    @Override
    public boolean hasChanged(final World world, final int x, final int y, final int z) {
        // Only a change in Y triggers a redraw; horizontal movement does not.
        return this.lastY != y;
    }

    @Override
    public void addArea(final int ox, final int oz) {
        if (this.area != null) {
            // The cuboid outline is appended straight into points.
            this.area.getOutline(LandsConfig.outlineMode, this.player, points);
        } else {
            addChunk(ox, oz);
        }
    }

    @Override
    public void onRefresh() {
        this.points.forEach(pos -> this.player.spawnParticle(this.style.particle, pos[0], pos[1], pos[2], 0, this.style.dustOptions));
    }

    @Override
    public AbstractSelection.Mode getType() {
        return AbstractSelection.Mode.SIMPLE;
    }

    @Override
    public boolean supports(final World world) {
        // True only for the world held by the inherited world field.
        return world.equals(this.world);
    }

    @Override
    protected void clearArea() {
        this.points.clear();
    }

    @Override
    protected void addChunk(final int chunkX, final int chunkZ) {
        // Chunk coordinates become block coordinates: chunk 3 starts at block 48, and chunk -1 at
        // block -16.
        int startX = chunkX << 4;
        int startZ = chunkZ << 4;
        int startY = getTargetY(this.player.getLocation(), this.chunk);

        // Each of the style.interval layers adds 66 points: 16 along each Z edge and 17 along each
        // X edge, with two corners listed twice. The far edges sit at +16, on the next chunk's
        // first line. For chunk 0, the edges run at z = 0, z = 16, x = 0 and x = 16.
        for (int y = startY; y < startY + style.interval; y++) {
            for (int x = startX; x <= startX + 15; x++) {
                this.points.add(new int[]{x, y, startZ});
            }

            final int endZ = startZ + 16;
            for (int x = startX; x <= startX + 15; x++) {
                this.points.add(new int[]{x, y, endZ});
            }

            for (int z = startZ; z <= startZ + 16; z++) {
                this.points.add(new int[]{startX, y, z});
            }

            final int endX = startX + 16;
            for (int z = startZ; z <= startZ + 16; z++) {
                this.points.add(new int[]{endX, y, z});
            }
        }
    }
}
