/*
 * Holds a two-corner cuboid selection that a player builds, draws it as a particle outline, and
 * can claim the chunks it covers. setPoint checks the world and region-integration hooks, then
 * stores pos1 or pos2. Each setter runs updateSelection, which may set Y to a land's or world's
 * vertical range, computes the min and max block corners, revalidates the size limit and refreshes
 * the borders and the player's visualization. getChunks, hasChunk and getSize work on chunk
 * coordinates taken from those corners by shifting right by 4. When a selection tool is handed
 * out, the constructor saves the held item and optionally the armor, and restoreInventory puts
 * them back.
 */
package me.selsarel.lands.visualization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

import me.selsarel.lands.Lands;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandAreaImpl;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.land.ClaimCommand;
import me.selsarel.lands.command.land.LandSelector;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.location.CuboidRegion2;
import me.selsarel.lands.core.location.Position2;
import me.selsarel.lands.util.enchant.item.factory.ItemFactory;
import me.selsarel.lands.integration.hooks.LandsClaimRegionIntegration;
import me.selsarel.lands.listeners.SelectionToolListener;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.display.Visualizable;
import me.selsarel.lands.util.display.Visualizable.VisualizationType;
import me.selsarel.lands.util.helper.PermissionLimits;
import me.selsarel.lands.util.helper.RecipeLoader;
import me.selsarel.lands.util.helper.TimeUtil;
import me.selsarel.lands.api.blockworks.BlockCoordinate;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.land.ChunkCoordinate;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.Selection;
import me.selsarel.lands.api.player.Visualization;
import me.selsarel.lands.api.player.claiming.ClaimResult;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerSelection extends BaseVisualization implements Selection, Visualization {

	/**
	 * The main-hand item saved at construction, or null when no tool was given.
	 */
	public final ItemStack heldItemBackup;

	/**
	 * The slot holding the tool when it was given, or -1 otherwise.
	 */
	public final int heldSlot;
	private final PlayerLandData landsPlayer;
	private final Collection<int[]> particlePositions = new ArrayList<>();

	private final boolean giveSelectionItem;
	private final ParticleStyle particleStyle;
	private final boolean showProgress;
	/**
	 * Reset to 0 by every updateSelection.
	 */
	public int processedChunks = 0;
	public Location pos1;
	public Location pos2;
	public boolean clampY = false;
	public boolean needsRefresh = false;
	/**
	 * Cached result of isValid(false) from the last updateSelection, and read by isWorldAllowed.
	 */
	boolean valid = false;
	/**
	 * Records which corner was set last, so setPoint with alternate can switch between the two
	 * corners.
	 */
	private boolean lastSetPos1 = false;
	private BlockPosition minPos;
	private BlockPosition maxPos;
	/**
	 * Set true by updateSelection and false once resetOutline has redrawn. shouldRender and
	 * isInactive depend on it.
	 */
	private boolean hasBounds = false;
	/**
	 * Timestamp in milliseconds that throttles the status reminder to once every 20 seconds.
	 */
	private long lastReminder;
	/**
	 * When non-null, getChunks() returns it directly. updateSelection nulls it, so the set is
	 * recomputed after every corner change.
	 */
	private Set<? extends ChunkCoordinate> cachedChunks;
	
	public ItemStack selectionItem;
	/**
	 * Armor removed when the config option is on, and null otherwise, so restoreInventory puts
	 * back only what was taken.
	 */
	@Nullable
	private final ItemStack[] armorBackup;

	/**
	 * Registers itself as the player's selection before any item handling. The title status is
	 * sent last, once the fields are ready.
	 */
	public PlayerSelection(PlayerLandData landsData, boolean giveItem, boolean withProgress, boolean lockY) {
		super(landsData, lockY, null);
		particleStyle = LandsConfig.getVisualization("selection");
		landsPlayer = landsData;
		landsPlayer.setSelection(this, false);
		giveSelectionItem = giveItem;
		showProgress = withProgress;

		if (giveSelectionItem) {

			PlayerInventory inventory = player.getInventory();
			
			final EntityEquipment equipment = player.getEquipment();
			if(equipment != null && LandsConfig.getInstance().getBoolean("general.first-join-items.selection.remove-armor"))
			{
				
				// The armor is copied out before the empty array clears the slots, otherwise it
				// would be lost.
				armorBackup = equipment.getArmorContents();
				
				//clear armor
				equipment.setArmorContents(new ItemStack[0]);
				
			}
			else
			{
				armorBackup = null;
			}

			// backup current held item.
			heldItemBackup = inventory.getItemInMainHand();

			// Cloning gives this selection its own stack, separate from the factory's template
			// item.
			selectionItem = ItemFactory.getInstance(landsData).getItem("selection").itemStack.clone();
			inventory.setItemInMainHand(selectionItem);

			// Read after the tool is placed, so this is the slot that now holds the tool.
			heldSlot = inventory.getHeldItemSlot();
		} else {

			heldItemBackup = null;
			armorBackup = null;
			heldSlot = -1;
		}

		sendStatus();
	}

	@Override
	public void resetOutline(int chunkX, int chunkZ) {
		CuboidRegion2 region = getRegion();
		if (region != null) {
			// Writes a line outline of the current cuboid into particlePositions, and ignores the
			// chunk arguments. Clearing hasBounds afterwards stops shouldRender from forcing
			// redraws until the selection changes again.
			region.outline(ChunkBorderVisualization.OutlineMode.LINE, viewer.getPlayer(), particlePositions);
		}

		hasBounds = false;
	}

	@Override
	public void disable() {
		landsPlayer.setSelection((PlayerSelection) null, true);
	}

	@Override
	public void showParticles() {
		particlePositions.forEach(is -> player.spawnParticle(particleStyle.particle, is[0], is[1], is[2], 0, particleStyle.data));
	}

	@Override
	public Collection<? extends ChunkCoordinate> getChunks() {
		// Without a predicate, every chunk inside the bounds is included.
		return cachedChunks == null ? getChunks((chunkX, chunkZ) -> true) : cachedChunks;
	}

	@Override
	public Collection<? extends ChunkCoordinate> getChunks(@NotNull BiPredicate<Integer, Integer> predicate) {
		pos1.getWorld();

		Set<ChunkCoordinate> chunks = new HashSet<>();
		// Requires updateSelection to have set minPos and maxPos. Example: x from -5 to 20 gives
		// chunks -1..1, because the arithmetic shift floors negative values.
		for (int x = minPos.x >> 4; x <= maxPos.x >> 4; x++) {
			for (int z = minPos.z >> 4; z <= maxPos.z >> 4; z++) {
				if (predicate.test(x, z)) {
					final me.selsarel.lands.api.blockworks.ChunkCoordinate chunk = new me.selsarel.lands.api.blockworks.ChunkCoordinate(x, z);
					chunks.add(chunk);
				}
			}
		}

		return chunks;
	}

	@Override
	public int getYLock() {
		return -1;
	}

	public BlockPosition getMaxPosition() {
		return maxPos;
	}

	public BlockPosition getMinPosition() {
		return minPos;
	}

	@Nullable
	public Position2 getPos1Coordinate() {
		return pos1 != null ? new Position2(pos1) : null;
	}
	
	/**
	 * Adds i to the Y of the corner that is lower, or of pos1 on a tie. Example: pos1 y=10, pos2
	 * y=70 and i=5 move pos1 to 15. Location.add changes the stored location itself, and the
	 * setter then reruns updateSelection.
	 */
	public void raiseSelection(int i)
	{
		if(pos1.getY() <= pos2.getY())
		{
			setPos1(pos1.add(0, i, 0));
		}
		else
		{
			setPos2(pos2.add(0, i, 0));
		}
	}
	/**
	 * Adds i to the Y of the corner that is higher, or of pos1 on a tie. With clampY on,
	 * updateSelection overwrites both Y values again.
	 */
	public void lowerSelection(int i)
	{
		if(pos1.getY() >= pos2.getY())
		{
			setPos1(pos1.add(0, i, 0));
		}
		else
		{
			setPos2(pos2.add(0, i, 0));
		}
	}

	@Override
	public void setPos1(Location location) {
		pos1 = location;
		updateSelection();
		// Set only after updateSelection has finished, so the update runs with the previous value.
		lastSetPos1 = true;
	}

	@Nullable
	public Position2 getPos2Coordinate() {
		return pos2 != null ? new Position2(pos2) : null;
	}

	@Override
	public void setPos2(Location location) {
		pos2 = location;
		updateSelection();
		lastSetPos1 = false;
	}

	@Override
	public int getMaxDistance() {
		return 200;
	}

	/**
	 * Returns null until both corners exist.
	 */
	public CuboidRegion2 getRegion() {
		Position2 first = getPos1Coordinate();
		Position2 second = getPos2Coordinate();
		if (first == null || second == null) {
			return null;
		}

		return new CuboidRegion2(first, second);
	}

	@Override
	public int getSize() {
		// Counts chunks, not blocks. Example: chunk x -1..1 (3 columns) and z 0..0 (1 row) give 3.
		return ((Math.abs((maxPos.x >> 4) - (minPos.x >> 4))) + 1) * (Math.abs((maxPos.z >> 4) - (minPos.z >> 4)) + 1);
	}

	@Override
	public VisualizationType getType() {
		return VisualizationType.SELECTION;
	}

	@Override
	public boolean hasChunk(int x, int z) {
		// Always false until both corners are set.
		return isComplete() && x >= minPos.x >> 4 && x <= maxPos.x >> 4 && z >= minPos.z >> 4 && z <= maxPos.z >> 4;
	}

	public boolean intersects(LandAreaImpl area) {
		CuboidRegion2 cuboid = area.getArea();
		if (cuboid == null) {
			return false;
		}

		Position2 first = getPos1Coordinate();
		Position2 second = getPos2Coordinate();
		if (first == null || second == null) {
			return false;
		}

		return new CuboidRegion2(first, second).intersects(cuboid, false);
	}

	@Override
	public boolean isComplete() {
		return pos1 != null && pos2 != null;
	}

	@Override
	public @NotNull CompletableFuture<ClaimResult> claim(@NotNull Land land, boolean sendMessages, boolean force) {
		// Throws IllegalStateException for an incomplete, cross-world or oversized selection,
		// after sending the matching message if requested.
		if (!isValid(sendMessages)) {
			throw new IllegalStateException();
		}

		Objects.requireNonNull(land, "land can't be null");
		// Fails with a NullPointerException if pos1 has no world or that world isn't a claim
		// world.
		ClaimedWorld claimedWorld = Objects.requireNonNull(Lands.getPlugin().getDatabase().getClaimedWorld(Objects.requireNonNull(pos1.getWorld(), "selection not complete")), "selection isn't in a claim world");
		return ClaimCommand.selectionClaim(landsPlayer, this, claimedWorld, new ClaimCommand.ClaimSession(landsPlayer, (ClaimedLand) land, ClaimCommand.ClaimOrigin.ALREADY, false), ClaimCommand.ClaimType.SELECTION, 0, sendMessages, force);
	}

	public boolean isYClamped() {
		return clampY;
	}

	@Override
	public boolean isValid(boolean sendMessages) {
		if (!isComplete()) {
			if (sendMessages) {
				landsPlayer.sendMessage("selection.status.not-complete");
			}
			return false;
		} else if (!pos2.getWorld().equals(pos1.getWorld())) {
			if (sendMessages) {
				landsPlayer.sendMessage("selection.world");
			}
			return false;
		}
		int size = getSize();
		int maxSize = PermissionLimits.getLimit(landsPlayer.getPlayer(), "lands.selection");
		// A limit of 0 becomes 1000, and anything above 500000 becomes 1000000. Example: 600000
		// gives 1000000, while 250 stays 250.
		if (maxSize == 0) {
			maxSize = 1000;
		} else if (maxSize > 500000) {
			maxSize = 1000000;
		}
		// A size equal to the limit still passes.
		if (maxSize < size) {
			if (sendMessages) {
				landsPlayer.sendMessage("selection.max", new String[]{"{max}", "{current}"}, new String[]{String.valueOf(maxSize), String.valueOf(size)});
			}
			return false;
		}
		return true;
	}

	@Override
	public void restoreInventory(boolean sendMessage) {

		if (giveSelectionItem && selectionItem != null) {
			PlayerInventory inventory = player.getInventory();

			ItemStack mainHand = inventory.getItemInMainHand();

			// If the tool is still in the main hand it is swapped for the backup directly.
			// Otherwise the tool is removed from the off hand, the cursor or the inventory, in
			// that order, and the backup is restored through RecipeLoader.
			if (SelectionToolListener.isTool(mainHand, SelectionToolListener.getSelectionTool())) {
				inventory.setItemInMainHand(heldItemBackup);
			} else {


				if (SelectionToolListener.isTool(inventory.getItemInOffHand(), SelectionToolListener.getSelectionTool())) {
					inventory.setItemInOffHand(null);
				} else if (SelectionToolListener.isTool(player.getItemOnCursor(), SelectionToolListener.getSelectionTool())) {
					player.setItemOnCursor(null);
				} else {
					inventory.removeItem(selectionItem);
				}

				RecipeLoader.restoreItem(inventory, heldItemBackup, heldItemBackup.getAmount());

				player.updateInventory();
			}
			
			// Armor is restored on both paths, but only when it was taken at construction.
			if(armorBackup != null)
			{
				final EntityEquipment equipment = player.getEquipment();
				if(equipment != null)
				{
					equipment.setArmorContents(armorBackup);
				}
			}
		}

		if (sendMessage) {
			landsPlayer.sendMessage("selection.status.disabled");
		}
	}

	@Override
	public boolean isWorldAllowed(World world) {
		// Also sends the status title as a side effect. Rendering is allowed only for a valid
		// selection in pos1's world.
		sendStatus();
		return valid && world.equals(pos1.getWorld());
	}

	public void updateSelection() {
		if (!isComplete()) {
			valid = false;
			return;
		}

		// Sets pos1 to the bottom and pos2 to the top of the player's owned land container in this
		// world. Without one, it uses the claimed world's bounds, and failing that the fixed range
		// below.
		if (clampY) {
			ClaimedLand land = LandSelector.getOwnedLand(landsPlayer, false);
			LandContainer container = land == null ? null : land.getContainer(pos1.getWorld());
			if (container == null) {
				ClaimedWorld claimedWorld = Lands.getPlugin().getDatabase().getClaimedWorld(pos1.getWorld());
				if (claimedWorld != null) {
					pos1.setY(claimedWorld.minY);
					pos2.setY(claimedWorld.maxY);
				} else {
					pos1.setY(-64);
					pos2.setY(319);
				}

			} else {
				pos1.setY(container.getBottomY());
				pos2.setY(container.getTopY());
			}

		}

		// the lower corner takes the smaller block coordinate on each axis
		minPos = new BlockPosition(pos1.getWorld(), Math.min(pos1.getBlockX(), pos2.getBlockX()), Math.min(pos1.getBlockY(), pos2.getBlockY()), Math.min(pos1.getBlockZ(), pos2.getBlockZ()));
		maxPos = new BlockPosition(pos1.getWorld(), Math.max(pos1.getBlockX(), pos2.getBlockX()), Math.max(pos1.getBlockY(), pos2.getBlockY()), Math.max(pos1.getBlockZ(), pos2.getBlockZ()));
		processedChunks = 0;
		hasBounds = true;
		// Computed after the corners so that getSize has bounds to work with, and with messages
		// off because this runs on every change.
		valid = isValid(false);

		// Borders are updated before the visualization is registered and the chunks refreshed.
		updateBorders();
		landsPlayer.setVisualization((Visualizable) this, false);
		refreshChunks();

		cachedChunks = null;

		// Schedules ClaimCommand.claimForPlayer 50 milliseconds later when landsPlayer.getSize()
		// is 0 and no land is being edited.
		if (landsPlayer.getSize() == 0 && landsPlayer.editLand == null) {
			LandsLog.getScheduler().runTaskAtEntityLater(player, () -> ClaimCommand.claimForPlayer(player), null, 50L, TimeUnit.MILLISECONDS);
		}
	}

	public void setClampY(boolean clampY) {
		this.clampY = clampY;
		updateSelection();
	}

	/**
	 * Returns false without setting a corner when the world isn't a claim world. It also returns
	 * false when a region hook names a blocking plugin and the player lacks the bypass permission,
	 * while players with bypass are only warned.
	 */
	public boolean setPoint(PlayerLandData landsData, Location location, boolean second, boolean alternate) {
		ClaimedWorld claimedWorld = Lands.getPlugin().getDatabase().getClaimedWorld(location.getWorld());
		if (claimedWorld == null) {
			landsData.sendMessage("general.input.world-disabled", new String[]{"{input}"}, new String[]{landsData.getPlayer().getWorld().getName()});
			return false;
		}

		String plugin;
		if ((plugin = ((LandsClaimRegionIntegration) LandsClaimRegionIntegration.getInstance()).canClaimChunk(landsData.getPlayer(), claimedWorld, null, location.getBlockX() >> 4, location.getBlockZ() >> 4)) != null) {
			if (!landsData.hasPermission("lands.bypass.selection")) {
				landsData.sendMessage("selection.pos.cancelled", new String[]{"{plugin}"}, new String[]{plugin});
				return false;
			} else {
				landsData.sendMessage("selection.pos.warn", new String[]{"{plugin}"}, new String[]{plugin});
			}
		}

		// second always sets pos2. With alternate, a click after pos1 sets pos2, so clicks go
		// pos1, pos2, pos1, and so on.
		if (second || (lastSetPos1 && alternate)) {
			setPos2(location);
		} else {
			setPos1(location);
		}

		// Resetting the timer before sendStatus keeps the reminder from firing on the same click
		// that completes the selection.
		lastReminder = System.currentTimeMillis();
		sendStatus();

		Player player = landsData.getPlayer();
		player.playSound(player.getLocation(), Sound.BLOCK_LEVER_CLICK, 1, 1);
		return true;
	}

	@Override
	public boolean shouldRender(World world, int chunkX, int y, int chunkZ) {
		// Forces a render after any selection change, whatever the base checks decide.
		return hasBounds || super.shouldRender(world, chunkX, y, chunkZ);
	}

	@Override
	protected void clearParticles() {
		particlePositions.clear();
	}

	@Override
	protected void onChunkUpdate(int chunkX, int chunkZ) {
	}

	@Override
	protected boolean isInactive() {
		return !hasBounds;
	}

	/**
	 * Does nothing unless progress display was requested. The title shows a cross or a tick per
	 * corner, and once both corners are set a reminder message also goes out at most every 20
	 * seconds.
	 */
	private void sendStatus() {
		if (!showProgress) {
			return;
		}

		if (pos1 == null || pos2 == null) {
			landsPlayer.sendTitle("selection.status.progress", new String[]{"{first}", "{second}"}, new String[]{pos1 == null ? ChatColor.RED + "\u274c" : ChatColor.GREEN + "\u2714", pos2 == null ? ChatColor.RED + "\u274c" : ChatColor.GREEN + "\u2714"}, 0, 40, 5, true);

		} else {

			landsPlayer.sendTitle("selection.status.complete", new String[]{"{first}", "{second}"}, new String[]{ChatColor.GREEN + "\u2714", ChatColor.GREEN + "\u2714"}, 0, 40, 0, true);

			if (TimeUtil.secondsSince(lastReminder) >= 20) {
				landsPlayer.sendMessage("selection.status.reminder");
				lastReminder = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Builds a new Position2 on each call, or returns null while pos2 is unset.
	 */
	@Override
	public @Nullable BlockCoordinate getPos2() {
		return getPos2Coordinate();
	}

	@Override
	public @Nullable BlockCoordinate getPos1() {
		return getPos1Coordinate();
	}
}
