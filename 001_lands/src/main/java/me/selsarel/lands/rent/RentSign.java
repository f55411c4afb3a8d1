/*
 * Land block that shows a Listing either as a real sign block or, when no SignData is set, as a
 * hologram. Its text comes from the listing's getWorldData. updateHologram draws that text on the
 * scheduler for the block's location, either writing it onto the sign or creating a hologram whose
 * click handler can end a lease, clear the listing or pass the click to the area. Each
 * refreshIfStale ticks the listing by five seconds, which is how a RentedArea's time runs out.
 * SignData is detected from the world, saved under "sign" and used to restore the sign's facing
 * when the block is placed.
 */
package me.selsarel.lands.rent;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.land.block.removalreason.BlockRemovalReason;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.land.block.AbstractLandBlock;
import me.selsarel.lands.util.LandsLog;
import me.selsarel.lands.util.hook.hologram.HologramManager;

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
     * Listing shown by this block; replaced through setArea.
     */
    private Listing area;
    /**
     * Material and facing of the physical sign; null means the block is shown only as a hologram.
     */
    @Nullable
    private SignData signData;

    public RentSign(@NotNull final String blockId, @NotNull final LandContainer container, @NotNull final BlockPosition position, final Listing area, @Nullable SignData data) {
        super(blockId, container, position);
        this.signData = data;
        this.area = area;
        cachePositions();
    }

    @Override
    public boolean isInChunk(int x, int z) {
        final BlockPosition center = getCenter();
        // Shifting a block coordinate right by 4 gives its chunk coordinate, flooring negatives: x
        // = 35 is chunk 2 and x = -1 is chunk -1. A match here or in the base check counts.
        return center.x >> 4 == x && center.z >> 4 == z || super.isInChunk(x, z);
    }

    @Override
    protected BlockPosition toCenter(@NotNull final BlockPosition position) {
        // The sign occupies a single block, so the given position is already the center.
        return position;
    }

    @Override
    @Nullable
    protected List<String> getHologramLines() {
        return area.getWorldData();
    }

    @Override
    public void onBlockBreak(BlockBreakEvent breakEvent) {
        // Breaking needs the AREA_ASSIGN role flag in the area's land. Without it the break is
        // cancelled; with it the listing is cleared for the breaking player.
        if (!area.getVolume().getLand().hasRoleFlag(Lands.getPlugin().getDatabase().getLandPlayer(breakEvent.getPlayer()), Flags.AREA_ASSIGN, true)) {
            breakEvent.setCancelled(true);
        } else {
            area.getVolume().clearListing(Lands.getPlugin().getDatabase().getLandPlayer(breakEvent.getPlayer()), true, false);
        }
    }

    @Override
    public void refreshIfStale() {
        super.refreshIfStale();

        // advances the listing's timer by five seconds
        area.getAreaById(5);
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // Cancelling first stops the default right-click action on the block; the area then
            // handles the interaction and is marked changed only if it reports a change.
            event.setCancelled(true);

            final AbstractArea land = area.getVolume();
            if (land.onSignInteract(Lands.getPlugin().getDatabase().getLandPlayer(event.getPlayer()))) {
                land.setUserInteractionChange();
            }
        }
    }

    protected final boolean tryDetectSign() {
        // Only runs while no sign is known: a non-air block at the center that has a sign facing
        // is adopted, the container is marked for saving and positions are re-cached. Returns true
        // only when a sign is adopted.
        if (signData == null) {
            final Block block = getCenter().getBlock();
            if (block.getType() != Material.AIR) {
                final BlockFace face = getSignFace(block.getState());
                if (face != null) {
                    this.signData = new SignData(block.getType(), face);
                    container.setSaveChange();
                    cachePositions();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void verify() {
        // Detection runs before the base verification, so a sign found in the world is already
        // recorded when that check happens.
        tryDetectSign();
        super.verify();
    }

    @Override
    @NotNull
    public LandBlockType getType() {
        return LandBlockType.RENTAL;
    }

    public void setArea(Listing area) {
        this.area = area;
        resetLastUpdate();
    }

    public static HologramManager getHologram() {
        // Returns a manager only when holograms are enabled in config and the hook reports an
        // enabled manager; otherwise returns null, which callers treat as no hologram support.
        if (LandsConfig.getInstance().getBoolean("land.rent.holograms")) {
            HologramManager manager = LandsLog.getHooks().getHologramManager();
            if (manager != null && manager.enabled) {
                return manager;
            }
        }

        return null;
    }

    @Override
    public void unregisterHologram() {
        // Hologram-only blocks remove their hologram by key; a block with a sign has the sign
        // removed by setting it to air.
        if (signData == null) {
            final HologramManager manager = getHologram();
            if (manager != null) {
                manager.removeHologram(getHologramKey());
            }
        } else {
            getCenter().getBlock().setType(Material.AIR);
        }
    }

    @Override
    public void updateHologram() {
        // Blocks whose listing returns false from areasToJson, such as RentOffer, are drawn once;
        // RentedArea returns true and is redrawn on every call, so its remaining time stays
        // current.
        if (lastUpdate != 0 && !area.areasToJson()) {
            return;
        }

        lastUpdate = System.currentTimeMillis();
        final List<String> lines = getHologramLines();

        if (lines != null) {
            // Drawing runs on the scheduler for the sign's location and is skipped if that chunk
            // isn't loaded when the task runs.
            LandsLog.getScheduler().runTaskAtLocation(position.toLocation(), () -> {
                if (!position.isChunkLoaded()) {
                    return;
                }

                final AbstractArea land = area.getVolume();
                final HologramManager manager = getHologram();

                if (signData != null || manager == null) {
                    // Normal sign or no hologram plugin found.
                    if (signData == null) {
                        return;
                    }

                    // write the lines onto the sign
                    final Block block = position.getBlock();
                    final BlockState oldState = block.getState();
                    Sign sign;

                    // A block at the position that isn't a sign can't show the text, so this land
                    // block is removed with BLOCK_INVALID.
                    try {
                        sign = (Sign) oldState;
                    } catch (ClassCastException ex) {
                        removeWithReason(null, BlockRemovalReason.BLOCK_INVALID, null);
                        return;
                    }

                    // A sign has four lines, so extra template lines are dropped; when there are
                    // fewer, the remaining sign lines keep their old text.
                    for (int i = 0; i < Math.min(4, lines.size()); i++) {
                        sign.setLine(i, lines.get(i));
                    }

                    // The BlockState is a snapshot; update() writes the new lines to the world.
                    sign.update();
                } else {
                    // A Leasable listing, such as RentedArea or SoldArea, shows the head of the
                    // area's tenant; other listings show the land icon.
                    final boolean isRenting = area instanceof Leasable;
                    final ItemStack stack = isRenting ? LandsLog.getHooks().getHeadProvider().getHead(land.getTenant()) : land.getIcon();

                    // The hologram is centred half a block into the block above the sign and
                    // raised by the manager's height for these lines and item.
                    manager.createHologram(getHologramKey(), getHologramLocation().add(0.5, manager.getHeight(lines, stack), 0.5), lines, stack, player -> {
                        final PlayerLandData actor = Lands.getPlugin().getDatabase().getLandPlayer(player);

                        // On a sneaking click, the tenant of a lease ends it; otherwise a player
                        // with AREA_ASSIGN clears the listing and removes this block. Non-sneaking
                        // clicks, and sneaking players with neither right, fall through to the
                        // area's normal interaction.
                        if (player.isSneaking()) {
                            if (isRenting && land.isTenant(player.getUniqueId())) {
                                ((Leasable) area).end();
                                actor.sendMessage("rent.cancel.success", new String[]{"{area}"}, new String[]{land.getColorName()});
                                return;
                            } else if (land.getLand().hasRoleFlag(actor, Flags.AREA_ASSIGN, false)) {
                                land.clearListing(actor, true, false);
                                removeWithReason(actor, BlockRemovalReason.BLOCK_BREAK, null);
                                return;
                            }
                        }

                        if (land.onSignInteract(actor)) {
                            land.setUserInteractionChange();
                        }
                    });
                }
            });
        }
    }

    @Nullable
    public static BlockFace getSignFace(final BlockState state) {
        // Wall signs report their facing and standing signs their rotation; any other block data
        // gives null, which marks the state as not a sign.
        final BlockData data = state.getBlockData();
        if (data instanceof WallSign) {
            return (((WallSign) data).getFacing());
        } else if (data instanceof org.bukkit.block.data.type.Sign) {
            return (((org.bukkit.block.data.type.Sign) data).getRotation());
        } else {
            return null;
        }
    }

    public static void setSignFace(final BlockState state, final SignData signData) {
        final BlockData data = state.getBlockData();
        // Blocks that aren't signs are left untouched; update(true) forces the modified data onto
        // the block.
        if (data instanceof WallSign) {
            ((WallSign) data).setFacing(signData.face);
        } else if (data instanceof org.bukkit.block.data.type.Sign) {
            ((org.bukkit.block.data.type.Sign) data).setRotation(signData.face);
        } else {
            return;
        }

        state.setBlockData(data);
        state.update(true);
    }

    @Override
    @NotNull
    protected Location getHologramLocation() {
        // One block above the sign position.
        return position.toLocation().add(0, 1, 0);
    }

    @Override
    protected boolean allowsBlockReplacement() {
        return true;
    }

    @Override
    @NotNull
    public List<BlockEntry> getBlockEntries() {
        // Hologram-only blocks place nothing in the world, so they list no block entries.
        if (signData == null) {
            return Collections.emptyList();
        }

        // Pairs a new BlockPosition copy of the position with the sign material.
        return Collections.singletonList(new BlockEntry(new BlockPosition(position.world, position.x, position.y, position.z), getMainMaterial()));
    }

    private boolean applySign(final Block block) {
        // The base placement runs first; the facing from signData is then applied and the update
        // time reset, returning true only when a sign is known.
        super.placeBlock(block);

        if (signData != null) {
            setSignFace(block.getState(), signData);
            resetLastUpdate();
            return true;
        }

        return false;
    }

    @Override
    protected void placeBlock(Block block) {
        // Redraws only after a sign was actually placed.
        if (applySign(block)) {
            updateHologram();
        }
    }

    @Override
    @NotNull
    public Material getMainMaterial() {
        // AIR stands for no physical sign.
        return signData == null ? Material.AIR : signData.material;
    }

    @Override
    public boolean canBeRemoved() {
        return true;
    }

    @Override
    @NotNull
    public JsonObject toJson() {
        final JsonObject json = super.toJson();
        // The "sign" key is written only when a sign is known, so a hologram-only block saves
        // none.
        if (signData != null) {
            json.add("sign", signData.toJson());
        }

        return json;
    }

    /**
     * Material and facing of a sign, stored by enum name under "type" and "rotation".
     */
    public static class SignData {
        public final Material material;
        public final BlockFace face;

        public SignData(Material material, BlockFace face) {
            this.material = material;
            this.face = face;
        }

        @Nullable
        public static SignData fromJson(final JsonObject json) {
            final Material material;

            // An unknown material or face name makes the whole result null instead of throwing.
            try {
                material = Material.valueOf(json.get("type").getAsString());
            } catch (IllegalArgumentException ex) {
                return null;
            }

            final BlockFace face;

            try {
                face = BlockFace.valueOf(json.get("rotation").getAsString());
            } catch (IllegalArgumentException ex) {
                return null;
            }

            return new SignData(material, face);
        }

        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("type", material.toString());
            json.addProperty("rotation", face.toString());
            return json;
        }
    }
}
