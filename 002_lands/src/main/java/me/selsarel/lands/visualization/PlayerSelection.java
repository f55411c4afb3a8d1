/*
 * Tracks a player's two-corner block selection, draws its outline as particles, checks its chunk
 * count against a permission limit and passes it to the claim command. Setting either corner runs
 * updateSelection, which recomputes the min and max bounds and validity, resets and reschedules
 * the visualization, and sets boundsReady. While boundsReady is set, hasChanged reports a change
 * and isInitialized reports false. addArea then rebuilds particlePoints from the cuboid outline
 * and clears the flag. When giveItem is set, the constructor puts the selection item in the main
 * hand and may remove armor, and onToggle later restores both on the player's entity scheduler.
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
import me.selsarel.lands.api.blockworks.BlockCoordinate;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.player.Selection;
import me.selsarel.lands.api.player.Visualization;
import me.selsarel.lands.api.player.claiming.ClaimResult;
import me.selsarel.lands.command.land.AreaAssignCommand;
import me.selsarel.lands.command.land.ClaimCommand;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.items.registry.builder.ItemRegistry;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.framework.util.ItemUtil;
import me.selsarel.lands.framework.util.PlayerLookup;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.selection.AbstractSelection.Mode;
import me.selsarel.lands.integration.claim.LandsClaimIntegration;
import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.impl.blockcoord.WorldBlockCoord;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.listeners.SelectionToolListener;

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

public class PlayerSelection extends AbstractVisualization implements Selection, Visualization {

    /**
     * Only the particle and dustOptions of these settings are used here, so dustOptions is null
     * unless the configured particle is REDSTONE.
     */
    private final ParticleSettings particleSettings = LandsConfig.getVisualization("selection");

    /**
     * Null when giveItem is false; otherwise the main-hand item taken before the selection item
     * replaced it.
     */
    public final ItemStack previousItem;
    /**
     * -1 when no item was given; otherwise the held slot read after the swap.
     */
    public final int previousSlot;
    private final LandPlayerBase landPlayer;
    public int cacheStamp = 0;
    public Location pos1;
    public Location pos2;
    public boolean adjustHeight = false;
    public boolean enabled = false;
    /**
     * Result of isValid(false) at the last complete update; supports() returns false while it is
     * false.
     */
    boolean valid = false;
    /**
     * Each entry is an {x, y, z} triple. addArea appends to it, clearArea empties it and
     * spawnParticles draws every entry.
     */
    private final Collection<int[]> particlePoints = new ArrayList<>();
    /**
     * True after setPos1 and false after setPos2. selectPosition uses it in inverse mode to send
     * the next click to pos2 when pos1 was set last.
     */
    private boolean firstPosLast = false;
    /**
     * Both bounds stay null until a complete updateSelection. getSize and getChunks read them
     * directly, so they need a complete selection first.
     */
    private BlockPosition minPos;
    private BlockPosition maxPos;
    private final boolean giveItem;
    private final boolean sendStatus;
    /**
     * Set by updateSelection and cleared by addArea. It marks bounds that are not yet drawn.
     */
    private boolean boundsReady = false;
    private long lastReminder;
    public ItemStack selectionItem;
    private Set<? extends ChunkCoordinate> cachedChunks;
    private @Nullable ItemStack[] savedArmor;

    /**
     * Registers this selection with the player before any inventory changes. With giveItem, armor
     * is cleared only if equipment exists and the config flag is on. The registry item is cloned,
     * so the held copy is separate from the registry's own stack.
     */
    public PlayerSelection(LandPlayerBase landPlayer, boolean giveItem, boolean sendStatus, boolean enabled) {
        super(landPlayer, enabled, null);
        this.landPlayer = landPlayer;
        this.landPlayer.setPlayerSelection(this, false);
        this.giveItem = giveItem;
        this.sendStatus = sendStatus;

        if (giveItem) {
            PlayerInventory inventory = player.getInventory();
            EntityEquipment equipment = player.getEquipment();

            if (equipment != null && LandsConfig.getInstance().getBoolean("general.first-join-items.selection.remove-armor")) {
                savedArmor = equipment.getArmorContents();
                equipment.setArmorContents(new ItemStack[0]);
            } else {
                savedArmor = null;
            }

            previousItem = inventory.getItemInMainHand();
            selectionItem = ItemRegistry.forPlayer(landPlayer).getItem("selection").itemStack.clone();
            inventory.setItemInMainHand(selectionItem);
            previousSlot = inventory.getHeldItemSlot();
        } else {
            previousItem = null;
            savedArmor = null;
            previousSlot = -1;
        }

        // Shows the progress title at once: both corners are unset here, so both marks are red
        // crosses.
        sendStatusMessage();
    }

    public final ItemStack getSelectionItem() {
        return selectionItem;
    }

    public ItemStack getPreviousItem() {
        return previousItem;
    }

    @Override
    public void addArea(int x, int z) {
        Cuboid region = getRegion();
        if (region != null) {
            region.getOutline(ChunkBorderVisualization.Style.LINE, landPlayer.getPlayer(), particlePoints);
        }

        boundsReady = false;
    }

    @Override
    public void disable() {
        landPlayer.setPlayerSelection((PlayerSelection) null, true);
    }

    @Override
    protected void onRefresh() {
        spawnParticles();
    }

    @Override
    public void spawnParticles() {
        // Each point gets a count of 0, with dustOptions as data; that data is null for particles
        // other than REDSTONE.
        particlePoints.forEach(coords -> {
            player.spawnParticle(particleSettings.particle, coords[0], coords[1], coords[2], 0, particleSettings.dustOptions);
        });
    }

    @Override
    public Collection<? extends ChunkCoordinate> getChunks() {
        return cachedChunks == null ? getChunks((x, z) -> true) : cachedChunks;
    }

    @Override
    public Collection<? extends ChunkCoordinate> getChunks(@NotNull BiPredicate<Integer, Integer> filter) {
        Set<ChunkCoordinate> chunks = new HashSet<>();

        for (int x = minPos.x >> 4; x <= maxPos.x >> 4; ++x) {
            for (int z = minPos.z >> 4; z <= maxPos.z >> 4; ++z) {
                if (filter.test(x, z)) {
                    chunks.add(new me.selsarel.lands.api.blockworks.ChunkCoordinate(x, z));
                }
            }
        }

        return chunks;
    }

    @Override
    public int getLimit() {
        return -1;
    }

    public BlockPosition getMaxPos() {
        return maxPos;
    }

    public BlockPosition getMinPos() {
        return minPos;
    }

    /**
     * Same as {@link #getMinPos()}, the name its other callers use.
     */
    public BlockPosition getMinPosition() {
        return getMinPos();
    }

    /**
     * Same as {@link #getMaxPos()}, the name its other callers use.
     */
    public BlockPosition getMaxPosition() {
        return getMaxPos();
    }

    @Nullable
    public WorldBlockCoord getPos1Coordinate() {
        return pos1 == null ? null : new WorldBlockCoord(pos1);
    }

    /**
     * Moves the corner with the lower Y; on a tie pos1 moves. Location.add changes the stored
     * Location in place, and setPos1 or setPos2 then recomputes the bounds. Both corners must be
     * set.
     */
    public void moveLowerPos(int offset) {
        if (pos1.getY() <= pos2.getY()) {
            setPos1(pos1.add(0D, offset, 0D));
        } else {
            setPos2(pos2.add(0D, offset, 0D));
        }
    }

    /**
     * Mirror of moveLowerPos for the higher corner; on a tie pos1 moves here too.
     */
    public void moveUpperPos(int offset) {
        if (pos1.getY() >= pos2.getY()) {
            setPos1(pos1.add(0D, offset, 0D));
        } else {
            setPos2(pos2.add(0D, offset, 0D));
        }
    }

    @Override
    public void setPos1(Location loc) {
        // firstPosLast is set after updateSelection, so the update still sees the previous value.
        this.pos1 = loc;
        updateSelection();
        this.firstPosLast = true;
    }

    @Nullable
    public WorldBlockCoord getPos2Coordinate() {
        return pos2 == null ? null : new WorldBlockCoord(pos2);
    }

    @Override
    public void setPos2(Location loc) {
        this.pos2 = loc;
        updateSelection();
        this.firstPosLast = false;
    }

    @Override
    public int getOrder() {
        return 200;
    }

    /**
     * Null until both corners are set; a new Cuboid is built from fresh coordinates on each call.
     */
    public Cuboid getRegion() {
        var pos1 = getPos1Coordinate();
        var pos2 = getPos2Coordinate();
        if (pos1 == null || pos2 == null) {
            return null;
        }

        return new Cuboid(pos1, pos2);
    }

    @Override
    public int getSize() {
        // Counts chunks in the bounding box: X from 10 to 40 spans chunks 0 to 2, that is 3, and Z
        // from 0 to 15 spans 1, so the size is 3.
        int x = Math.abs((maxPos.x >> 4) - (minPos.x >> 4)) + 1;
        int z = Math.abs((maxPos.z >> 4) - (minPos.z >> 4)) + 1;
        return x * z;
    }

    @Override
    public Mode getType() {
        return Mode.SELECTION;
    }

    @Override
    public boolean hasChunk(int x, int z) {
        // isComplete is checked first, so an incomplete selection returns false before the bounds
        // are read.
        return isComplete() && x >= this.minPos.x >> 4 && x <= this.maxPos.x >> 4 && z >= this.minPos.z >> 4 && z <= this.maxPos.z >> 4;
    }

    /**
     * Returns true when the selection's cuboid overlaps the area's cuboid, with overlaps called
     * with false. It returns false when either cuboid is missing.
     */
    public boolean containsClaim(ClaimedArea area) {
        Cuboid areaBounds = area.getCuboid();
        if (areaBounds == null) {
            return false;
        }

        var pos1 = getPos1Coordinate();
        var pos2 = getPos2Coordinate();
        if (pos1 == null || pos2 == null) {
            return false;
        }

        Cuboid selectionBounds = new Cuboid(pos1, pos2);
        return selectionBounds.overlaps(areaBounds, false);
    }

    @Override
    public boolean isComplete() {
        return pos1 != null && pos2 != null;
    }

    @Override
    public @NotNull CompletableFuture<ClaimResult> claim(@NotNull Land land, boolean error, boolean force) {
        if (!isValid(error)) {
            throw new IllegalStateException();
        }

        if (landPlayer.tryStartAction(ActionType.SELECTION_CLAIM).failed(error ? landPlayer : null)) {
            return CompletableFuture.completedFuture(ClaimResult.FAILED);
        }

        Objects.requireNonNull(land, "land can't be null");

        return ClaimCommand.claimSelection(
            landPlayer,
            this,
            Objects.requireNonNull(
                Lands.getPlugin()
                    .getDatabase()
                    .getLandWorld(Objects.requireNonNull(pos1.getWorld(), "selection not complete")),
                "selection isn't in a claim world"
            ),
            new ClaimCommand.ClaimRequest(
                landPlayer,
                (ClaimedLand) land,
                ClaimCommand.ClaimMode.ALREADY,
                false
            ),
            ClaimCommand.ClaimSource.SELECTION, 0,
            error,
            force
        ).handle((request, throwable) -> {
            // Runs on both success and failure. On success the result is sent to the player only
            // when error is set; an exception is logged and turned into FAILED.
            landPlayer.setCurrentAction(ActionType.SELECTION_CLAIM);

            if (throwable == null) {
                if (error) {
                    request.send(landPlayer);
                }

                return request.getValue();
            } else {
                LandsLogger.error("Failed to claim selection", throwable);
                return ClaimResult.FAILED;
            }
        });
    }

    public boolean isAdjustHeight() {
        return adjustHeight;
    }

    @Override
    public boolean isValid(boolean error) {
        LandResult result = validate();
        if (error) {
            result.send(landPlayer);
        }

        // validate always returns a LandResult, so the value is a Boolean.
        return (Boolean) result.getValue();
    }

    /**
     * Checks run in order: both corners set, both in the same world, then the chunk count against
     * the limit.
     */
    public LandResult validate() {
        if (!isComplete()) {
            return new LandResult(ResultType.FAILURE, "selection.status.not-complete", null, null, false);
        }

        if (!pos2.getWorld().equals(pos1.getWorld())) {
            return new LandResult(ResultType.FAILURE, "selection.world", null, null, false);
        }

        int size = getSize();

        // Without a permission limit the default is 1000 chunks; very large limits are capped
        int max = PlayerLookup.getPermissionValue(landPlayer.getPlayer(), "lands.selection");
        // For example, a permission value of 600000 becomes 1000000 and 300 stays 300. A 350-chunk
        // selection then fails with {max}=300 and {current}=350.
        if (max == 0) {
            max = 1000;
        } else if (max > 500000) {
            max = 1000000;
        }

        if (max < size) {
            return new LandResult(ResultType.FAILURE, "selection.max", new String[]{"{max}", "{current}"},
                new String[]{String.valueOf(max), String.valueOf(size)}, false);
        }

        return new LandResult(true);
    }

    public void setSelectionItem(ItemStack item) {
        selectionItem = item;
    }

    public void setArmorContents(ItemStack[] armorContents) {
        this.savedArmor = armorContents;
    }

    @Override
    public void onToggle(boolean announce) {
        if (giveItem && selectionItem != null) {
            LandsLogger.getScheduler().runTaskAtEntity(player, () -> {
                PlayerInventory inventory = player.getInventory();
                ItemStack main = inventory.getItemInMainHand();

                if (SelectionToolListener.isSelectionTool(main, SelectionToolListener.selectionTool(), true)) {
                    inventory.setItemInMainHand(previousItem);
                } else {
                    if (SelectionToolListener.isSelectionTool(inventory.getItemInOffHand(), SelectionToolListener.selectionTool(), true)) {
                        inventory.setItemInOffHand(null);
                    } else if (SelectionToolListener.isSelectionTool(player.getItemOnCursor(), SelectionToolListener.selectionTool(), true)) {
                        player.setItemOnCursor(null);
                    } else {
                        inventory.removeItem(selectionItem);
                    }

                    ItemUtil.addItem(inventory, previousItem, previousItem.getAmount());
                    player.updateInventory();
                }

                if (savedArmor != null) {
                    EntityEquipment equipment = player.getEquipment();
                    if (equipment != null) {
                        equipment.setArmorContents(savedArmor);
                    }
                }
            }, null);
        }

        if (announce) {
            landPlayer.sendMessage("selection.status.disabled");
        }
    }

    @Override
    public final boolean isSilent() {
        // True whenever the main hand does not hold the selection tool.
        return !SelectionToolListener.isSelectionTool(player.getEquipment().getItemInMainHand(), SelectionToolListener.selectionTool(), true);
    }

    @Override
    public boolean supports(World world) {
        this.sendStatusMessage();
        return this.valid && world.equals(pos1.getWorld());
    }

    /**
     * An incomplete selection only clears valid and keeps the old bounds.
     */
    public void updateSelection() {
        if (!this.isComplete()) {
            this.valid = false;
            return;
        }

        // Stretch the selection over the full height of the selected area, or of the world
        if (this.adjustHeight) {
            // The Y values are written into the corner Locations themselves. pos1 takes the lower
            // limit and pos2 the upper one, from the assigned area's container, else from the land
            // world, else -64 to 319.
            LandResult<ClaimedLand> areaSelection = AreaAssignCommand.getAreaAssign(this.landPlayer, false);
            LandContainer container = areaSelection.failed(null) ? null
                : areaSelection.getValue().getContainer(this.pos1.getWorld());

            if (container == null) {
                LandWorldImpl landWorld = Lands.getPlugin().getDatabase().getLandWorld(this.pos1.getWorld());
                if (landWorld != null) {
                    this.pos1.setY(landWorld.minY);
                    this.pos2.setY(landWorld.maxY);
                } else {
                    this.pos1.setY(-64);
                    this.pos2.setY(319);
                }
            } else {
                this.pos1.setY(container.getMinY());
                this.pos2.setY(container.getMaxY());
            }
        }

        // The minimums take the smaller coordinate on each axis. For X at 10 and 40 this gives 10
        // to 40.
        this.minPos = new BlockPosition(this.pos1.getWorld(), Math.min(this.pos1.getBlockX(), this.pos2.getBlockX()), Math.min(this.pos1.getBlockY(), this.pos2.getBlockY()), Math.min(this.pos1.getBlockZ(), this.pos2.getBlockZ()));
        this.maxPos = new BlockPosition(this.pos1.getWorld(), Math.max(this.pos1.getBlockX(), this.pos2.getBlockX()), Math.max(this.pos1.getBlockY(), this.pos2.getBlockY()), Math.max(this.pos1.getBlockZ(), this.pos2.getBlockZ()));
        // boundsReady is set before validation, and the bounds are computed before isValid,
        // because getSize reads minPos and maxPos.
        this.cacheStamp = 0;
        this.boundsReady = true;
        this.valid = this.isValid(false);
        this.reset();
        this.landPlayer.startSelection(this, false);
        this.scheduleUpdate();
        this.cachedChunks = null;

        // With a player size of 0 and no land being edited, claimForPlayer runs at the player's
        // entity 50 ms later.
        if (this.landPlayer.getSize() == 0 && this.landPlayer.editLand == null) {
            LandsLogger.getScheduler().runTaskAtEntityLater(
                this.player,
                () -> ClaimCommand.claimForPlayer(player),
                null,
                50L,
                TimeUnit.MILLISECONDS
            );
        }
    }

    public void setAdjustHeight(boolean toggle) {
        // The new flag takes effect at once, since the bounds are recomputed here.
        this.adjustHeight = toggle;
        this.updateSelection();
    }

    /**
     * Worlds without a land world are rejected; the message names the player's current world. A
     * deny reason at the clicked chunk cancels the click unless the player has the bypass
     * permission, in which case it only warns.
     */
    public boolean selectPosition(LandPlayerBase landPlayer, Location location, boolean second, boolean inverse) {
        LandWorldImpl landWorld = Lands.getPlugin().getDatabase().getLandWorld(location.getWorld());
        if (landWorld == null) {
            landPlayer.sendMessage("general.input.world-disabled", new String[]{"{input}"},
                new String[]{landPlayer.getPlayer().getWorld().getName()});
            return false;
        }

        String claimDenyReason = ((LandsClaimIntegration) LandsClaimIntegration.getInstance())
            .getDenyReasonAtChunk(landPlayer.getPlayer(), landWorld, null,
                location.getBlockX() >> 4,
                location.getBlockZ() >> 4);

        if (claimDenyReason != null) {
            if (!landPlayer.checkPermission("lands.bypass.selection")) {
                landPlayer.sendMessage("selection.pos.cancelled", new String[]{"{plugin}"}, new String[]{claimDenyReason});
                return false;
            }

            landPlayer.sendMessage("selection.pos.warn", new String[]{"{plugin}"}, new String[]{claimDenyReason});
        }

        // && binds tighter than ||: pos2 is set when second is true, or when inverse is true and
        // pos1 was set last. Otherwise pos1 is set, so inverse clicks alternate the corners.
        if (second || this.firstPosLast && inverse) {
            this.setPos2(location);
        } else {
            this.setPos1(location);
        }

        // Resets the reminder timer before the status message, so completing a selection here does
        // not also send the reminder.
        this.lastReminder = System.currentTimeMillis();
        this.sendStatusMessage();

        Player player = landPlayer.getPlayer();
        player.playSound(player.getLocation(), Sound.BLOCK_LEVER_CLICK, 1F, 1F);
        return true;
    }

    @Override
    public boolean hasChanged(World world, int x, int y, int z) {
        // While boundsReady is set every position counts as changed, which forces the outline to
        // be redrawn.
        return boundsReady || super.hasChanged(world, x, y, z);
    }

    @Override
    protected void clearArea() {
        particlePoints.clear();
    }

    @Override
    protected void addChunk(int x, int z) {
    }

    @Override
    protected boolean isInitialized() {
        // Reports not initialized while new bounds await drawing.
        return !boundsReady;
    }

    /**
     * Does nothing without sendStatus. Each unset corner shows a red cross and each set corner a
     * green check. Once both are set, the reminder is sent only when TimeFormatter.elapsedSince
     * reports at least 20 since the last one, and then the timer restarts.
     */
    private void sendStatusMessage() {
        if (!sendStatus) {
            return;
        }

        if (this.pos1 == null || this.pos2 == null) {
            landPlayer.sendTitleMessage(
                "selection.status.progress",
                new String[]{"{first}", "{second}"},
                new String[]{this.pos1 == null ? ChatColor.RED + "❌" : ChatColor.GREEN + "✔",
                    this.pos2 == null ? ChatColor.RED + "❌" : ChatColor.GREEN + "✔"},
                0, 40, 5, true);
        } else {
            landPlayer.sendTitleMessage(
                "selection.status.complete",
                new String[]{"{first}", "{second}"},
                new String[]{ChatColor.GREEN + "✔", ChatColor.GREEN + "✔"},
                0, 40, 0, true);

            if (TimeFormatter.elapsedSince(this.lastReminder) >= 20) {
                landPlayer.sendMessage("selection.status.reminder");
                this.lastReminder = System.currentTimeMillis();
            }
        }
    }

    @Override
    public @Nullable BlockCoordinate getPos2() {
        return getPos2Coordinate();
    }

    @Override
    public @Nullable BlockCoordinate getPos1() {
        return getPos1Coordinate();
    }
}
