/*
 * Ties a rental offer to a block at one position and shows the offer's text, either on a sign
 * placed there or, when there is no sign, on a hologram. The sign's material and facing are read
 * from the world by updateSign, kept in SignData, written to JSON and put back when the blocks are
 * restored. Player actions are passed on to the offer's area: a right-click tries to rent,
 * breaking the block goes through pickUpSign, and hologram clicks can also cancel a rent or take
 * the area back. saveData redraws the display through the scheduler at the block's location.
 */
package me.selsarel.lands.rental.model;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.hook.hologram.HologramHandler;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.land.rental.InfoType;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RentSign extends AbstractLandBlock {

    /**
     * Replaced through setRental, which redraws straight away.
     */
    private RentalOfferBase rental;
    @Nullable
    private SignData sign;

    public RentSign(@NotNull String directory, @NotNull LandContainer container, @NotNull BlockPosition pos, RentalOfferBase rental,
                    @Nullable SignData sign) {
        super(directory, container, pos);
        this.sign = sign;
        this.rental = rental;

        cacheBlockPositions();
    }

    @Override
    public boolean isInChunk(int x, int z) {
        BlockPosition center = getCenter();

        // Shifting right by 4 gives the chunk coordinate and rounds negatives down, so x = 17 maps
        // to chunk 1 and x = -1 to chunk -1. Any other chunk is left to the base class.
        if ((center.x >> 4) == x && (center.z >> 4) == z) {
            return true;
        }

        return super.isInChunk(x, z);
    }

    /**
     * Checks that the player holds AREA_ASSIGN on the owning land, then asks the area to remove
     * its occupant. The offer is saved and published only when that removal succeeds, and the
     * failing result is returned unchanged.
     */
    public static LandResult checkAssignment(RentalOfferBase rental, LandPlayerBase player) {
        final LandResult result = rental.getLand().getLand().checkFlag(player, Flags.AREA_ASSIGN);

        if (!result.isSuccess()) {
            return result;
        }

        LandResult assigned = rental.getLand().tryRemove(player, true, false);

        if (assigned.isSuccess()) {
            rental.saveAndPublishToRedis();
        }

        return assigned;
    }

    /**
     * Takes the offer down together with its sign, when the player may assign the area: a rented
     * or sold area is given back as by {@link #checkAssignment}, an open offer is just removed.
     */
    public static LandResult pickUpSign(RentalOfferBase rental, LandPlayerBase player) {
        final AbstractArea area = rental.getLand();
        final LandResult result = area.getLand().checkFlag(player, Flags.AREA_ASSIGN);

        if (!result.isSuccess()) {
            return result;
        }

        // Areas still owned by an offer go through the full removal in checkAssignment; otherwise
        // only the offer is detached below.
        if (area.isOwnedByOffer()) {
            return checkAssignment(rental, player);
        }

        area.setRentalOffer(null, true, true, false, true);
        area.saveAndPublishToRedis();
        return new LandResult<>(ResultType.SUCCESS, null, null, null, true);
    }

    @Override
    protected BlockPosition computeCenter(@NotNull BlockPosition pos) {
        return pos;
    }

    @Override
    @Nullable
    protected List<String> getLines() {
        return rental.getHologramLines(InfoType.CHAT);
    }

    @NotNull
    protected final List<String> getLinesFor(@NotNull InfoType type) {
        return rental.getHologramLines(type);
    }

    @Override
    public void onBlockBreak(BlockBreakEvent event) {
        // When the result's handle returns false for the breaking player, the break is cancelled
        // and the sign stays.
        final LandPlayerBase player = Lands.getPlugin().getDatabase().getLandPlayer(event.getPlayer());

        if (!pickUpSign(rental, player).handle(player)) {
            event.setCancelled(true);
        }
    }

    @Override
    public boolean allowsReplacement() {
        // In RentedArea, isAvailableFor also adds the 5 to the elapsed time and may end the rent
        // when that time runs out.
        return super.allowsReplacement() || rental.isAvailableFor(5);
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        // Left-clicks and air clicks fall through, so breaking the block is still handled by
        // onBlockBreak.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // Cancelled before renting is tried, so the normal block interaction never runs, whatever
        // the outcome of tryRent.
        event.setCancelled(true);

        final LandPlayerBase player = Lands.getPlugin().getDatabase().getLandPlayer(event.getPlayer());

        if (rental.getLand().tryRent(player)) {
            rental.saveAndPublishToRedis();
        }
    }

    /**
     * Only acts while no sign is recorded. It reads the block at the center, and if that block is
     * a wall or standing sign, it records the block's material and facing, marks the container for
     * saving and caches the positions again. Returns true only when a sign was newly recorded.
     */
    protected final boolean updateSign() {
        if (sign == null) {
            final Block block = getCenter().getBlock();

            if (block.getType() != Material.AIR) {
                final BlockFace facing = getSignFacing(block.getState());

                if (facing != null) {
                    sign = new SignData(block.getType(), facing);
                    container.setSaveChange();

                    cacheBlockPositions();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void restoreBlocks() {
        // Runs before the base restore so that a sign already standing at the center is recorded
        // first; until then getBlockParts is empty.
        updateSign();
        super.restoreBlocks();
    }

    @Override
    @NotNull
    public LandBlockType getType() {
        return LandBlockType.RENTAL;
    }

    public void setRental(RentalOfferBase rental) {
        this.rental = rental;
        // A new offer is drawn once, even one that is not timed.
        resetLastCheck();
        refresh();
    }

    @Override
    public void deleteData() {
        // Removes only what the current display uses: the hologram stored under the data key, or
        // the sign block, which is set to air.
        if (sign == null) {
            final HologramHandler hologram = getHologramManager();

            if (hologram != null) {
                hologram.remove(getDataKey());
            }
        } else {
            getCenter().getBlock().setType(Material.AIR);
        }
    }

    @Override
    public void saveData() {
        // After the first draw, untimed offers are not drawn again; timed offers such as
        // RentedArea are redrawn on every call.
        if (lastCheckTime != 0 && !rental.isTimed()) {
            return;
        }

        // The check time is set before the returns below, so a call that draws nothing still
        // counts as the first draw.
        lastCheckTime = System.currentTimeMillis();
        final HologramHandler hologram = getHologramManager();
        final InfoType type;

        // a placed sign shows the lines itself, a hologram is only used when there is no sign
        if (sign != null || hologram == null) {
            // No sign and no hologram provider leaves nothing to draw.
            if (sign == null) {
                return;
            }

            type = InfoType.SIGN;
        } else {
            type = InfoType.HOLOGRAM;
        }

        final List<String> lines = getLinesFor(type);

        if (lines == null) {
            return;
        }

        LandsLogger.getScheduler().runTaskAtLocation(this.position.toLocation(), () -> {
            // The chunk may unload between scheduling and running, so the check is made again
            // inside the task.
            if (!this.position.isChunkLoaded()) {
                return;
            }

            final AbstractArea abstractArea = rental.getLand();

            if (type == InfoType.HOLOGRAM) {
                // Offers that implement CostedOffer show the tenant's head as the icon, and they
                // enable the sneak-to-cancel path below. All other offers show the area's default
                // icon.
                final boolean isFree = rental instanceof CostedOffer;
                final ItemStack defaultIcon = isFree ? LandsLogger.getInstance().getNameCache().getHead(abstractArea.getTenant()) : abstractArea.getDefaultIcon();

                // The hologram is centred on the block by the 0.5 offsets, and its height comes
                // from the lines and the icon. getLocation already starts one block above the sign
                // position.
                hologram.show(getDataKey(), this.getLocation().add(0.5d, hologram.computeHeight(lines, defaultIcon), 0.5d)
                        , lines, defaultIcon, player -> {
                            final LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getLandPlayer(player);

                            if (player.isSneaking()) {
                                // Sneaking tenants or owners of a costed offer cancel the rent.
                                // Otherwise, sneaking members with AREA_ASSIGN remove the
                                // occupant, and this block is removed before the area is saved. A
                                // sneaking player who matches neither case falls through to
                                // renting.
                                if (isFree && abstractArea.isTenantOrOwner(player.getUniqueId())) {
                                    ((CostedOffer) rental).cancelRent();
                                    landPlayer.sendMessage("rent.cancel.success", new String[]{"{area}"}, new String[]{abstractArea.getColorName()});
                                    return;
                                } else if (abstractArea.getLand().hasRoleFlag2(landPlayer, Flags.AREA_ASSIGN, false)) {

                                    if (abstractArea.tryRemove(landPlayer, true, false).handle(landPlayer)) {
                                        remove(abstractArea::saveAndPublishToRedis, 0);
                                    }

                                    return;
                                }
                            }

                            if (abstractArea.tryRent(landPlayer)) {
                                abstractArea.saveAndPublishToRedis();
                            }
                        });
            } else {
                Sign sign;

                // If the block is no longer a sign, the cast fails, and this rental block is
                // removed and the area saved instead of writing text.
                try {
                    sign = (Sign) this.position.getBlock().getState();
                } catch (ClassCastException ex) {
                    remove(abstractArea::saveAndPublishToRedis, 0);
                    return;
                }

                for (int i = 0; i < Math.min(4, lines.size()); i++) {
                    sign.setLine(i, lines.get(i));
                }

                // Changes to the state have no effect in the world until update is called.
                sign.update();
            }
        });
    }

    @Nullable
    public static BlockFace getSignFacing(final BlockState block) {
        final BlockData blockData = block.getBlockData();

        if (blockData instanceof WallSign) {
            final WallSign directional = (WallSign) blockData;
            return directional.getFacing();
        }

        if (blockData instanceof org.bukkit.block.data.type.Sign) {
            final org.bukkit.block.data.type.Sign standing = (org.bukkit.block.data.type.Sign) blockData;
            return standing.getRotation();
        }

        return null;
    }

    /**
     * Blocks that are not signs are left untouched. For signs, update(true) is called so the
     * changed facing is applied even if the block type has changed.
     */
    public static void setSignFacing(final BlockState state, final SignData sign) {
        final BlockData blockData = state.getBlockData();

        if (blockData instanceof WallSign) {
            final WallSign directional = (WallSign) blockData;
            directional.setFacing(sign.face);
        } else if (blockData instanceof org.bukkit.block.data.type.Sign) {
            final org.bukkit.block.data.type.Sign standing = (org.bukkit.block.data.type.Sign) blockData;
            standing.setRotation(sign.face);
        } else {
            return;
        }

        state.setBlockData(blockData);
        state.update(true);
    }

    @Override
    @NotNull
    protected Location getLocation() {
        return this.position.toLocation().add(0d, 1d, 0d);
    }

    protected boolean requiresBlock() {
        return true;
    }

    @Override
    @NotNull
    public List<BlockPart> getBlockParts() {
        // With no sign there is nothing to restore. With a sign there is exactly one part: a new
        // BlockPosition with the same coordinates, holding the sign's material.
        return this.sign == null ? Collections.emptyList() : Collections.singletonList(new BlockPart(new BlockPosition(this.position.world, this.position.x, this.position.y, this.position.z)
                , getMaterial()));
    }

    /**
     * Puts the base material in place, then applies the stored facing. Returns false while no sign
     * is known, so no text is drawn onto the block.
     */
    private boolean applySign(Block block) {
        super.applyMaterial(block);

        if (this.sign != null) {
            setSignFacing(block.getState(), sign);
            refresh();
            return true;
        }

        return false;
    }

    @Override
    protected void applyMaterial(Block block) {
        if (applySign(block)) {
            // Text is written only after a sign facing was applied.
            saveData();
        }
    }

    @Override
    @NotNull
    public Material getMaterial() {
        return this.sign == null ? Material.AIR : this.sign.material;
    }

    @Override
    public boolean canBeRemoved() {
        return true;
    }

    public static HologramHandler getHologramManager() {
        // Returns null when holograms are turned off in the configuration or no provider is
        // available; callers then fall back to the sign or draw nothing.
        if (LandsConfig.getInstance().getBoolean("land.rent.holograms")) {
            final HologramHandler hologram = LandsLogger.getInstance().getHologramProvider();

            if (hologram != null) {
                return hologram;
            }
        }

        return null;
    }

    @NotNull
    @Override
    public JsonObject toJson() {
        final JsonObject json = super.toJson();

        // The area is saved by its ULID. The "sign" key is written only once a sign has been
        // recorded.
        json.addProperty("area", rental.getLand().getUlid().toString());

        if (this.sign != null) {
            json.add("sign", this.sign.toJson());
        }

        return json;
    }

    public static class SignData {

        public final Material material;
        public final BlockFace face;

        public SignData(Material type, BlockFace rotation) {
            this.material = type;
            this.face = rotation;
        }

        /**
         * Returns null when either stored name is not a constant of its enum, so an unreadable
         * entry gives no sign data rather than an exception.
         */
        @Nullable
        public static SignData fromJson(JsonObject json) {
            final Material type;

            try {
                type = Material.valueOf(json.get("type").getAsString());
            } catch (IllegalArgumentException ex) {
                return null;
            }

            final BlockFace rotation;

            try {
                rotation = BlockFace.valueOf(json.get("rotation").getAsString());
            } catch (IllegalArgumentException ex) {
                return null;
            }

            return new SignData(type, rotation);
        }

        /**
         * Writes the enum names under the same "type" and "rotation" keys that fromJson reads.
         */
        public JsonObject toJson() {
            final JsonObject json = new JsonObject();
            json.addProperty("type", material.toString());
            json.addProperty("rotation", face.toString());
            return json;
        }
    }
}
