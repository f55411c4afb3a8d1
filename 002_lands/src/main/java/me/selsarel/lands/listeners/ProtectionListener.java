/*
 * Enforces land and wilderness protection on block events: each handler resolves the world's land
 * data, finds the claimed area (or wilderness) at the affected position, and cancels or trims the
 * event when the role flag for a player action or the natural flag for an environmental one is not
 * granted. Player block placement goes through canPlaceBlock, which also turns marked items into
 * camp, claim and capture-flag actions and then cancels the vanilla placement. Land blocks
 * registered in a chunk get the first say on break and interact events. The placer of a dispenser
 * is stored in its persistent data through EntityProtectionListener and read back when it ignites
 * fire or dispenses a hopper minecart. Piston, dispenser and some other blocked actions schedule
 * the source block to be popped out as an item a quarter second later.
 */
package me.selsarel.lands.listeners;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.core.items.registry.builder.ItemRegistry;
import me.selsarel.lands.framework.util.BlockMaterialSets;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.ItemUtil;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.command.land.ClaimCommand;
import me.selsarel.lands.command.land.CreateCampCommand;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.signs.SortedBlockBoard;
import me.selsarel.lands.visualization.WildernessVisualization;
import me.selsarel.lands.war.CaptureFlagBlock;
import me.selsarel.lands.api.events.land.block.LandBlockPlaceEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.items.ItemType;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.claiming.ClaimResult;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.enums.WarTeam;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Dispenser;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerHarvestBlockEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Every handler uses ignoreCancelled, so none of them runs on an event that is already cancelled;
 * the LOWEST handlers decide before the LOW ones.
 */
public class ProtectionListener extends AbstractSignListener implements Listener {

    /**
     * Reads the plugin's item kind from the item's persistent data. A string under the "type" key
     * is parsed as an ItemType enum name, and an unknown name yields null instead of an exception.
     * Items carrying only the integer landsKey marker are matched by material against the
     * registered claim_block and capture_flag items, with claim_block tested first, so if both
     * share a material the result is CLAIM_BLOCK. Items with no meta or no marker return null.
     */
    @Nullable
    public static ItemType getItemType(final ItemStack itemStack) {
        final ItemMeta meta = itemStack.getItemMeta();

        // Items without meta cannot carry a marker, so they are treated as ordinary items.
        if (meta == null) {
            return null;
        }

        final LandsConfig config = LandsConfig.getInstance();
        final NamespacedKey key = config.getKey("type");
        final PersistentDataContainer container = meta.getPersistentDataContainer();

        if (container.has(key, PersistentDataType.STRING)) {
            try {
                // valueOf is case-sensitive, so the stored string must match an enum constant
                // exactly; anything else lands in the empty catch and falls through to null.
                return ItemType.valueOf(container.get(config.getKey("type"), PersistentDataType.STRING));
            } catch (final IllegalArgumentException ignored) {

            }
        } else if (container.has(LandsConfig.landsKey, PersistentDataType.INTEGER)) {
            // Legacy-style marker: only the material is compared, so any item with this marker and
            // the same material as a registered item is treated as that item.
            final Material type = itemStack.getType();
            final ItemRegistry registry = ItemRegistry.getInstance();

            if (registry.getItem("claim_block").itemStack.getType() == type) {
                return ItemType.CLAIM_BLOCK;
            } else if (registry.getItem("capture_flag").itemStack.getType() == type) {
                return ItemType.CAPTURE_FLAG;
            }
        }

        return null;
    }

