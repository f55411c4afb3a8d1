/*
 * Guards player actions in claimed land and in the wilderness by checking role flags at the target
 * location, and cancels Bukkit events when a check fails. Most handlers follow one path: they
 * resolve the land player through LandUtil, pass a location and a flag to checkRoleFlag, and
 * cancel on false. Other handlers apply command blacklists based on trust and war state, keep
 * inventories on death where item pickup is denied, block teleports during a combat tag or into
 * areas the player cannot enter, and steer respawns to a land spawn. Static helpers also hand out
 * configured first-join items and announce newly registered flags.
 */
package me.selsarel.lands.listeners;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.items.custom.item.type.CustomItem;
import me.selsarel.lands.core.items.registry.builder.ItemRegistry;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.utils.EntityTypes;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.Lands;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.map.CombatTagImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.items.ItemType;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.util.ItemUtils;
import me.selsarel.lands.util.SpawnUtil.SpawnStatus;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.settings.LandsConfig;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fish;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class PlayerProtectionListener extends AbstractSignListener implements Listener {

    /**
     * Splits the command on single spaces and returns true when any blacklist entry's words equal,
     * ignoring case, the same number of leading command words. For example, entry {"home"} matches
     * "Home set", while entry {"warp","a"} does not match "warp" because the command has fewer
     * words than the entry. An empty list returns false without splitting.
     */
    private static boolean isBlacklisted(List<String[]> blacklist, String command) {
        if (!blacklist.isEmpty()) {
            String[] arguments = command.split(" ");
            for (String[] blacklisted : blacklist) {
                // the command matches if its leading arguments equal the blacklisted entry
                if (arguments.length >= blacklisted.length) {
                    boolean found = true;
                    // Because of the length check above, this loop runs over every word of the
                    // blacklisted entry.
                    for (int i = 0; i < Math.min(arguments.length, blacklisted.length); i++) {
                        if (!blacklisted[i].equalsIgnoreCase(arguments[i])) {
                            found = false;
                            break;
                        }
                    }

                    if (found) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sends the sender one message counting the flags from getOtherFlags and listing them in two
     * groups, role flags and other land flags. The message is built and sent on an async task five
     * seconds later. Nothing is scheduled when the collection is empty.
     */
    public static void notifyNewFlags(CommandSender sender) {
        Collection<Flag<?>> newFlags = Lands.getPlugin().getFlagRegistry().getOtherFlags();
        if (!newFlags.isEmpty()) {
            LandsLogger.getScheduler().runTaskLaterAsynchronously(() -> {
                StringBuilder builder = new StringBuilder();
                StringBuilder builder2 = new StringBuilder();
                // Each name is followed by ", ", so substring(0, length - 2) below drops the
                // trailing separator; for example "a, b, " becomes "a, b". A group is left out of
                // the message when its builder stayed empty.
                for (final Flag flag : newFlags) {
                    if (flag instanceof RoleFlag) {
                        builder.append(flag.getName()).append(", ");
                    } else {
                        builder2.append(flag.getName()).append(", ");
                    }
                }

                Messages.getInstance().send(sender, ChatColor.RED + "There are " + newFlags.size() + " new flag(s) available from Lands itself or 3rd party plugins." + (
                        builder.length() == 0 ? "" :
                                "\n " + ChatColor.GRAY + "> New role flags:" + ChatColor.WHITE + " " + builder.substring(0, builder.length() - 2)
                                        + " " + ChatColor.GRAY + "Wiki: " + ChatColor.DARK_GRAY + "https://docs.example/wiki/Roles-and-their-Flags")
                        + (
                        builder2.length() == 0 ? "" :
                                "\n " + ChatColor.GRAY + "> New land flags:" + ChatColor.WHITE + " " + builder2.substring(0, builder2.length() - 2)
                                        + " " + ChatColor.GRAY + "Wiki: " + ChatColor.DARK_GRAY + "https://docs.example/wiki/Natural-Flags#config")
                        + ChatColor.GRAY + "\n You can use /lands admin dismiss to dismiss this note.");
            }, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Chorus fruit and ender pearl teleports are treated alike: onTeleport lets them through a
     * combat tag and checks them against the ENDER_PEARL flag instead.
     */
    private static boolean isPearlTeleport(PlayerTeleportEvent.TeleportCause cause) {
        return cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT || cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL;
    }

    /**
     * giveFirstJoinItems hands the items out in this order, and each type reads its own
     * general.first-join-items.<TYPE>. section of the config.
     */
    public static final ItemType[] FIRST_JOIN_ITEMS = new ItemType[]{
            ItemType.SELECTION, ItemType.INFO, ItemType.CAMP, ItemType.CLAIM_BLOCK
    };

    public static void giveFirstJoinItems(LandPlayer player) {
        for (ItemType itemType : FIRST_JOIN_ITEMS) {
            giveFirstJoinItem(player, itemType);
        }
    }

    /**
     * Reads the slot, usage and amount keys under the type's config section. It returns early,
     * giving nothing, when usage is off, the slot is below 1 or the clamped amount is 0.
     */
    private static void giveFirstJoinItem(LandPlayer player, ItemType itemType) {
        String name = itemType.toString();
        String key = "general.first-join-items." + name + ".";

        LandsConfig config = LandsConfig.getInstance();
        int slot = config.getInt(key + "slot");
        if (slot < 1 || !config.getBoolean(key + "usage")) {
            return;
        }

        // The amount is clamped to 0..64; for example, 100 becomes 64 and -5 becomes 0, which
        // skips the item.
        int amount = Math.min(64, Math.max(0, config.getInt(key + "amount")));
        if (amount == 0) {
            return;
        }

        ItemStack item;
        // Camp and claim-block items are built for this player, with the camp using camp.radius.
        // Every other type is looked up in the item registry by its type name and is skipped when
        // that item is not available.
        switch (itemType) {
            case CAMP -> item = ItemUtils.createCampItem(player, config.getInt("camp.radius"));
            case CLAIM_BLOCK -> item = ItemUtils.createItem(ItemType.CLAIM_BLOCK, player);
            default -> {
                @NotNull CustomItem customItem = ItemRegistry.getInstance().getItem(name);
                if (!customItem.isAvailable()) {
                    return;
                }

                item = customItem.create(null, null, null, null, null);
            }
        }

        item.setAmount(amount);

        // Config slots are 1-based and inventory slots 0-based, so slot 1 maps to index 0. The
        // inventory write is handed to the scheduler at the player entity instead of running on
        // the calling thread.
        final int finalSlot = slot - 1;
        Player bukkitPlayer = player.getPlayer();
        LandsLogger.getScheduler().runTaskAtEntity(bukkitPlayer, () -> bukkitPlayer.getInventory().setItem(finalSlot, item), null);
    }

    /**
     * Public and static, so it is shared by every instance; when it is true, onPlayerDeath
     * replaces the death message with the combat-tag text.
     */
    public static boolean inCombat = false;

    /**
     * Runs at HIGHEST, so recipients are trimmed after lower-priority handlers have run; a player
     * is removed when their landStorageView is set. Some recipient sets reject removal, and the
     * UnsupportedOperationException is ignored so the chat still goes out with the set unchanged.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        try {
            // players with an open selection don't receive chat messages.
            event.getRecipients().removeIf(
                    player -> LandUtil.getLandPlayer(player).landStorageView != null
            );
        } catch (UnsupportedOperationException ignored) {
        }
    }

    /**
     * Entering a bed is checked as general interaction at the bed block. Cancelling at LOWEST lets
     * later handlers see the cancelled state.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBedEnter(PlayerBedEnterEvent event) {
        if (!LandUtil.checkRoleFlag(LandUtil.getLandPlayer(event.getPlayer()), event.getBed().getLocation(), null, Flags.INTERACT_GENERAL, true)) {
            event.setCancelled(true);
        }
    }

    /**
     * Emptying a bucket counts as placing a block. getBlock is not present on every server
     * version; when the call throws NoSuchMethodError, the clicked block is used instead.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        Block block;
        try {
            block = event.getBlock();
        } catch (NoSuchMethodError ignored) {
            block = event.getBlockClicked();
        }

        if (!LandUtil.checkRoleFlag(LandUtil.getLandPlayer(event.getPlayer()), block.getLocation(), null, Flags.BLOCK_PLACE, true)) {
            event.setCancelled(true);
        }
    }

    /**
     * Filling a bucket takes liquid out of the world, so it is checked as breaking the clicked
     * block.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (!LandUtil.checkRoleFlag(LandUtil.getLandPlayer(event.getPlayer()), event.getBlockClicked().getLocation(), null, Flags.BLOCK_BREAK, true)) {
            event.setCancelled(true);
        }
    }

    /**
     * Strips the leading slash and checks the command against up to three lists in order. The
     * untrusted list applies when the player is not trusted in the area they stand in, the general
     * list applies to anyone inside an area, and the war list applies when the player is in a war.
     * Each list has its own bypass permission. The first match without that permission cancels the
     * command, messages the player and stops further checks.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        final String command = event.getMessage().substring(1);
        final Player player = event.getPlayer();
        AbstractArea area = LandUtil.getAreaAt(player.getLocation());
        if (area != null) {
            // check blacklist
            LandsConfig config = LandsConfig.getInstance();
            if (!area.isTrusted(player.getUniqueId())) {
                // not trusted in area.
                if (isBlacklisted(config.getList("command.blacklist.nottrusted"), command)) {
                    if (!player.hasPermission("lands.bypass.cmd.untrusted")) {
                        event.setCancelled(true);

                        LandUtil.getLandPlayer(player).sendMessage("blacklist.untrusted", new String[]{"{land}", "{area}", "{permission}"}, new String[]{area.getParent().getColorName(), area.getColorName(), "lands.bypass.cmd.untrusted"});
                        return;
                    }
                }
            }
            if (isBlacklisted(config.getList("command.blacklist.general"), command)) {
                if (!player.hasPermission("lands.bypass.cmd.general")) {
                    event.setCancelled(true);

                    // The general list uses the same blacklist.untrusted message key, and only the
                    // permission placeholder differs.
                    LandUtil.getLandPlayer(player).sendMessage("blacklist.untrusted", new String[]{"{land}", "{area}", "{permission}"}, new String[]{area.getParent().getColorName(), area.getColorName(), "lands.bypass.cmd.general"});
                    return;
                }
            }
        }

        LandPlayerBase landPlayer = LandUtil.getLandPlayer(player);
        // The war list is read from Config, not LandsConfig, and is checked wherever the player
        // stands, including outside every area.
        if (landPlayer.isInWar() && isBlacklisted(Config.getInstance().getList("cmd-blacklist"), command)) {
            if (!player.hasPermission("lands.bypass.cmd.war")) {
                event.setCancelled(true);

                LandUtil.getLandPlayer(player).sendMessage("blacklist.war", new String[]{"{permission}"}, new String[]{"lands.bypass.cmd.war"});
            }
        }
    }

    /**
     * Decides whether the player keeps their inventory. In the wilderness this happens when the
     * ITEM_PICKUP wilderness flag is denied; inside an area it happens when land.keep-inventory is
     * on or ITEM_PICKUP is denied there. Worlds without land data return early, which also skips
     * the selection cleanup below.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        final Player player = event.getEntity();
        if (inCombat) {
            event.setDeathMessage(player.getName() + " died, because they left the server while being engaged in a fight (combat-tag).");
        }

        LandWorldImpl landWorld = LandUtil.getWorld(player.getWorld());
        if (landWorld == null) {
            return;
        }

        final AbstractArea area = landWorld.getRegionAt(player.getLocation());
        final LandPlayerBase landPlayer = LandUtil.getLandPlayer(player);
        if (area == null) {
            if (!landWorld.hasWildernessRoleFlag(landPlayer, player.getLocation(), Flags.ITEM_PICKUP, false)) {
                keepInventory(event);
            }
        } else if (LandsConfig.getInstance().getBoolean("land.keep-inventory") || !area.hasRoleFlag(landPlayer, Flags.ITEM_PICKUP, null, false)) {
            keepInventory(event);
        }

        // When a selection item is set and the main-hand item is among the drops, that item is
        // removed. The stored previous item, when present and not air, is dropped in its place,
        // and then the selection item and armor contents are cleared. After keepInventory the
        // drops are empty, so remove returns false and nothing is swapped. The selection is
        // disabled in every case.
        PlayerSelection selection = landPlayer.getSelectionRef();
        if (selection != null) {
            if (selection.getSelectionItem() != null) {
                // check if drops contains the selection item.
                final Collection<ItemStack> drops = event.getDrops();
                if (drops.remove(player.getEquipment().getItemInMainHand())) {
                    ItemStack previousItem = selection.getPreviousItem();
                    if (previousItem != null && !previousItem.getType().isAir()) {
                        drops.add(previousItem);
                    }

                    selection.setSelectionItem(null);
                    selection.setArmorContents(null);
                }
            }

            selection.disable();
        }
    }

    /**
     * Keeps the items and the level, drops no experience, and clears the drop list so the items
     * are not also spawned on the ground.
     */
    private void keepInventory(PlayerDeathEvent event) {
        event.setKeepInventory(true);
        event.setKeepLevel(true);
        event.setDroppedExp(0);
        event.getDrops().clear();
    }

    /**
     * Without a landStorageView, dropping an item is gated by ITEM_PICKUP at the dropped item's
     * location. With one, the drop is always cancelled and treated as a selection action at the
     * player's location; a successful selectPosition marks the selection as enabled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        LandPlayerBase landPlayer = LandUtil.getLandPlayer(player);

        PlayerSelection selection = landPlayer.landStorageView;
        if (selection == null) {
            if (!LandUtil.checkRoleFlag(LandUtil.getLandPlayer(player), event.getItemDrop().getLocation(), null, Flags.ITEM_PICKUP, true)) {
                event.setCancelled(true);
            }
        } else {
            event.setCancelled(true);

            if (selection.selectPosition(landPlayer, player.getLocation(), false, true)) {
                selection.enabled = true;
            }
        }
    }

    /**
     * Hooking a player runs the damage check between the two players. Hooking any other entity
     * uses that entity's attack flag from EntityProtectionListener, and entities without an attack
     * flag are left alone. Fish entities are never checked. On a denied check, the hook entity is
     * removed as well as the event being cancelled.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        Entity entity = event.getCaught();
        Player player = event.getPlayer();
        if (entity == null) {
            return;
        }

        if (entity.getType() == EntityType.PLAYER) {
            Player target = (Player) entity;
            if (!LandUtil.canDamage(player, target, entity.getLocation(), true, true)) {
                event.setCancelled(true);
                event.getHook().remove();
            }
        } else {
            if (entity instanceof Fish) {
                return;
            }

            RoleFlag flag = EntityProtectionListener.getAttackFlag(entity);
            if (flag != null) {
                if (!LandUtil.checkRoleFlag(LandUtil.getLandPlayer(player), entity.getLocation(), null, flag, true)) {
                    event.setCancelled(true);
                    event.getHook().remove();
                }
            }
        }
    }

    /**
     * Chooses the flag by entity type; ignored types and entities with NPC metadata are skipped.
     * Villagers and zombie villagers are checked only against INTERACT_VILLAGER. For interactable
     * types, the player's own tamed entities are allowed. Inventory holders are checked against
     * VEHICLE_USE and then also against INTERACT_GENERAL. Others are allowed when a fishing rod or
     * shears is in the used hand. Passive types are allowed, and everything remaining falls
     * through to INTERACT_GENERAL.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        final Entity entity = event.getRightClicked();
        final EntityType entityType = entity.getType();

        if (EntityTypes.ignoredEntities.contains(entityType) || entity.hasMetadata("NPC")) {
            // The entity is not relevant for land protection.
            return;
        }

        if (entity.getType() == EntityType.VILLAGER || entity.getType() == EntityType.ZOMBIE_VILLAGER) {
            if (!LandUtil.checkRoleFlag(LandUtil.getLandPlayer(event.getPlayer()), entity.getLocation(), null, Flags.INTERACT_VILLAGER, true)) {
                event.setCancelled(true);
            }

            return;
        } else if (EntityTypes.interactableEntities.contains(entityType)) {
            if (EntityProtectionListener.isTamedBy(entity, event.getPlayer())) {
                // don't block interactions with tameables.
                return;
            }

            if (entity instanceof InventoryHolder) {
                if (!LandUtil.checkRoleFlag(LandUtil.getLandPlayer(event.getPlayer()), entity.getLocation(), null, Flags.VEHICLE_USE, true)) {
                    event.setCancelled(true);
                }
            } else {
                EntityEquipment equipment = event.getPlayer().getEquipment();
                if (equipment != null) {
                    // allow fishing and using shears.
                    Material material = equipment.getItem(event.getHand()).getType();
                    if (material == Material.FISHING_ROD || material == Material.SHEARS) {
                        return;
                    }
                }
            }
        } else if (EntityTypes.passiveEntities.contains(entityType)) {
            return;
        }

        if (!LandUtil.checkRoleFlag(LandUtil.getLandPlayer(event.getPlayer()), entity.getLocation(), null, Flags.INTERACT_GENERAL, true)) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at HIGHEST without ignoreCancelled. It acts only when land.spawn.teleport.re-spawn is
     * enabled and both the world and the player data are loaded.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
        if (!LandsConfig.getInstance().getBoolean("land.spawn.teleport.re-spawn")) {
            return;
        }

        LandWorldImpl world = LandUtil.getWorld(event.getPlayer().getWorld());
        if (world == null) {
            return;
        }

        Player player = event.getPlayer();
        LandPlayerBase landPlayer = LandUtil.getPlayerData(player.getUniqueId());
        if (landPlayer == null) {
            return;
        }

        // A respawn that is not at a bed or an anchor is moved to the spawn of the land returned
        // for LandGetMode.EDIT. This happens only when the lookup succeeds and validateSpawn
        // returns SUCCESS; otherwise the respawn location is left unchanged.
        if (!event.isBedSpawn() && !event.isAnchorSpawn()) {
            LandResult landres = landPlayer.getLandResult(LandGetMode.EDIT, false);
            if (landres.failed(null)) {
                return;
            }

            // The cast relies on the EDIT result holding a ClaimedLand.
            ClaimedLand land = (ClaimedLand) landres.getValue();
            SpawnStatus status = land.validateSpawn(landPlayer, true, false);
            if (status != SpawnStatus.SUCCESS) {
                return;
            }

            event.setRespawnLocation(Objects.requireNonNull(land.getSpawn(), "spawn is null"));
        } else {
            // A bed or anchor respawn inside an area the player may not enter is replaced by the
            // world spawn. In the wilderness it is kept.
            AbstractArea area = world.getRegionAt(event.getRespawnLocation());
            if (area != null) {
                if (!area.canEnter(landPlayer, false)) {
                    // cannot enter area.
                    event.setRespawnLocation(world.getWorld().getSpawnLocation());
                }
            }
        }
    }

    /**
     * Only players are checked, so mobs and other entities pick up items without any flag check.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        if (event.getEntity().getType() != EntityType.PLAYER) {
            return;
        }

        if (!LandUtil.checkRoleFlag(LandUtil.getLandPlayer((Player) event.getEntity()), event.getItem().getLocation(), null, Flags.ITEM_PICKUP, false)) {
            event.setCancelled(true);
        }
    }

    /**
     * Leashing is checked as general interaction at the leashed entity's location.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onLeashEntity(PlayerLeashEntityEvent event) {
        if (!LandUtil.checkRoleFlag(LandUtil.getLandPlayer(event.getPlayer()), event.getEntity().getLocation(), null, Flags.INTERACT_GENERAL, false)) {
            event.setCancelled(true);
        }
    }

    /**
     * While a selection is active, swapping hands is cancelled, so the held items stay where they
     * are.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        if (LandUtil.getLandPlayer(event.getPlayer()).getSelectionRef() != null) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at HIGHEST and applies three checks in order. First, a combat tag blocks every teleport
     * except pearls and chorus fruit, and the player is told the remaining time. Next, the player
     * must be able to enter the destination area. Last, pearl teleports also need ENDER_PEARL
     * there. Teleports with no destination, players without cached data and destinations outside
     * every area pass.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        LandPlayerBase landPlayer = LandUtil.getPlayerData(event.getPlayer().getUniqueId());
        if (landPlayer == null) {
            return;
        }

        CombatTagImpl combatTag = landPlayer.getCombatTagRef();
        if (combatTag != null && !isPearlTeleport(event.getCause())) {
            event.setCancelled(true);
            landPlayer.sendMessage("teleportation.combat", new String[]{"{time}"}, new String[]{TimeFormatter.format(landPlayer, combatTag.getTimeLeft())});
            return;
        }

        AbstractArea area = LandUtil.getAreaAt(to);
        if (area == null) {
            return;
        }

        if (!area.canEnter(landPlayer, true)) {
            event.setCancelled(true);
            return;
        }

        if (isPearlTeleport(event.getCause())) {
            if (!area.checkRoleFlag(landPlayer, Flags.ENDER_PEARL, null, true)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Acts only when land.fly.enabled is on and the player is cached. Turning flight off clears
     * the land fly state unless a teleport task is pending. Turning it on is always allowed in
     * creative and spectator modes, allowed elsewhere when canFly permits, and otherwise cancelled
     * with land flight disabled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        if (!LandsConfig.getInstance().getBoolean("land.fly.enabled")) {
            return;
        }

        LandPlayerBase player = Lands.getPlugin().getDatabase().getLandPlayer(event.getPlayer());
        if (player == null) {
            // player is not cached.
            return;
        }

        Player bukkitPlayer = event.getPlayer();
        if (!event.isFlying()) { // player is disabling flight.
            // While a teleport task is pending, the fly state is left as it is.
            if (player.hasTeleportTask()) {
                return;
            }

            player.setFlyingEnabled(false);
        } else { // player wants to start flying.
            GameMode gameMode = bukkitPlayer.getGameMode();
            if (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) {
                return;
            }

            if (LandUtil.canFly(player, bukkitPlayer.getLocation(), false)) {
                return;
            } else {
                event.setCancelled(true);
                player.disableFlight(true, true, true, true);
            }
        }
    }
}
