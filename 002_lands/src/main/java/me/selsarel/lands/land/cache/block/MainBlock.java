/*
 * Models a land's main block as a barrel with a bell on top, held by a land container. Hologram
 * lines come from a message template filled with the land name, the first inbox text after a time
 * sort, the camp expiry countdown and the land settings placeholders. Every break attempt is
 * cancelled. Clicks lead to vanilla use, the barrel or storage menu, or the land menu. Removal
 * first empties the barrel onto the ground when its chunk is loaded. create chooses CampBlock for
 * CAMP lands, and toJson stores the hologram switch.
 */
package me.selsarel.lands.land.cache.block;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.core.gui.menu.locale.GuiLocale;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.command.base.LandArguments;
import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.land.block.LandMainBlock;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.gui.menu.land.storage.LandStorageMenu;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.ui.land.settings.LandSettingsMenu;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MainBlock extends AbstractLandBlock implements LandMainBlock {
    /**
     * This is written by toJson as "hologram". While it is false, getLines returns null.
     */
    private boolean hologramEnabled;

    /**
     * The hologram defaults to enabled.
     */
    public MainBlock(@NotNull LandContainer container, @NotNull BlockPosition position) {
        this(container, position, true);
    }

    public MainBlock(@NotNull LandContainer container, @NotNull BlockPosition position, boolean hologram) {
        super("main", container, position);
        this.hologramEnabled = hologram;
        cacheBlockPositions();
    }

    /**
     * Returns the position one block higher. For example, a barrel at y=64 gives a center at y=65,
     * where the bell sits.
     */
    @Override
    public BlockPosition computeCenter(@NotNull BlockPosition position) {
        return new BlockPosition(position.world, position.x, position.y + 1, position.z);
    }

    /**
     * Returns early when the value does not change, so a no-op requests no save. Otherwise the
     * container is marked for saving, and the hologram data is deleted when turning off or saved
     * when turning on.
     */
    public void setHologramEnabled(boolean enabled) {
        if (enabled == hologramEnabled) {
            return;
        }

        hologramEnabled = enabled;
        container.setSaveChange();

        if (!hologramEnabled) {
            deleteData();
        } else {
            saveData();
        }
    }

    public boolean isHologramEnabled() {
        return hologramEnabled;
    }

    @Override
    protected final @Nullable List<String> getLines() {
        if (!isHologramEnabled()) {
            return null;
        }

        List<String> lines = new ArrayList<>();
        ClaimedLand land = container.getLandData();

        // POSTS messages are preferred; the whole inbox is used only when there are none.
        List<LandsInboxMessage> messages = land.getInbox(InboxCategory.POSTS);

        if (messages.isEmpty()) {
            messages = land.getInbox();
        }

        // The list is sorted in place by compareByTime, so index 0 supplies the {inbox}
        // placeholder.
        messages.sort(LandsInboxMessage::compareByTime);

        String firstMessage;

        if (!messages.isEmpty()) {
            firstMessage = messages.get(0).getText(null);

            // Texts longer than 48 characters are cut to 47 plus "...". For example, a
            // 60-character text becomes 50 characters. An empty inbox gives an empty string.
            if (firstMessage.length() > 48) {
                firstMessage = firstMessage.substring(0, 47) + "...";
            }
        } else {
            firstMessage = "";
        }

        // search and replacements are paired by index. The three fixed keys must stay in the same
        // order as their values, and LandSettingsMenu.placeholders must line up with the output of
        // buildPlaceholders. The expiry is camp.expire minus the time elapsed since the land was
        // created, clamped at 0: an expiry of 100 with 30 elapsed shows 70.
        String[] search = (String[]) ArrayUtils.addAll(new String[]{"{land}", "{inbox}", "{expiration}"}, LandSettingsMenu.placeholders);
        String[] replacements = (String[]) ArrayUtils.addAll(new String[]{
                container.getLandData().getColorName(),
                firstMessage,
                TimeFormatter.formatDuration(null, Math.max(0, LandsConfig.getInstance().getLong("camp.expire") - TimeFormatter.elapsedSince(land.getCreatedAt().getTime())))},
                LandSettingsMenu.buildPlaceholders(land, null, GuiLocale.getDefault()));

        // The template key includes getType(), so CampBlock reads a different template. Every
        // placeholder in each line is replaced in one pass.
        for (String line : Messages.getInstance().getStringList("hologram.landblock." + getType().toString())) {
            lines.add(StringUtils.replaceEach(line, search, replacements));
        }

        return lines;
    }

    /**
     * Breaking is always cancelled, no matter who breaks it.
     */
    @Override
    public void onBlockBreak(BlockBreakEvent event) {
        event.setCancelled(true);
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        // A right-click on the interact material passes untouched. A right-click on the barrel
        // passes unless the container flag denies it or database storage opens the land storage menu instead.
        // Anything else, including a null clicked block, is cancelled and handled by
        // handleInteract.
        Block block = event.getClickedBlock();

        if (block != null) {
            Material type = block.getType();

            if (type == getInteractMaterial()) {
                if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                    return;
                }
            } else if (type == Material.BARREL) {
                if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {

                    // The container flag is checked on the area at the barrel's location. When no
                    // area exists there, the check is skipped.
                    LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getLandPlayer(event.getPlayer());

                    AbstractArea area = container.getAreaAt(block.getLocation());

                    if (area != null && !area.checkFlag(landPlayer, Flags.INTERACT_CONTAINER, null, true)) {
                        event.setCancelled(true);
                        return;
                    }

                    // With database storage, the physical barrel stays closed and the land storage
                    // menu opens in its place.
                    if (LandsConfig.getInstance().isDatabaseStorage()) {
                        event.setCancelled(true);
                        new LandStorageMenu(landPlayer, container.getLandData());
                    }

                    return;
                }
            }
        }

        event.setCancelled(true);
        handleInteract(event.getPlayer());
    }

    /**
     * Players not trusted on the land get the untrusted no-access message with the land's coloured
     * name. Trusted players get the land menu, opened through LandArguments.
     */
    protected final void handleInteract(Player player) {
        LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getLandPlayer(player);

        if (!container.getLandData().isTrusted(landPlayer)) {
            landPlayer.sendMessage("general.noaccess.position.untrusted", new String[]{"{land}"}, new String[]{container.getLandData().getColorName()});
            return;
        }

        LandArguments.create(landPlayer, landPlayer, container.getLandData(), true).open();
    }

    @Override
    public @NotNull LandBlockType getType() {
        return LandBlockType.MAIN;
    }

    /**
     * There are two parts: the barrel at the position and the bell one block above it, matching
     * computeCenter.
     */
    @Override
    public @NotNull List<BlockPart> getBlockParts() {
        return Arrays.asList(new BlockPart(new BlockPosition(position.world, position.x, position.y, position.z), Material.BARREL),
                new BlockPart(new BlockPosition(position.world, position.x, position.y + 1, position.z), Material.BELL));
    }

    /**
     * A right-click on this material is left to vanilla behaviour in onInteract. CampBlock
     * overrides it with CAMPFIRE.
     */
    protected Material getInteractMaterial() {
        return Material.BELL;
    }

    /**
     * When the chunk is loaded, a task scheduled at the block's location drops every non-null
     * stored item and then clears the inventory. It does this only if the block is still a barrel
     * when the task runs. In an unloaded chunk, nothing is dropped.
     */
    @Override
    public boolean remove(@Nullable Runnable afterwards, int triesLeft) {
        if (position.isChunkLoaded()) {
            LandsLogger.getScheduler().runTaskAtLocation(position.toLocation(), () -> {
                Block clickedBlock = position.getWorld().getBlockAt(position.x, position.y, position.z);

                if (clickedBlock.getType() == Material.BARREL) {
                    Inventory inventory = ((BlockInventoryHolder) clickedBlock.getState()).getInventory();
                    World world = position.getWorld();
                    Location location = position.toLocation();

                    for (ItemStack item : inventory.getStorageContents()) {
                        if (item != null) {
                            world.dropItem(location, item);
                        }
                    }

                    inventory.clear();
                }
            });
        }

        return super.remove(afterwards, triesLeft);
    }

    /**
     * The cast to BlockInventoryHolder holds only while the block at the position has an
     * inventory, as the barrel does.
     */
    public final Inventory getInventory2() {
        return ((BlockInventoryHolder) position.getWorld().getBlockAt(position.x, position.y, position.z).getState()).getInventory();
    }

    @Override
    public @NotNull Material getMaterial() {
        return Material.BELL;
    }

    @Override
    public boolean canBeRemoved() {
        return true;
    }

    public static MainBlock create(LandContainer container, BlockPosition position) {
        return create(container, position, true);
    }

    /**
     * CAMP lands get a CampBlock; every other land type gets a plain MainBlock.
     */
    public static MainBlock create(LandContainer container, BlockPosition position, boolean hologram) {
        return container.getLandData().getLandType() == LandType.CAMP ? new CampBlock(container, position, hologram) : new MainBlock(container, position, hologram);
    }

    @Override
    protected @NotNull Location getLocation() {
        return position.toLocation().add(0.5D, 3D, 0.5D);
    }

    @Override
    public @NotNull JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("hologram", hologramEnabled);
        return json;
    }
}