    /**
     * Removes FLOWERING_AZALEA from the shared PLANTS set, so break, place, grow and spread checks
     * treat it as an ordinary block rather than a plant. Because the set is static and shared, the
     * change applies to every user of PLANTS. On servers whose Material enum lacks the constant,
     * the reference throws NoSuchFieldError, which is swallowed.
     */
    public ProtectionListener() {
        try {
            BlockMaterialSets.PLANTS.remove(Material.FLOWERING_AZALEA);
        } catch (final NoSuchFieldError ignored) {

        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockBreak(final BlockBreakEvent event) {
        final Block block = event.getBlock();
        final LandWorldImpl world = ListenerUtil.getWorld(block.getWorld());
        if (world == null) {
            return;
        }

        // Chunk coordinates are block coordinates shifted right by 4, which rounds toward negative
        // infinity: x = -17 gives chunk -2, x = 31 gives chunk 1.
        final LandContainer chunk = world.getChunk(block.getX() >> 4, block.getZ() >> 4);

        if (chunk != null) {
            // Inside a claimed area the area alone decides and the method returns; the wilderness
            // and sign checks below are only reached when the chunk is unclaimed or the position
            // lies outside every area.
            final AbstractArea region = chunk.getAreaAt(block.getX(), block.getY(), block.getZ());

            if (region != null) {
                // A land block registered at this exact position handles the break itself, so no
                // role flag is checked here.
                final AbstractLandBlock landBlock = chunk.getLandBlockAt(block);

                if (landBlock != null) {
                    landBlock.onBlockBreak(event);
                } else {
                    final Material type = block.getType();
                    final LandPlayerBase landPlayer = ListenerUtil.getLandPlayer(event.getPlayer());

                    // Plants are gated by HARVEST instead of BLOCK_BREAK, so the two rights can be
                    // granted separately; the final true asks for a denial message.
                    if (BlockMaterialSets.PLANTS.contains(type)) {
                        if (!region.checkRoleFlag(landPlayer, Flags.HARVEST, type, true)) {
                            event.setCancelled(true);
                        }
                    } else if (!region.checkRoleFlag(landPlayer, Flags.BLOCK_BREAK, type, true)) {
                        event.setCancelled(true);
                    }
                }

                return;
            }
        }

        // Reached for wilderness and for claimed chunks where the position is outside any area.
        if (!world.hasWildernessRoleFlag(ListenerUtil.getLandPlayer(event.getPlayer()), block.getLocation(), Flags.BLOCK_BREAK, true)) {
            event.setCancelled(true);
            return;
        }

        // Leaderboard signs registered with the sorting task may only be broken by players passing
        // the admin permission check; a successful break deregisters the board and confirms it in
        // chat.
        if (LandsLogger.getPlatform().isSign(event.getBlock().getType())) {
            final SortedBlockBoard board = Lands.getPlugin().getSortingTask().getBoard(event.getBlock().getLocation());

            if (board != null) {
                final LandPlayerBase player = ListenerUtil.getLandPlayer(event.getPlayer());

                if (!LandSignListener.checkAdminPermission(player)) {
                    event.setCancelled(true);
                    return;
                }

                // The board is removed before the break completes; other plugins at later
                // priorities can still cancel the break, but the board stays removed.
                board.remove();
                Messages.getInstance().send(event.getPlayer(), "You successfully removed this leaderboard sign.");
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockBurn(final BlockBurnEvent event) {
        // Burns without a known igniting block are left alone, because the world lookup below uses
        // the igniting block's world.
        final Block test = event.getIgnitingBlock();

        if (test == null) {
            return;
        }

        final LandWorldImpl world = ListenerUtil.getWorld(test.getWorld());

        if (world == null) {
            return;
        }

        final Block block = event.getBlock();
        final AbstractArea landArea = world.getRegionAt(block.getLocation());

        // In wilderness only the world's FIRE_SPREAD natural flag matters.
        if (landArea == null) {
            if (!world.isNaturalFlagSet(Flags.FIRE_SPREAD)) {
                event.setCancelled(true);
            }
        } else if (!landArea.hasNaturalFlag(Flags.FIRE_SPREAD)) {
            event.setCancelled(true);
        } else {
            // With FIRE_SPREAD allowed in the burning area, the fire must still come from inside
            // that same area; fire reaching in from wilderness or from another area is cancelled.
            final AbstractArea ignitingArea;
            ignitingArea = ListenerUtil.getAreaAt(test.getLocation());

            if (ignitingArea == null || !ignitingArea.equals(landArea)) {
                event.setCancelled(true);
            } else if (landArea.getAreaAt(block) != null) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockDispense(final BlockDispenseEvent event) {
        final Block block = event.getBlock();
        final LandWorldImpl world = ListenerUtil.getWorld(block.getWorld());

        if (world == null) {
            return;
        }

        // Horizontal and vertical faces look one block ahead. A dispenser at x = 100 facing EAST
        // is checked at x = 101. Any other face skips every check, including the hopper minecart
        // step.
        final BlockFace face = ((Directional) block.getBlockData()).getFacing();
        // Copies of the dispenser coordinates that the switch below moves one step in the facing
        // direction.
        int x = block.getX();
        int y = block.getY();
        int z = block.getZ();

        switch (face) {
            case UP:
                ++y;
                break;
            case DOWN:
                --y;
                break;
            case EAST:
                ++x;
                break;
            case WEST:
                --x;
                break;
            case NORTH:
                --z;
                break;
            case SOUTH:
                ++z;
                break;
            default:
                return;
        }

        // Looks up the area at the target position one block ahead of the dispenser, not at the
        // dispenser itself.
        final AbstractArea region = world.getRegionAt(x, y, z);

        if (region == null) {
            // Wilderness target: TNT and fire charges are always blocked, water and lava buckets
            // only when the world does not set WATERFLOW_ALLOW; none of this applies while
            // world.isChunkLoaded reports the dispenser's own chunk as not loaded.
            final Material type = event.getItem().getType();

            if (type == Material.TNT || type == Material.FIRE_CHARGE || ((type == Material.WATER_BUCKET || type == Material.LAVA_BUCKET) && !world.isNaturalFlagSet(Flags.WATERFLOW_ALLOW))) {
                if (world.isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
                    event.setCancelled(true);

                    // The dispenser itself is broken and dropped 250 ms later, so it stops firing
                    // at this spot.
                    ProtectionListener.this.scheduleDelayedRemoval(block, block.getType());
                    return;
                }
            }
        } else {
            // Inside an area the dispense is allowed only when that area accepts actions coming
            // from the dispenser's own area, which is null when the dispenser stands in
            // wilderness.
            if (region.acceptsFrom(world.getRegionAt(block.getLocation()))) {
            } else {
                event.setCancelled(true);

                ProtectionListener.this.scheduleDelayedRemoval(block, block.getType());
                return;
            }
        }

        // Only reached when the dispense was allowed. It copies the placer stored on the dispenser
        // into the static EntityProtectionListener.pendingPlacerId.
        if (event.getItem().getType() == Material.HOPPER_MINECART) {
            // The value was written by canPlaceBlock through EntityProtectionListener.setPlacer
            // when a player placed this dispenser.
            EntityProtectionListener.pendingPlacerId = EntityProtectionListener.getPlacer((PersistentDataHolder) block.getState());
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockFade(final BlockFadeEvent event) {
        final Block block = event.getBlock();
        final Material type = block.getType();

        // Only snow, snow blocks and ice-tagged blocks are checked; every other fading block
        // passes unchecked.
        if (type != Material.SNOW && type != Material.SNOW_BLOCK && !Tag.ICE.isTagged(type)) {
            return;
        }

        // The natural SNOW_MELT flag at the block decides, whether the position is in an area or
        // in wilderness.
        if (!ListenerUtil.isNaturalFlagSet(block.getLocation(), Flags.SNOW_MELT)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockFertilize(final BlockFertilizeEvent event) {
        final Player player = event.getPlayer();

        // Fertilizing without a player, such as bone meal from a dispenser, is not checked here.
        if (player == null) {
            return;
        }

        final Block block = event.getBlock();
        final LandPlayerBase landPlayer = ListenerUtil.getLandPlayer(player);

        // The clicked block must pass BLOCK_PLACE first; if it does, every block the growth would
        // change is checked on its own and denied ones are dropped from the list, so growth can be
        // partial across a border.
        if (!ListenerUtil.checkRoleFlag(landPlayer, block.getLocation(), block.getType(), Flags.BLOCK_PLACE, true)) {
            event.setCancelled(true);
        } else {
            final List<BlockState> blocks = event.getBlocks();
            // Denial messages are only sent when at most one block changes; with, say, 20 changed
            // blocks a single border could otherwise produce 20 messages.
            final boolean notify = blocks.size() < 2;

            blocks.removeIf(state -> !ListenerUtil.checkRoleFlag(landPlayer, state.getLocation(), state.getType(), Flags.BLOCK_PLACE, notify));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockFromTo(final BlockFromToEvent event) {
        // getToBlock is passed as the first argument, the destination, and getBlock as the source,
        // so canFlow checks the area the liquid or dragon egg moves into.
        if (!canFlow(event.getToBlock(), event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockGrow(final BlockGrowEvent event) {
        // Only materials in PLANTS are checked, against the natural PLANT_GROWTH flag at the
        // growing block.
        if (BlockMaterialSets.PLANTS.contains(event.getBlock().getType())) {
            if (!ListenerUtil.isNaturalFlagSet(event.getBlock().getLocation(), Flags.PLANT_GROWTH)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockIgnite(final BlockIgniteEvent event) {
        final LandWorldImpl world = ListenerUtil.getWorld(event.getBlock().getWorld());

        if (world == null) {
            return;
        }

        final Entity entity = event.getIgnitingEntity();

        if (entity != null) {
            // A player igniting needs the BLOCK_IGNITE role flag at the block; any other igniting
            // entity needs ENTITY_GRIEFING there.
            if (entity.getType() == EntityType.PLAYER) {
                final Block block = event.getBlock();
                final LandPlayerBase player = ListenerUtil.getLandPlayer((Player) entity);
                if (!ListenerUtil.checkRoleFlag(player, block.getLocation(), block.getType(), Flags.BLOCK_IGNITE, true)) {
                    event.setCancelled(true);
                    return;
                }
            } else if (!ListenerUtil.isNaturalFlagSet(event.getBlock().getLocation(), Flags.ENTITY_GRIEFING)) {
                event.setCancelled(true);
                return;
            }
        } else {
            // Fire spreading from a block: in wilderness only the world's FIRE_SPREAD flag
            // decides.
            final Block fromBlock = event.getIgnitingBlock();

            if (fromBlock != null) {
                final AbstractArea region = world.getRegionAt(event.getBlock().getLocation());
                if (region == null) {
                    if (!world.isNaturalFlagSet(Flags.FIRE_SPREAD)) {
                        event.setCancelled(true);
                        return;
                    }
                } else if (fromBlock.getType() == Material.DISPENSER) {
                    UUID uuid = EntityProtectionListener.getPlacerOrServer((PersistentDataHolder) fromBlock.getState());
                    OnlineLandPlayer landPlayer = ListenerUtil.getPlayerData(uuid);
                    // The role-flag check with an online player passes false as its last argument,
                    // so no denial message is sent for dispenser fire.
                    boolean has = landPlayer != null ? region.hasRoleFlag(landPlayer, Flags.BLOCK_IGNITE, null, false) : region.hasRoleFlag(uuid, Flags.BLOCK_IGNITE);

                    if (!has) {
                        event.setCancelled(true);
                        return;
                    }
                } else {
                    // Ordinary spread into an area needs FIRE_SPREAD there and must start in the
                    // same area as the target block.
                    if (!region.hasNaturalFlag(Flags.FIRE_SPREAD) || !region.equals(world.getRegionAt(event.getIgnitingBlock().getLocation()))) {
                        event.setCancelled(true);
                        return;
                    }
                }
            } else {
                // No igniting entity and no igniting block: lightning follows ENTITY_GRIEFING,
                // explosions TNT_GRIEFING and every other cause FIRE_SPREAD, each at the target
                // block.
                switch (event.getCause()) {
                    case LIGHTNING:
                        if (!world.hasNaturalFlag(event.getBlock().getLocation(), Flags.ENTITY_GRIEFING)) {
                            event.setCancelled(true);
                            return;
                        }

                        break;
                    case EXPLOSION:
                        if (!world.hasNaturalFlag(event.getBlock().getLocation(), Flags.TNT_GRIEFING)) {
                            event.setCancelled(true);
                            return;
                        }

                        break;
                    default:
                        if (!world.hasNaturalFlag(event.getBlock().getLocation(), Flags.FIRE_SPREAD)) {
                            event.setCancelled(true);
                            return;
                        }

                        break;
                }
            }
        }

        // Reached only when no branch above cancelled; even then fire is never allowed on a
        // registered land block.
        final LandContainer chunk = ListenerUtil.getChunk(event.getBlock().getLocation());
        if (chunk != null && chunk.hasLandBlockAt(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonExtend(final BlockPistonExtendEvent event) {
        // Both directions share checkPistonMove; only extension shifts the checked positions by
        // the piston's direction.
        this.checkPistonMove(event, true, event.getBlocks());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonRetract(final BlockPistonRetractEvent event) {
        this.checkPistonMove(event, false, event.getBlocks());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockPlace(final BlockPlaceEvent event) {
        final Block block = event.getBlockPlaced();

        // canPlaceBlock may already have consumed the item and started a claim while returning
        // false, so this cancel only stops the vanilla placement.
        if (!canPlaceBlock(event.getPlayer(), ListenerUtil.getWorld(block.getWorld()), block, event.getItemInHand())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockSpread(final BlockSpreadEvent event) {
        final BlockState newState = event.getNewState();

        if (newState.getType() == Material.GRASS_BLOCK) {
            // grass spread is not checked here
            return;
        }

        // The event block is the one being changed; getSource is where the spread comes from.
        final Block block = event.getBlock();

        final LandWorldImpl world = ListenerUtil.getWorld(block.getWorld());

        if (world == null) {
            return;
        }

        final AbstractArea region = world.getRegionAt(block.getLocation());

        // In wilderness only plant spread is checked, against the world's PLANT_GROWTH flag; other
        // spreads such as fire or mycelium are left alone here.
        if (region == null) {
            if (BlockMaterialSets.PLANTS.contains(newState.getType())) {
                if (!world.isNaturalFlagSet(Flags.PLANT_GROWTH)) {
                    event.setCancelled(true);
                }
            }
        } else {
            // The source area may be null when spreading in from wilderness; acceptsFrom
            // decides that case.
            if (!region.acceptsFrom(ListenerUtil.getAreaAt(event.getSource().getLocation()))) {
                event.setCancelled(true);
            } else if (BlockMaterialSets.PLANTS.contains(newState.getType())) {
                // A spread accepted from its source area still needs PLANT_GROWTH in the target
                // area when the new block is a plant.
                if (!region.hasNaturalFlag(Flags.PLANT_GROWTH)) {
                    event.setCancelled(true);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onHangingPlace(final HangingPlaceEvent event) {
        final Player player = event.getPlayer();

        // Hanging entities placed without a player are not checked.
        if (player == null) {
            return;
        }

        final Block block = event.getBlock();
        final LandPlayerBase landPlayer = ListenerUtil.getLandPlayer(player);

        // The check uses the block the hanging entity is placed against, with that block's
        // material.
        if (!ListenerUtil.checkRoleFlag(landPlayer, block.getLocation(), block.getType(), Flags.BLOCK_PLACE, true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onLeavesDecay(final LeavesDecayEvent event) {
        // Worlds without land data are skipped; otherwise LEAF_DECAY at the leaf position decides,
        // in an area or in wilderness.
        final LandWorldImpl world = ListenerUtil.getWorld(event.getBlock().getWorld());

        if (world == null) {
            return;
        }

        if (!world.hasNaturalFlag(event.getBlock().getLocation(), Flags.LEAF_DECAY)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlayerHarvestBlock(final PlayerHarvestBlockEvent event) {
        // Covers right-click harvesting that leaves the block in place, checked with HARVEST for
        // the harvested material.
        final Block block = event.getHarvestedBlock();
        final LandWorldImpl world = ListenerUtil.getWorld(block.getWorld());

        if (world == null) {
            return;
        }

        if (!world.hasRoleFlag(event.getPlayer(), block.getLocation(), Flags.HARVEST, block.getType(), true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockMultiPlace(final BlockMultiPlaceEvent event) {
        final Block block = event.getBlockPlaced();

        // Only getBlockPlaced is checked, not the other positions the multi-block placement
        // covers.
        if (!canPlaceBlock(event.getPlayer(), ListenerUtil.getWorld(block.getWorld()), block, event.getItemInHand())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlayerInteract(final PlayerInteractEvent event) {
        final Action action = event.getAction();
        final Block block = event.getClickedBlock();

        // Clicks in the air carry no block and are ignored.
        if (block == null) {
            return;
        }

        final LandWorldImpl world = ListenerUtil.getWorld(block.getWorld());

        if (world == null) {
            return;
        }

        final LandPlayerBase landPlayer = ListenerUtil.getLandPlayer(event.getPlayer());

        if (action == Action.RIGHT_CLICK_BLOCK) {
            final Material type = block.getType();
            // Ender chests are never gated here.
            if (type == Material.ENDER_CHEST) {
                return;
            }

            // Signs: a registered land block on the sign handles the click itself; otherwise only
            // applying an item from SIGN_DECORATIONS is checked, as BLOCK_PLACE, and plain clicks
            // on signs pass.
            if (Tag.SIGNS.isTagged(type)) {
                final LandContainer landChunk = world.getChunk(block.getX() >> 4, block.getZ() >> 4);
                if (landChunk != null) {
                    final AbstractLandBlock landBlock = landChunk.getLandBlockAt(block);
                    if (landBlock != null) {
                        landBlock.onInteract(event);
                        return;
                    }
                }

                final ItemStack item = event.getItem();

                if (item != null && BlockMaterialSets.SIGN_DECORATIONS.contains(item.getType())) {
                    // trying to apply a decoration to a sign
                    if (landChunk != null) {
                        final AbstractArea area = landChunk.getAreaAt(block.getLocation());

                        // An area was found, so it alone decides and the wilderness check below is
                        // skipped.
                        if (area != null) {
                            if (!area.checkRoleFlag(landPlayer, Flags.BLOCK_PLACE, block.getType(), true)) {
                                event.setCancelled(true);
                            }

                            return;
                        }
                    }

                    // No area: the chunk is unclaimed or the position lies outside every area, so
                    // wilderness rules apply.
                    if (!world.hasWildernessRoleFlag(landPlayer, block.getLocation(), Flags.BLOCK_PLACE, true)) {
                        event.setCancelled(true);
                    }
                }
            } else {
                @Nullable final ItemStack item = event.getItem();
                // Flags.getInteract picks the interaction flag from the clicked block and held
                // item; null means no flag applies and the held item decides what is checked.
                @Nullable final RoleFlag flag = Flags.getInteract(block, item);

                if (flag == null) {
                    if (item != null) {
                        final Material material = item.getType();
                        // Beds are block items, so they are checked here as BLOCK_PLACE at the
                        // clicked block before the isBlock shortcut below would let them through.
                        if (Tag.BEDS.isTagged(material)) {
                            if (!world.hasRoleFlagAt(landPlayer, block.getLocation(), block.getType(), Flags.BLOCK_PLACE, true)) {
                                event.setCancelled(true);
                            }

                            return;
                        }

                        // Other block items are left to BlockPlaceEvent, which runs canPlaceBlock.
                        if (material.isBlock()) {
                            return;
                        }

                        // Armor stands and end crystals become entities, so no BlockPlaceEvent
                        // follows and they are checked here, with no material.
                        if (material == Material.ARMOR_STAND || material == Material.END_CRYSTAL) {
                            // checked at the position above the clicked block
                            if (!world.hasRoleFlagAt(landPlayer, block.getRelative(BlockFace.UP).getLocation(), (Material) null, Flags.BLOCK_PLACE, true)) {
                                event.setCancelled(true);
                            }

                            return;
                        }

                        // placing a vehicle
                        if (material == Material.MINECART || material == Material.TNT_MINECART || Tag.ITEMS_BOATS.isTagged(material)) {
                            // Vehicles are checked at the clicked block with VEHICLE_USE rather
                            // than BLOCK_PLACE.
                            if (!world.hasRoleFlagAt(landPlayer, block.getLocation(), (Material) null, Flags.VEHICLE_USE, true)) {
                                event.setCancelled(true);
                            }

                            return;
                        }

                        // Items and tools in the AREA_ACCESS sets need access to the area rather
                        // than a role flag; when no area is found the click is allowed.
                        if (BlockMaterialSets.AREA_ACCESS_ITEMS.contains(material) || BlockMaterialSets.AREA_ACCESS_TOOLS.contains(material)) {
                            final AbstractArea area = world.getRegionAt(block.getLocation());

                            if (area != null && !area.hasAccess(landPlayer.getPlayer())) {
                                // The denial names both the land and the area, each with its
                                // colour formatting.
                                landPlayer.sendMessage("general.noaccess.area", new String[]{"{land}", "{area}"}, new String[]{area.getLand().getColorName(), area.getColorName()});
                                event.setCancelled(true);
                            }

                            return;
                        }
                    }

                    // Everything else without a flag only reaches a land block at the position
                    // through its onInteract hook.
                    this.handleBlockInteract(event, block, world);
                    return;
                } else if (flag == Flags.INTERACT_CONTAINER && block.getType() == Material.LECTERN) {
                    // lecterns are handled in PlayerTakeLecternBookEvent
                    return;
                }

                // With a flag: an unclaimed chunk uses wilderness role flags; in a claimed chunk a
                // land block handles the click, otherwise the area checks the flag. A
                // claimed-chunk position outside every area is not checked.
                final LandContainer chunk = world.getChunk(block.getX() >> 4, block.getZ() >> 4);

                if (chunk == null) {
                    if (!world.hasWildernessRoleFlag(landPlayer, block.getLocation(), flag, true)) {
                        event.setCancelled(true);
                    }
                } else {
                    final AbstractArea area = chunk.getAreaAt(block.getX(), block.getY(), block.getZ());

                    if (area != null) {
                        final AbstractLandBlock landBlock = chunk.getLandBlockAt(block);

                        if (landBlock != null) {
                            landBlock.onInteract(event);
                        } else if (!area.checkRoleFlag(landPlayer, flag, type, true)) {
                            event.setCancelled(true);
                        }
                    }
                }
            }
        } else if (action == Action.PHYSICAL) {
            // Stepping on blocks: farmland trampling, redstone ore, turtle eggs (checked as
            // BLOCK_BREAK) and pressure plates or tripwire; anything else returns unchecked.
            final Material type = block.getType();
            RoleFlag flag;
            boolean breaking = false;

            switch (type) {
                case FARMLAND:
                    flag = Flags.TRAMPLE_FARMLAND;
                    break;
                case REDSTONE_ORE:
                    flag = Flags.INTERACT_MECHANISM;
                    break;
                case TURTLE_EGG:
                    breaking = true;
                    flag = Flags.BLOCK_BREAK;
                    break;
                default:
                    if (Tag.PRESSURE_PLATES.isTagged(type) || type == Material.TRIPWIRE) {
                        flag = Flags.INTERACT_MECHANISM;
                        break;
                    }

                    return;
            }

            // breaking is passed as the final argument and is true only for turtle eggs.
            if (!world.hasRoleFlagAt(landPlayer, block.getLocation(), type, flag, breaking)) {
                event.setCancelled(true);
            }
        } else if (action == Action.LEFT_CLICK_BLOCK) {
            // A left click first goes to the player's block selection; when selectBlock returns
            // true the click is cancelled so the block is not hit.
            if (landPlayer.selectBlock(block)) {
                event.setCancelled(true);
                return;
            }

            final Material type = block.getType();

            // Left-clicking a dragon egg moves it, so it needs INTERACT_GENERAL; other left clicks
            // only reach land blocks.
            if (type == Material.DRAGON_EGG) {
                if (!world.hasRoleFlag(landPlayer, block.getLocation(), Flags.INTERACT_GENERAL, Material.DRAGON_EGG, true)) {
                    event.setCancelled(true);
                }
            } else {
                this.handleBlockInteract(event, block, world);
            }
        }
    }

    /**
     * Forwards the interaction to a land block registered at the position, if any; no flag is
     * checked and nothing is cancelled here, so the land block alone decides.
     */
    private void handleBlockInteract(final PlayerInteractEvent event, final Block block, final LandWorldImpl world) {
        final LandContainer chunk = world.getChunk(block.getX() >> 4, block.getZ() >> 4);

        if (chunk != null) {
            final AbstractLandBlock landBlock = chunk.getLandBlockAt(block);

            if (landBlock != null) {
                landBlock.onInteract(event);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerTakeLecternBook(final PlayerTakeLecternBookEvent event) {
        final LandPlayerBase landPlayer = ListenerUtil.getLandPlayer(event.getPlayer());
        // Right clicks on lecterns return early in onPlayerInteract, so taking the book is gated
        // here with INTERACT_CONTAINER and no material.
        if (!ListenerUtil.checkRoleFlag(landPlayer, event.getLectern().getLocation(), (Material) null, Flags.INTERACT_CONTAINER, true)) {
            event.setCancelled(true);

            // "close" lectern
            event.getPlayer().getOpenInventory().close();
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPortalCreate(final PortalCreateEvent event) {
        final PortalCreateEvent.CreateReason createReason = event.getReason();

        // Portals lit with fire and the end exit platform are not checked.
        if (createReason == PortalCreateEvent.CreateReason.FIRE || createReason == PortalCreateEvent.CreateReason.END_PLATFORM) {
            return;
        }

        final LandWorldImpl world = ListenerUtil.getWorld(event.getWorld());

        if (world == null) {
            return;
        }

        final Entity entity = event.getEntity();

        if (entity != null && entity.getType() == EntityType.PLAYER) {
            // cancel if a portal block would be placed in an area the player may not build in or enter
            final Player player = (Player) entity;
            // Players whose data is not loaded skip the check entirely.
            final OnlineLandPlayer landPlayer = ListenerUtil.getPlayerData(player.getUniqueId());

            if (landPlayer == null) {
                return;
            }

            for (BlockState block : event.getBlocks()) {
                // Air entries place nothing and are skipped.
                if (block.getType() == Material.AIR) {
                    continue;
                }

                // Blocks outside any area found by getLoadedRegionAt are skipped, so only area
                // positions can deny the portal.
                final AbstractArea landArea = world.getLoadedRegionAt(block.getX(), block.getY(), block.getZ());

                if (landArea == null) {
                    continue;
                }

                // One denied block cancels the whole portal; the player needs both BLOCK_PLACE and
                // the right to enter the area.
                if (!landArea.checkRoleFlag(landPlayer, Flags.BLOCK_PLACE, (Material) null, true) || !landArea.canEnter(landPlayer, true)) {
                    event.setCancelled(true);
                    break;
                }
            }
        } else {
            // Without a player, any non-air block landing in a chunk for which world.hasChunk is
            // true cancels the portal, regardless of flags.
            for (BlockState block : event.getBlocks()) {
                if (block.getType() == Material.AIR) {
                    continue;
                }

                if (world.hasChunk(block.getX() >> 4, block.getZ() >> 4)) {
                    event.setCancelled(true);
                    break;
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onStructureGrow(final StructureGrowEvent event) {
        final LandWorldImpl world = ListenerUtil.getWorld(event.getWorld());

        if (world == null) {
            return;
        }

        // Checked in two stages: the growth origin must allow PLANT_GROWTH, then each generated
        // block is filtered.
        AbstractArea mainArea = world.getRegionAt(event.getLocation());

        if (mainArea == null) {
            if (!world.isNaturalFlagSet(Flags.PLANT_GROWTH)) {
                event.setCancelled(true);
                return;
            }
        } else {
            if (!mainArea.hasNaturalFlag(Flags.PLANT_GROWTH)) {
                event.setCancelled(true);
                return;
            }
        }

        final Player player = event.getPlayer();
        // The player is present when growth was started by hand, such as with bone meal; natural
        // growth has none.
        final LandPlayerBase landPlayer = player == null ? null : ListenerUtil.getLandPlayer(player);

        final Iterator<BlockState> iterator = event.getBlocks().iterator();

        while (iterator.hasNext()) {
            final BlockState state = iterator.next();
            final AbstractArea area = world.getRegionAt(state.getLocation());

            // Generated blocks in wilderness need the world's PLANT_GROWTH flag.
            if (area == null) {
                if (!world.isNaturalFlagSet(Flags.PLANT_GROWTH)) {
                    iterator.remove();
                }
            } else {
                // With a player, each block in an area needs that player's BLOCK_PLACE, checked
                // without messages; natural growth may only place into the origin area, and only
                // where it allows PLANT_GROWTH.
                if (landPlayer != null) {
                    if (!area.checkRoleFlag(landPlayer, Flags.BLOCK_PLACE, (Material) null, false)) {
                        iterator.remove();
                    }
                } else if (!area.equals(mainArea) || !area.hasNaturalFlag(Flags.PLANT_GROWTH)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * For a block at x and the second coordinate (the caller passes the block's z as y), checks
     * the neighbours one block away along each axis; when a neighbour lies in another chunk, that
     * chunk must belong to land, or false is returned. Example: x = 15 is in chunk 0 and x + 1 =
     * 16 is in chunk 1, so chunk (1, chunkZ) must be owned by land, while x - 1 = 14 stays in
     * chunk 0 and is skipped. Blocks not on a chunk edge have no such neighbours and return true.
     */
    private boolean isEdgeOwnedBy(final World world, final ClaimedLand land, final int x, final int y) {
        int currentX = x;
        int currentZ = y;

        int chunkX = currentX >> 4;
        int chunkZ = currentZ >> 4;

        boolean checkX = true;

        for (int axis : new int[]{currentX, currentZ}) {
            final int chunk = checkX ? chunkX : chunkZ;

            for (int neighbor : new int[]{1, -1}) {
                final int neighborChunk = (axis + neighbor) >> 4;
                if (neighborChunk != chunk) {
                    // the neighbor block lies in another chunk
                    if (checkX) {
                        if (!land.equals(ListenerUtil.getLandInChunk(world, neighborChunk, chunkZ))) {
                            return false;
                        }
                    } else if (!land.equals(ListenerUtil.getLandInChunk(world, chunkX, neighborChunk))) {
                        return false;
                    }
                }
            }

            // The first loop pass tests the x axis, the second the z axis.
            checkX = false;
        }

        return true;
    }

    // breaks the block shortly after and drops it as an item
    private void scheduleDelayedRemoval(final Block block, final Material material) {
        // Runs on the location's scheduler 250 ms later; the block is removed only if it still has
        // the given material, so a block changed meanwhile is left alone. The explosion has power
        // 0, giving the effect without destroying anything, and one item of the material is
        // dropped.
        LandsLogger.getScheduler().runTaskAtLocationLater(block.getLocation(), () -> {
            final Location location = block.getLocation();
            final World world = location.getWorld();

            if (location.getBlock().getType() == material) {
                world.createExplosion(location, 0.0F);

                location.getBlock().setType(Material.AIR);
                world.dropItem(location, new ItemStack(material));
            }
        }, 250, TimeUnit.MILLISECONDS);
    }

    /**
     * eventBlock is the destination and block the source. A dragon egg is refused when
     * world.isChunkLoaded reports its source chunk as not loaded and the destination chunk as
     * loaded. A wilderness destination accepts flow when the source chunk is reported not loaded
     * or the world sets WATERFLOW_ALLOW; an area destination needs WATERFLOW_ALLOW there or a
     * source in the same area.
     */
    private boolean canFlow(final Block eventBlock, final Block block) {
        LandWorldImpl world = ListenerUtil.getWorld(eventBlock.getWorld());

        if (world == null) {
            return true;
        }

        if (block.getType() == Material.DRAGON_EGG) {
            if (!world.isChunkLoaded(block.getX() >> 4, block.getZ() >> 4) && world.isChunkLoaded(eventBlock.getX() >> 4, eventBlock.getZ() >> 4)) {
                return false;
            }
        }

        final AbstractArea area;
        area = world.getRegionAt(eventBlock.getLocation());

        if (area == null) {
            return !world.isChunkLoaded(block.getChunk().getX(), block.getChunk().getZ()) || world.isNaturalFlagSet(Flags.WATERFLOW_ALLOW);
        }

        // make sure they are in the same land!
        return area.hasNaturalFlag(Flags.WATERFLOW_ALLOW) || area.equals(world.getRegionAt(block.getLocation()));
    }

    /**
     * Returns whether vanilla placement may go ahead. Camp, claim-block and capture-flag items are
     * handled entirely here and always return false, since they consume the item themselves; camp
     * and claim-block actions finish asynchronously. Unmarked items go through the role-flag
     * checks: wilderness BLOCK_PLACE plus a double-chest check, or PLANT or BLOCK_PLACE inside an
     * area. An allowed dispenser records the placer's UUID.
     */
    private boolean canPlaceBlock(final Player player, final LandWorldImpl world, final Block block, final ItemStack itemStack) {
        final Location location = block.getLocation();
        // world is null for worlds without land data; then region is null, only marked items are
        // handled, and unmarked blocks reach the dispenser step and return true.
        final AbstractArea region = world == null ? null : world.getRegionAt(block.getLocation());
        final @Nullable ItemType itemType = getItemType(itemStack);

        if (region == null) {
            if (itemType != null) {
                switch (itemType) {
                    case CAMP: {
                        if (world == null) {
                            ListenerUtil.getLandPlayer(player).sendMessage("general.input.world-disabled", new String[]{"{input}"}, new String[]{block.getWorld().getName()});
                            return false;
                        }

                        final LandPlayerBase landPlayer = ListenerUtil.getLandPlayer(player);

                        // tryStartAction registers the CREATE_CAMP action; when failed(landPlayer)
                        // reports a failure nothing is consumed.
                        if (landPlayer.tryStartAction(ActionType.CREATE_CAMP).failed(landPlayer)) {
                            return false;
                        }

                        // The clone is taken before the stack is reduced by one, so the meta and a
                        // refund copy remain available after the amount changes.
                        final ItemStack copy = itemStack.clone();
                        itemStack.setAmount(itemStack.getAmount() - 1);

                        final LandsConfig config = LandsConfig.getInstance();

                        // The camp radius comes from the item's "radius" key, falling back to the
                        // config value camp.radius. On completion a false result returns one copy
                        // of the item, an exception is only logged without refund, and
                        // setCurrentAction is called with CREATE_CAMP in every case.
                        CreateCampCommand.createCamp(landPlayer, block.getLocation(), null, Objects.requireNonNull(copy.getItemMeta(), "item has no itemmeta").getPersistentDataContainer().getOrDefault(config.getKey("radius"), PersistentDataType.INTEGER, config.getInt("camp.radius")), NameRules.DEFAULT).handle((result, t) -> {
                            if (t == null) {
                                if (!result) {
                                    // give player back the item because it wasn't claimed.
                                    ItemUtil.giveItem(player.getInventory(), copy, 1);
                                }
                            } else {
                                LandsLogger.logError("Failed to handle camp claim", t);
                            }

                            landPlayer.setCurrentAction(ActionType.CREATE_CAMP);
                            return null;
                        });

                        // false cancels the vanilla placement; the item was already reduced by one
                        // above.
                        return false;
                    }
                    case CLAIM_BLOCK: {
                        // With land.claimblock.only-owner set, the owner uuid read from the item
                        // through getOwner must equal the placer's, or placement is refused with
                        // that owner's cached name.
                        if (LandsConfig.getInstance().getBoolean("land.claimblock.only-owner")) {
                            UUID uuid = Lands.getPlugin().getVersion().getOwner(itemStack.getItemMeta(), player.getUniqueId());

                            if (!uuid.equals(player.getUniqueId())) {
                                ListenerUtil.getLandPlayer(player).sendMessage("noaccess.claimblock", new String[]{"{player}"}, new String[]{LandsLogger.getInstance().getNameCache().getName(uuid)});
                                return false;
                            }
                        }

                        // The claim world is resolved from the player's world through the
                        // database, not from the world argument.
                        final LandWorldImpl claimWorld = Lands.getPlugin().getDatabase().getWorld(player.getWorld());

                        if (claimWorld == null) {
                            ListenerUtil.getLandPlayer(player).sendMessage("general.input.world-disabled", new String[]{"{input}"}, new String[]{player.getWorld().getName()});
                            return false;
                        }

                        final LandPlayerBase landPlayer = ListenerUtil.getLandPlayer(player);

                        if (landPlayer.tryStartAction(ActionType.CLAIM).failed(landPlayer)) {
                            return false;
                        }

                        final ItemStack copy = itemStack.clone();
                        itemStack.setAmount(itemStack.getAmount() - 1);

                        // Claims at the placed location asynchronously. The item is returned when
                        // result.handle reports failure or the value is not SUCCESS; otherwise an
                        // anvil sound and flame effect play. Exceptions are only logged, and
                        // setCurrentAction is called with CLAIM in every case.
                        ClaimCommand.claimLocation(ListenerUtil.getLandPlayer(player), claimWorld, location, null, 0, ClaimCommand.ClaimSource.CLAIM_BLOCK, null).handle((result, t) -> {
                            if (t == null) {
                                if (!result.handle(ListenerUtil.getLandPlayer(player)) || result.getValue() != ClaimResult.SUCCESS) {
                                    ItemUtil.giveItem(player.getInventory(), copy, 1);
                                } else {
                                    player.playSound(location, Sound.BLOCK_ANVIL_USE, 0.5F, 1);
                                    player.playEffect(location, Effect.MOBSPAWNER_FLAMES, null);
                                }
                            } else {
                                LandsLogger.logError("Failed to handle claimblock claim", t);
                            }

                            landPlayer.setCurrentAction(ActionType.CLAIM);
                            return null;
                        });

                        return false;
                    }
                    case CAPTURE_FLAG: {
                        // Capture flags can never be placed in wilderness.
                        ListenerUtil.getLandPlayer(player).sendMessage("wars.capture.place.wilderness");
                        return false;
                    }
                    // Any other marked item type is allowed at once, skipping the wilderness
                    // checks and the dispenser placer step.
                    default:
                        return true;
                }
            }

            if (world != null) {
                final LandPlayerBase landPlayer = ListenerUtil.getLandPlayer(player);

                // Plain placement in wilderness needs the wilderness BLOCK_PLACE role flag.
                if (!world.hasWildernessRoleFlag(landPlayer, block.getLocation(), Flags.BLOCK_PLACE, true)) {
                    return false;
                }

                final Material type = block.getType();
                if (type == Material.CHEST || type == Material.TRAPPED_CHEST) {
                    // +2 because we need the position where the second chest of a double chest may be
                    final Chest data = (Chest) block.getBlockData();
                    final BlockFace face = ItemUtil.getConnectedFace(data);

                    if (face != null) {
                        // cross land region check
                        final AbstractArea chestRegion = world.getRegionAt(block.getRelative(face).getRelative(face).getLocation());

                        // A connected chest reaching into an area requires INTERACT_CONTAINER
                        // there, so a wilderness chest cannot be joined to a chest inside an area
                        // without that right.
                        if (chestRegion != null && !chestRegion.checkRoleFlag(landPlayer, Flags.INTERACT_CONTAINER, null, true)) {
                            return false;
                        }
                    }
                }

                // Players who belong to no land and place a container get, when the config
                // reminder allows it, an introduction suggesting a claim; the full command names
                // the world and chunk, e.g. block x = 37, z = -5 gives chunk 2, -1.
                if (landPlayer.getLandSet().isEmpty() && (BlockMaterialSets.CONTAINERS.contains(type))) {
                    final LandsConfig config = LandsConfig.getInstance();

                    if (config.shouldRemindIntroduction(landPlayer, "container-placement")) {
                        final String[] text = {"{cmd}", "{fullcmd}"};
                        final String[] replacements = {"lands claim", "lands claim mlc " + world.getName() + " " + (block.getX() >> 4) + " " + (block.getZ() >> 4)};
                        landPlayer.sendIntroduction("container-placement", text, replacements);
                    }
                }
            }
        } else {
            if (itemType != null) {
                switch (itemType) {
                    case CAMP:
                    case CLAIM_BLOCK: {
                        // Inside an area, camp and claim-block items are refused as already
                        // claimed, naming the land found at the block.
                        ListenerUtil.getLandPlayer(player).sendMessage("claim.already", new String[]{"{land}"}, new String[]{ListenerUtil.getAreaAt(block.getLocation()).getLand().getColorName()});
                        return false;
                    }
                    case CAPTURE_FLAG: {
                        // A capture flag needs the area's land to be at war, and the placer must
                        // be on a war team that is neither neutral nor the land's own team.
                        final War war = region.getLand().getWar();

                        if (war == null) {
                            ListenerUtil.getLandPlayer(player).sendMessage("wars.capture.place.state", new String[]{"{land}"}, new String[]{region.getLand().getColorName()});
                            return false;
                        }

                        final WarTeam team = war.getTeam(ListenerUtil.getLandPlayer(player));

                        if (team == WarTeam.NEUTRAL || team == war.getTeam(region.getLand())) {
                            ListenerUtil.getLandPlayer(player).sendMessage("wars.capture.place.state", new String[]{"{land}"}, new String[]{region.getLand().getColorName()});
                            return false;
                        }

                        // chunk holds the land's container for this world (asserted non-null),
                        // which the checks below query with the block's chunk coordinates.
                        final LandContainer chunk = region.getLand().getContainer(world.getWorld());

                        final int chunkX = block.getX() >> 4;
                        final int chunkZ = block.getZ() >> 4;

                        assert chunk != null;
                        // Flags may only go in edge chunks of the land.
                        if (!chunk.isEdgeChunk(chunkX, chunkZ)) {
                            ListenerUtil.getLandPlayer(player).sendMessage("wars.capture.place.outskirts");
                            return false;
                        } else if (!chunk.getLandBlocksAt(LandBlockType.CAPTURE_FLAG, chunkX, chunkZ, false).isEmpty()) {
                            ListenerUtil.getLandPlayer(player).sendMessage("wars.capture.place.already");
                            new WildernessVisualization(ListenerUtil.getLandPlayer(player), chunk, player.getLocation(), false);
                            return false;
                        }

                        // The team's placed flags count against capture.max; a null collection
                        // counts as none placed.
                        final Collection<?> placed = war.getPlacedByTeam(team);
                        final Config config = Config.getInstance();

                        if (placed != null && placed.size() >= config.getInt("capture.max")) {
                            ListenerUtil.getLandPlayer(player).sendMessage("wars.capture.place.max", new String[]{"{max}"}, new String[]{String.valueOf(config.getInt("capture.max"))});
                            return false;
                        }

                        final MemberHolder memberHolder = war.getMemberHolder(team);
                        // Seconds since the team's last placement; e.g. a 300 s cooldown with 120
                        // s elapsed reports 180 s remaining.
                        final long placeCooldown = TimeFormatter.elapsed(memberHolder.getLastCaptureFlagPlacement(), "s");

                        if (placeCooldown < config.getLong("capture.place-cooldown")) {
                            ListenerUtil.getLandPlayer(player).sendMessage("wars.capture.place.cooldown", new String[]{"{time}"}, new String[]{TimeFormatter.format(ListenerUtil.getLandPlayer(player), config.getLong("capture.place-cooldown") - placeCooldown)});
                            return false;
                        }

                        int x = block.getX();
                        int y = block.getY();
                        int z = block.getZ();
                        final int min = config.getInt("capture.y.min");
                        final int max = config.getInt("capture.y.max");

                        // The y range from capture.y.min to capture.y.max is inclusive at both
                        // ends.
                        if (!(y >= min && y <= max)) {
                            ListenerUtil.getLandPlayer(player).sendMessage("wars.capture.place.y", new String[]{"{min}", "{max}"}, new String[]{String.valueOf(min), String.valueOf(max)});
                            return false;
                        }

                        // Every cross-chunk neighbour of the block must belong to the same land,
                        // as isEdgeOwnedBy checks.
                        if (!isEdgeOwnedBy(world.getWorld(), region.getLand(), x, z)) {
                            ListenerUtil.getLandPlayer(player).sendMessage("wars.capture.place.overlap");
                            return false;
                        }

                        final BlockPosition position = new BlockPosition(block.getWorld(), x, y, z);

                        // findCaptureChunks must find at least one chunk for the position, or
                        // placement is refused.
                        if (CaptureFlagBlock.findCaptureChunks(null, chunk, position).isEmpty()) {
                            ListenerUtil.getLandPlayer(player).sendMessage("wars.capture.place.region");
                            return false;
                        }

                        final CaptureFlagBlock captureFlag = new CaptureFlagBlock(chunk, position);

                        if (!captureFlag.isPositionFree(block.getX(), block.getY(), block.getZ())) {
                            ListenerUtil.getLandPlayer(player).sendMessage("wars.capture.place.space");
                            return false;
                        }

                        // When canBeRemoved is false the placement is refused without a message
                        // from this method.
                        if (!captureFlag.canBeRemoved()) {
                            return false;
                        }

                        // call API event
                        final LandBlockPlaceEvent calledEvent = new LandBlockPlaceEvent(ListenerUtil.getLandPlayer(player), captureFlag);

                        // A true result from callEvent stops the placement before anything is
                        // changed.
                        if (EventManager.callEvent(calledEvent)) {
                            return false;
                        }

                        // create it
                        captureFlag.removeBlocks(() -> captureFlag.getLandContainer().saveAndPublishToRedis());

                        // timer
                        ((AbstractMemberHolder) memberHolder).lastCaptureFlagPlacement = System.currentTimeMillis();

                        // remove blocks
                        ItemUtil.removeItem(player.getInventory(), itemStack);

                        // broadcast
                        final String[] placeholders = new String[]{"{player}", "{land}", "{world}", "{x}", "{y}", "{z}"};
                        // Values for the placeholders in the same order: player, land, world and
                        // the flag's x, y, z.
                        final String[] replacements = new String[]{player.getName(), chunk.getLand().getColorName(), position.world.getName(), String.valueOf(position.x), String.valueOf(position.y), String.valueOf(position.z)};

                        // Players of the placing team get the invader message and the opposing
                        // team the defender message, whichever side placed the flag.
                        if (team == WarTeam.ATTACKER) {
                            war.getAttacker().getOnlineLandPlayers().forEach(allyPlayer -> allyPlayer.sendMessage("wars.capture.place.invader", placeholders, replacements));
                            war.getDefender().getOnlineLandPlayers().forEach(enemy -> enemy.sendMessage("wars.capture.place.defender", placeholders, replacements));
                        } else {
                            war.getDefender().getOnlineLandPlayers().forEach(allyPlayer -> allyPlayer.sendMessage("wars.capture.place.invader", placeholders, replacements));
                            war.getAttacker().getOnlineLandPlayers().forEach(enemy -> enemy.sendMessage("wars.capture.place.defender", placeholders, replacements));
                        }

                        // The configured capture.place action runs for the online players of both
                        // sides at the placed location.
                        config.runAction(war.getAttacker().getOnlinePlayers(), location, "capture.place");
                        config.runAction(war.getDefender().getOnlinePlayers(), location, "capture.place");
                        // false keeps vanilla from placing the item; the flag's blocks are handled
                        // through removeBlocks.
                        return false;
                    }
                    default:
                        return true;
                }
            }

            final RoleFlag flag;

            // Inside an area, plants need PLANT and every other block BLOCK_PLACE.
            if (BlockMaterialSets.PLANTS.contains(block.getType())) {
                flag = Flags.PLANT;
            } else {
                flag = Flags.BLOCK_PLACE;
            }

            if (!region.hasRoleFlag(ListenerUtil.getLandPlayer(player), flag, block.getType(), true)) {
                return false;
            }
        }

        if (block.getType() == Material.DISPENSER) {
            // A dispenser placed by a player records that player's UUID in its persistent data;
            // update writes the state snapshot back so onBlockDispense and onBlockIgnite can read
            // it later.
            final Dispenser dispenser = (Dispenser) block.getState();

            EntityProtectionListener.setPlacer(dispenser, player.getUniqueId());
            dispenser.update();
        }

        return true;
    }

    /**
     * Applies the piston rules for one move. With no moved blocks the block right in front of the
     * piston is checked; otherwise each moved block's destination is. Every cancellation also
     * schedules the piston to be dropped as an item, sticky or not to match the event.
     */
    private void checkPistonMove(final BlockPistonEvent event, final boolean extended, final Collection<Block> moveBlocks) {
        final Block eventBlock = event.getBlock();
        final LandWorldImpl world = ListenerUtil.getWorld(eventBlock.getWorld());

        if (world == null) {
            return;
        }

        if (moveBlocks.isEmpty()) {
            final Block piston = eventBlock.getRelative(event.getDirection());
            final AbstractArea pistonArea = ListenerUtil.getAreaAt(piston.getLocation());

            // In wilderness the world's PISTON_GRIEFING flag decides.
            if (pistonArea == null) {
                if (!world.isNaturalFlagSet(Flags.PISTON_GRIEFING)) {
                    event.setCancelled(true);

                    this.scheduleDelayedRemoval(eventBlock, event.isSticky() ? Material.STICKY_PISTON : Material.PISTON);
                }
            } else {
                if (!pistonArea.hasNaturalFlag(Flags.PISTON_GRIEFING)) {
                    final AbstractArea eventBlockArea = ListenerUtil.getAreaAt(eventBlock.getLocation());

                    // A piston facing into an area without PISTON_GRIEFING is only allowed when it
                    // stands in an area whose land trusts the target land's owner.
                    if (eventBlockArea == null || !eventBlockArea.getLand().isTrusted(pistonArea.getLand().getOwnerUID())) {
                        event.setCancelled(true);

                        this.scheduleDelayedRemoval(eventBlock, event.isSticky() ? Material.STICKY_PISTON : Material.PISTON);
                        return;
                    }
                }

                // Reached when the move is allowed so far; checkPistonPush then tests the target
                // position inside that area.
                ProtectionListener.this.checkPistonPush(event, eventBlock, piston, pistonArea);
            }
        } else {
            final AbstractArea eventBlockArea = ListenerUtil.getAreaAt(eventBlock.getLocation());

            int offsetX = 0;
            int offsetY = 0;
            int offsetZ = 0;

            // Only extension shifts positions; on retract the offsets stay 0 and each block's
            // current position is checked.
            if (extended) {
                switch (event.getDirection()) {
                    case EAST:
                        offsetX = 1;
                        break;
                    case NORTH:
                        offsetZ = -1;
                        break;
                    case SOUTH:
                        offsetZ = 1;
                        break;
                    case UP:
                        offsetY = 1;
                        break;
                    case WEST:
                        offsetX = -1;
                        break;
                    case DOWN:
                        offsetY = -1;
                        break;

                    default:
                        return;
                }
            }

            for (final Block block : moveBlocks) {
                if (block.getType().isAir()) {
                    return;
                }

                // Destination example: extending EAST, a block at x = 10 is checked at x = 11.
                final AbstractArea otherArea = world.getRegionAt(block.getX() + offsetX, block.getY() + offsetY, block.getZ() + offsetZ);

                if (otherArea != null) {
                    // cross land region
                    if (!otherArea.equals(eventBlockArea) && !otherArea.hasNaturalFlag(Flags.PISTON_GRIEFING)) {
                        // does not match region of moved block & no piston damage flag
                        event.setCancelled(true);

                        this.scheduleDelayedRemoval(eventBlock, event.isSticky() ? Material.STICKY_PISTON : Material.PISTON);
                    } else {
                        ProtectionListener.this.checkPistonPush(event, eventBlock, block, otherArea);
                    }
                } else if (eventBlockArea != null && !world.isNaturalFlagSet(Flags.PISTON_GRIEFING)) {
                    // moved to wilderness
                    event.setCancelled(true);

                    this.scheduleDelayedRemoval(eventBlock, event.isSticky() ? Material.STICKY_PISTON : Material.PISTON);
                }
            }
        }
    }

    /**
     * When region.getAreaAt finds an area at the to block, the move is cancelled and the from
     * block is scheduled for removal as the piston material matching isSticky.
     */
    private void checkPistonPush(final BlockPistonEvent event, final Block from, final Block to, final AbstractArea region) {
        if (region.getAreaAt(to) != null) {
            // do not allow move to another area
            event.setCancelled(true);

            this.scheduleDelayedRemoval(from, event.isSticky() ? Material.STICKY_PISTON : Material.PISTON);
        }
    }
}
