/*
 * Collects particle points that outline claimed chunks and spawns them for the viewing player. The
 * points go into three buckets chosen by the viewer's role in the land: owner, visitor, or any
 * other role. addChunkBorders draws a chunk edge only where the neighbouring chunk has a different
 * container, and repeats that edge for style.height rows upward from the view height. With y-lock
 * on, the view height is the fixed lockedY that initY sets. A change in y then causes a redraw
 * only while needsUpdate is set, and addChunkBorders clears that flag once its points are added.
 */
package me.selsarel.lands.visualization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.impl.role.RoleImpl;
import me.selsarel.lands.util.helper.ClaimLimits;
import me.selsarel.lands.api.player.Visualization;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkBorderVisualization extends BaseVisualization implements Visualization {

	protected final ParticleStyle trustedStyle;
	protected final ParticleStyle untrustedStyle;
	protected final ParticleStyle ownStyle;
	private final Collection<int[]> ownPoints = new ArrayList<>();
	private final Collection<int[]> trustedPoints = new ArrayList<>();
	private final Collection<int[]> untrustedPoints = new ArrayList<>();
	/**
	 * Starts from the config value, and toggleYLock then flips it for this instance only.
	 */
	protected boolean yLock = LandsConfig.getInstance().getBoolean("visualization.view.y-lock");
	/**
	 * Set once by initY from the constructor, and used in place of the live height while yLock is
	 * on.
	 */
	protected int lockedY;
	protected boolean needsUpdate = false;

	public ChunkBorderVisualization(PlayerLandData landsData, boolean clamp, @Nullable Long timeout) {
		this(landsData, ClaimLimits.DEFAULT_RANGE, clamp, timeout);
	}

	public ChunkBorderVisualization(PlayerLandData landsData, int range, boolean clamp, @Nullable Long timeout) {
		super(landsData, range, true, timeout);
		trustedStyle = LandsConfig.getVisualization("trusted");
		untrustedStyle = LandsConfig.getVisualization("untrusted");
		ownStyle = LandsConfig.getVisualization("own");
		initY(player.getLocation(), clamp);
	}

	@Override
	public void showParticles() {
		Player player = viewer.getPlayer();
		// Points are integer block corners, so particles sit on block edges rather than block
		// centres.
		ownPoints.forEach(is -> player.spawnParticle(ownStyle.particle, is[0], is[1], is[2], 0, ownStyle.dustOptions));
		trustedPoints.forEach(is -> player.spawnParticle(trustedStyle.particle, is[0], is[1], is[2], 0, trustedStyle.dustOptions));
		untrustedPoints.forEach(is -> player.spawnParticle(untrustedStyle.particle, is[0], is[1], is[2], 0, untrustedStyle.dustOptions));
	}

	@Override
	public int getViewY(Location location, LandContainer container) {
		return yLock ? lockedY : super.getViewY(location, container);
	}

	@Override
	public boolean isWorldAllowed(World world) {
		return Lands.getPlugin().getDatabase().isClaimWorld(world);
	}

	@Override
	public void updateBorders() {
		super.updateBorders();
	}

	@Override
	public boolean shouldRender(World checkedWorld, int chunkX, int y, int chunkZ) {
		// A redraw is due when the chunk or world changes. Under y-lock, vertical movement alone
		// never triggers one unless needsUpdate was set by initY.
		return lastChunkX != chunkX || chunkZ != lastChunkZ || (yLock ? needsUpdate : y != lastY) || !checkedWorld.equals(lastWorld);
	}

	public boolean toggleYLock() {
		yLock = !yLock;
		return yLock;
	}

	@Override
	protected void clearParticles() {
		ownPoints.clear();
		trustedPoints.clear();
		untrustedPoints.clear();
	}

	/**
	 * Example: chunkX=2, chunkZ=-1 gives minX=32 and minZ=-16. Each drawn edge runs over 17
	 * inclusive coordinates (32..48 or -16..0), so a corner shared by two drawn edges is added to
	 * the bucket twice.
	 */
	protected void addChunkBorders(LandContainer container, int chunkX, int chunkZ) {

		int minX = chunkX << 4;
		int minZ = chunkZ << 4;

		UUID uniqueId = player.getUniqueId();

		int viewY = getViewY(player.getLocation(), container);

		Collection<int[]> points;
		final ParticleStyle style;
		// Owners get the own style and visitors the untrusted style. Every other role falls to the
		// trusted style.
		RoleImpl role = container.land.getRoleOrVisitor(uniqueId);
		if (role.isOwner()) {
			points = ownPoints;
			style = ownStyle;
		} else if (role.isVisitor()) {
			points = untrustedPoints;
			style = untrustedStyle;
		} else {
			points = trustedPoints;
			style = trustedStyle;
		}

		// Covers rows viewY through viewY+height-1, so a style height of 0 adds no points.
		for (int y = viewY; y < viewY + style.height; y++) {
			// The neighbour at chunkZ-1 shares the minZ edge. The three checks below test the
			// other three sides the same way.
			if (!isSameClaim(container, chunkX, chunkZ - 1)) {
				// top
				for (int x = minX; x <= minX + 16; x++) {
					points.add(new int[]{x, y, minZ});
				}
			}

			final int maxZ = minZ + 16;
			if (!isSameClaim(container, chunkX, chunkZ + 1)) {
				// bottom
				for (int x = minX; x <= minX + 16; x++) {
					points.add(new int[]{x, y, maxZ});
				}
			}

			if (!isSameClaim(container, chunkX - 1, chunkZ)) {
				// left
				for (int z = minZ; z <= minZ + 16; z++) {
					points.add(new int[]{minX, y, z});
				}
			}

			final int maxX = minX + 16;
			if (!isSameClaim(container, chunkX + 1, chunkZ)) {
				// right
				for (int z = minZ; z <= minZ + 16; z++) {
					points.add(new int[]{maxX, y, z});
				}
			}
		}

		// Clearing the flag means that, under y-lock, later redraws wait for a chunk or world
		// change.
		needsUpdate = false;
	}

	protected boolean isChunkLoaded(ClaimedWorld claimedWorld, int x, int z) {
		return claimedWorld.isChunkLoaded(x, z);
	}

	/**
	 * A neighbour whose stored container is not equal to this one counts as a different claim, so
	 * the shared edge gets drawn.
	 */
	protected boolean isSameClaim(LandContainer container, int x, int z) {
		return container.equals(container.world.getContainer(x, z));
	}

	/**
	 * Starts one block above the player's block Y. Only when clamping is requested and the player
	 * stands in a container is the value passed through clampY.
	 */
	protected void initY(Location location, boolean clamp) {
		int y = location.getBlockY() + 1;

		if (clamp) {
			LandContainer container = Lands.getPlugin().getDatabase().getContainer(location);
			if (container != null) {
				lockedY = clampY(container, y);
			} else {
				lockedY = y;
			}
		} else {
			lockedY = y;
		}

		// Forces the next shouldRender to redraw at the new height even while y-lock is on.
		needsUpdate = true;
	}

	public enum OutlineMode {LINE, CORNERS}
}
