/*
 * Draws claimed-land chunk borders as particles for one player, sorting each chunk's edges into
 * three point lists by the player's role in that land. addBorderPoints fills the lists, onRefresh
 * spawns every stored point in its list's style, and clearArea empties them. With the y-lock on,
 * getTargetY uses a fixed height set by updateHeight. hasChanged then reads needsUpdate, which
 * updateHeight sets and addBorderPoints clears, instead of the player's Y.
 */
package me.selsarel.lands.visualization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.player.Visualization;
import me.selsarel.lands.framework.utils.ClaimLimits;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkBorderVisualization extends AbstractVisualization implements Visualization {
    protected final ParticleSettings trustedStyle, untrustedStyle, ownStyle;
    /**
     * Each entry is an {x, y, z} block position. addBorderPoints fills these lists and clearArea
     * empties them, on an async thread, while onRefresh draws them on the server thread.
     */
    private final Collection<int[]> ownPoints = Collections.synchronizedList(new ArrayList<>()), trustedPoints = Collections.synchronizedList(new ArrayList<>()), untrustedPoints = Collections.synchronizedList(new ArrayList<>());
    /**
     * Starts from the config value and is flipped per instance by toggleYLock.
     */
    protected boolean yLock = LandsConfig.getInstance().getBoolean("visualization.view.y-lock");
    protected int height;
    protected boolean needsUpdate = false;

    public ChunkBorderVisualization(final LandPlayerBase landPlayer, final boolean loadLand, final @Nullable Long expiration) {
        this(landPlayer, ClaimLimits.DEFAULT_RANGE, loadLand, expiration);
    }

    public ChunkBorderVisualization(final LandPlayerBase landPlayer, final int type, final boolean loadLand, final @Nullable Long expiration) {
        super(landPlayer, type, true, expiration);
        this.trustedStyle = LandsConfig.getVisualization("trusted");
        this.untrustedStyle = LandsConfig.getVisualization("untrusted");
        this.ownStyle = LandsConfig.getVisualization("own");
        // Sets height from the player's position before any drawing, so a y-locked view has a
        // level from the first pass.
        this.updateHeight(player.getLocation(), loadLand);
    }


    @Override
    public void onRefresh() {
        final Player player = this.manager.getPlayer();

        // Each particle spawns with count 0 at the exact stored position. forEach on a
        // synchronized list holds the list's lock for the whole pass.
        this.ownPoints.forEach(p -> player.spawnParticle(this.ownStyle.particle, p[0], p[1], p[2], 0, this.ownStyle.dustOptions));
        this.trustedPoints.forEach(p -> player.spawnParticle(this.trustedStyle.particle, p[0], p[1], p[2], 0, this.trustedStyle.dustOptions));
        this.untrustedPoints.forEach(p -> player.spawnParticle(this.untrustedStyle.particle, p[0], p[1], p[2], 0, this.untrustedStyle.dustOptions));
    }

    @Override
    public int getTargetY(final Location pPlayer, final LandContainer value) {
        // With the y-lock on, borders stay at the stored height however the player moves
        // vertically.
        if (this.yLock) {
            return this.height;
        }

        return super.getTargetY(pPlayer, value);
    }

    @Override
    public boolean supports(final World world) {
        return Lands.getPlugin().getDatabase().hasWorld(world);
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public boolean hasChanged(final World world, final int chunkX, final int playerY, final int chunkZ) {
        // With the y-lock active, a height change alone does not trigger a redraw.
        return this.lastChunkX != chunkX
                || chunkZ != this.lastChunkZ
                || (this.yLock ? this.needsUpdate : playerY != this.lastY)
                || !world.equals(this.world);
    }

    /**
     * Returns the new state.
     */
    public boolean toggleYLock() {
        yLock = !yLock;
        return yLock;
    }

    @Override
    protected void clearArea() {
        this.ownPoints.clear();
        this.trustedPoints.clear();
        this.untrustedPoints.clear();
    }

    // Adds points along each chunk edge that does not border another chunk of the same land.
    protected void addBorderPoints(final LandContainer value, final int chunkX, final int chunkZ) {
        // Shifting by 4 turns chunk into block coordinates: chunk 3 starts at block 48 and chunk
        // -1 at -16.
        final int blockX = chunkX << 4;
        final int blockZ = chunkZ << 4;
        final UUID uniqueId = player.getUniqueId();
        final int targetY = this.getTargetY(player.getLocation(), value);
        final TaxPayingRole role = value.getLandData().getRole(uniqueId);
        final Collection<int[]> points;
        final ParticleSettings style;

        // The owner role uses the own list, visitor roles the untrusted list, and every other role
        // the trusted list.
        if (role.isOwnerRole()) {
            points = ownPoints;
            style = ownStyle;
        } else if (role.isVisitorRole()) {
            points = untrustedPoints;
            style = untrustedStyle;
        } else {
            points = trustedPoints;
            style = trustedStyle;
        }

        // Stacks style.interval rows starting at targetY; an interval of zero or less draws
        // nothing.
        for (int y = targetY; y < targetY + style.interval; y++) {
            if (!this.isChunkOwned(value, chunkX, chunkZ - 1)) {
                // Runs 0 to 16 inclusive, 17 points, so each edge reaches the next chunk's first
                // block and adjacent edges meet at the corners. An edge is drawn only where the
                // neighbouring chunk does not belong to this land.
                for (int x = blockX; x <= blockX + 16; x++) {
                    points.add(new int[]{x, y, blockZ});
                }
            }

            // The far Z edge lies on the first block of the next chunk along Z.
            final int z = blockZ + 16;

            if (!this.isChunkOwned(value, chunkX, chunkZ + 1)) {
                for (int x = blockX; x <= blockX + 16; x++) {
                    points.add(new int[]{x, y, z});
                }
            }

            if (!this.isChunkOwned(value, chunkX - 1, chunkZ)) {
                for (int checkedZ = blockZ; checkedZ <= blockZ + 16; checkedZ++) {
                    points.add(new int[]{blockX, y, checkedZ});
                }
            }

            final int x = blockX + 16;

            if (!this.isChunkOwned(value, chunkX + 1, chunkZ)) {
                for (int checkedZ = blockZ; checkedZ <= blockZ + 16; checkedZ++) {
                    points.add(new int[]{x, y, checkedZ});
                }
            }
        }

        this.needsUpdate = false;
    }

    protected boolean isChunkLoaded(final LandWorldImpl world, final int chunkX, final int chunkZ) {
        return world.isChunkLoaded(chunkX, chunkZ);
    }

    protected boolean isChunkOwned(final LandContainer value, final int chunkX, final int chunkZ) {
        // Compares by equality, so a neighbour held by a different land counts as not owned, and a
        // border shows between two adjacent lands.
        return value.equals(value.getWorldInternal().getChunk(chunkX, chunkZ));
    }

    protected void updateHeight(final Location location, final boolean canLoad) {
        // Starts one above the player's block Y. When loading is allowed and a land covers the
        // location, clampY adjusts it against that land.
        final int y = location.getBlockY() + 1;

        if (canLoad) {
            final LandContainer land = Lands.getPlugin().getDatabase().getChunk(location);

            if (land != null) {
                this.height = this.clampY(land, y);
            } else {
                this.height = y;
            }
        } else {
            this.height = y;
        }

        // Raises needsUpdate so a y-locked view redraws at the new height.
        this.needsUpdate = true;
    }

    /**
     * Selects how Cuboid.getOutline draws a box: LINE for distance-limited edges, CORNERS for
     * brackets.
     */
    public enum Style {
        LINE, CORNERS
    }
}
