package me.selsarel.lands.listeners;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.items.custom.definition.base.ItemDefinition;
import me.selsarel.lands.common.items.custom.factory.ItemFactory;
import me.selsarel.lands.common.messages.Messages;
import me.selsarel.lands.common.util.ColorUtil;
import me.selsarel.lands.common.util.EntityGroups;
import me.selsarel.lands.common.util.TimeUtil;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.command.map.CombatTagImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.utils.ItemBuilder;
import me.selsarel.lands.utils.TeleportHelper;
import me.selsarel.lands.listeners.SpecialItems.ItemType;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.inbox.InboxCategory;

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
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Handles player events that land rules control: most handlers look up the player's land data, ask
 * LandsManager whether a flag allows the action at a location, and cancel the event when it is
 * denied. Handlers at LOWEST priority run before other plugins' handlers, and ignoreCancelled
 * skips events that were already cancelled.
 */
public class FlagListener extends LandsListener implements Listener {

    /**
     * Checks if a command matches any item in the blacklist.
     *
     * @param blacklist the blacklist
     * @param cmd the command
     * @return true if any match is found
     */
    private static boolean matchesBlacklist(List<String[]> blacklist, String cmd){
        // An empty blacklist returns false at once, without splitting the command.
        if (!blacklist.isEmpty()){
            // example command: /lands trust <player>
            // command to compare: lands trust <player>
            String[] comp1 = cmd.split(" ");

            for (String[] blackCmd : blacklist){
                // An entry with more words than the typed command is skipped. For example, the
                // entry "bank withdraw" never matches a plain "bank".
                if (comp1.length >= blackCmd.length) {
                    // the blacklist command could be shorter to only blacklist the main command.
                    boolean use = true;
                    // example: blacklist command: /bank example
                    // compare: /bank withdraw 100

                    // so for example blacklisting: "lands", "help"
                    for (int i = 0; i < Math.min(comp1.length, blackCmd.length); i++) {
                        // Words are compared ignoring case, so "LANDS" matches an entry "lands".
                        if (!(blackCmd[i].equalsIgnoreCase(comp1[i]))) {
                            use = false;

                            break;
                        }
                    }

                    if (use) {
                        // The first matching entry is enough, and the remaining entries are not
                        // checked.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static void sendNewFlagsNote(CommandSender sender) {
        Collection<Flag> flags = Lands.getPlugin().getFlagRegistry().getNewFlags();

        // With no new flags there is nothing to report, and no task is scheduled.
        if (flags.isEmpty()) {
            return;
        }

        // Runs asynchronously five seconds later. The flags collection is read when the task runs,
        // not when it is scheduled.
        LandsLog.getScheduler().runTaskLaterAsynchronously(() -> {
            Iterator<Flag> iter = flags.iterator();
            StringBuilder roleFlags = new StringBuilder();
            StringBuilder landFlags = new StringBuilder();

            while (iter.hasNext()) {
                Flag f = iter.next();

                // RoleFlag instances go to the role list, and every other Flag goes to the land
                // list.
                if (f instanceof RoleFlag) {
                    roleFlags.append(f.getName()).append(", ");
                } else {
                    landFlags.append(f.getName()).append(", ");
                }
            }

            // The substring drops the trailing ", ", so "a, b, " becomes "a, b". A section is only
            // added when its builder is non-empty, and the message uses section-sign colour codes.
            Messages.getInstance().send(sender, ChatColor.RED + "There are " + flags.size() + " new flag(s) available from Lands itself or 3rd party plugins."
                    + (roleFlags.length() == 0 ? "" : "\n \u00a77> New role flags:\u00a7f " + roleFlags.substring(0, roleFlags.length() - 2) + " \u00a77Wiki: \u00a78https://docs.example/wiki/Roles-and-their-Flags")
                    + (landFlags.length() == 0 ? "" : "\n \u00a77> New land flags:\u00a7f " + landFlags.substring(0, landFlags.length() - 2) + " \u00a77Wiki: \u00a78https://docs.example/wiki/Natural-Flags#config")
                    + ChatColor.GRAY + "\n You can use /lands admin dismiss to dismiss this note.");
        }, 5L, TimeUnit.SECONDS);
    }

    private static boolean isPearlOrChorus(PlayerTeleportEvent.TeleportCause cause) {
        // Used twice in onTeleport: to let these teleports through a combat tag, and to require
        // the ENDER_PEARL flag at the destination.
        return cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT || cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL;
    }

    public static void handleJoin(Player p) {
        AbstractLandsStorage storage = Lands.getPlugin().getDatabase();
        // The work happens only after the storage future completes with the player's data. A
        // failure anywhere in this chain is caught by the exceptionally block below.
        storage.loadPlayerOnJoin(p).thenAccept(landData -> {
            // The notice is only sent when at least one invite is pending, with the count filled
            // in as {invites}.
            if (!landData.getInvites().isEmpty()) {
                landData.sendMessage("accept.notification", new String[]{"{invites}", "{cmd}"}, new String[]{String.valueOf(landData.getInvites().size()), "lands invites"});
                Lands.getPlugin().getConfiguration().sendNotification(p, p.getLocation(), "notification");
            }

            // hasPlayedBefore is false only on a player's very first join, so starter items are
            // given once.
            if (!p.hasPlayedBefore()) {
                giveFirstJoinItems(p);
            }

            if (p.hasPermission("lands.admin.command")) {
                sendNewFlagsNote(p);
            }

            // Delayed by one second, so it must check that the player is still online before
            // touching their data.
            LandsLog.getScheduler().runTaskLater(() -> {
                // player may have quit in the meantime
                if (!p.isOnline()) {
                    return;
                }

                Lands.getPlugin().getLandViewTask().refresh(landData);
                // The LAND_ENTER check and the inbox alerts wait for refreshLandState to complete,
                // so they see the refreshed state.
                landData.refreshLandState().thenRun(() -> {
                    // A player who logs in where LAND_ENTER denies them is moved to the
                    // wilderness.
                    if (!storage.checkFlag(landData, p.getLocation(), null, Flags.LAND_ENTER, false)) {
                        TeleportHelper.teleportToWilderness(landData, 0d, null);
                    }

                    if (landData.hasFlag(Flags.SHOW_INBOX)) {
                        // Each scheduled alert uses the current delay and then increments it. With
                        // three lands that have alerts, the messages go out at 1, 2 and 3 seconds.
                        int delay = 1;
                        // The player's stored inbox time is passed to each land's getInboxAlerts
                        // query.
                        long time = LandsLog.getPlugin().getPlayerStorage().loadPlayer(p.getUniqueId()).getInboxTime();

                        for (ClaimedLand land : landData.getOwnedLands()) {
                            List<StoredInboxMessage> posts = land.getInboxAlerts(InboxCategory.POSTS, time);

                            // Posts take priority. The ALL category is only queried for a land
                            // that has no post alerts.
                            if (!posts.isEmpty()) {
                                // Sorted with compareByTime before element 0 is used as {latest}.
                                // The general list below is not sorted, so its first element is in
                                // the order getInboxAlerts returns.
                                posts.sort(StoredInboxMessage::compareByTime);

                                LandsLog.getScheduler().runTaskLaterAsynchronously(() ->
                                        landData.sendMessage("inbox.new.posts",
                                                new String[]{"{amount}", "{latest}", "{land}", "{cmd}"},
                                                new String[]{String.valueOf(posts.size()), posts.get(0).getText(), land.getColorName(), "lands menu inbox " + ColorUtil.formatName(InboxCategory.POSTS.toString())}), delay++, TimeUnit.SECONDS);
                            } else {
                                List<StoredInboxMessage> general = land.getInboxAlerts(InboxCategory.ALL, time);

                                if (!general.isEmpty()) {
                                    LandsLog.getScheduler().runTaskLaterAsynchronously(() ->
                                            landData.sendMessage("inbox.new.general",
                                                    new String[]{"{amount}", "{latest}", "{land}", "{cmd}"},
                                                    new String[]{String.valueOf(general.size()), general.get(0).getText(), land.getColorName(), "lands menu inbox " + ColorUtil.formatName(InboxCategory.ALL.toString())}), delay++, TimeUnit.SECONDS);
                                }
                            }
                        }
                    }
                });

                // Called right after refreshLandState is started, not after it completes.
                landData.sendTaxNotice(p, true);
            }, 1L, TimeUnit.SECONDS);
        }).exceptionally(e -> {
            // Returning null lets the chain finish normally once the error has been logged.
            LandsLog.error("Failed to load player from join event.", e);
            return null;
        });
    }

    /**
     * Order in which the first-join items are handed out. Each type has its own config section.
     */
    public static final ItemType[] firstJoinTypes = new ItemType[]{ItemType.SELECTION, ItemType.INFO, ItemType.CAMP, ItemType.CLAIM_BLOCK};

    private static void giveFirstJoinItems(Player p) {
        // Each type is handled on its own, so a disabled or misconfigured item does not stop the
        // others.
        for (ItemType type : firstJoinTypes) {
            giveFirstJoinItem(p, type);
        }
    }

    private static void giveFirstJoinItem(Player p, ItemType itemType) {
        String typeString = itemType.toString();
        // Builds the config prefix from the type's string form, for example
        // "general.first-join-items.CAMP." followed by "slot", "usage" or "amount".
        String pathString = "general.first-join-items." + typeString + ".";
        LandsConfig config = LandsConfig.getInstance();
        int slot = config.getInt(pathString + "slot");

        // The configured slot is 1-based, and any value below 1 switches the item off, as does
        // usage being false.
        if (slot < 1 || !config.getBoolean(pathString + "usage")) {
            return;
        }

        // Clamps the amount to the range 0 to 64. For example, 100 becomes 64, while -5 becomes 0
        // and gives no item.
        int amount = Math.min(64, Math.max(0, config.getInt(pathString + "amount")));
        if (amount == 0) {
            return;
        }

        // Converts the slot to a 0-based inventory index, so config slot 1 becomes index 0.
        slot -= 1;
        ItemStack item;

        switch (itemType) {
            case CAMP:
                // The camp item is bound to the player's UUID and uses the configured camp radius.
                item = ItemBuilder.createCampItem(p.getUniqueId(), config.getInt("camp.radius"));
                break;
            case CLAIM_BLOCK:
                item = ItemBuilder.createOwnedItem(ItemType.CLAIM_BLOCK, p.getUniqueId());
                break;
            default: {
                // Every type other than CAMP and CLAIM_BLOCK is built from its ItemFactory
                // definition, looked up by the type string.
                @NotNull ItemDefinition def = ItemFactory.getInstance().getItem(typeString);

                if (def.isEnabled()) {
                    item = def.create(null, null, null, null, null);
                } else {
                    return; // disabled
                }

                break;
            }
        }

        item.setAmount(amount);
        // setItem replaces whatever was already in that slot.
        p.getInventory().setItem(slot, item);
    }

    /**
     * Set to true only around the setHealth(0) call in onQuit, so onDeath can tell a combat-tag
     * quit kill apart from other deaths. It is an instance field and is reset right after the
     * call.
     */
    private boolean killingOnQuit = false;

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        try {
            // Players with an active selection are removed from the recipients, so they do not see
            // chat. Some recipient sets cannot be changed; then the exception is ignored and
            // nobody is removed.
            e.getRecipients().removeIf(player -> LandsManager.getPlayerData(player).selection != null);
        } catch (UnsupportedOperationException ignore) {
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBedEnter(PlayerBedEnterEvent e) {
        // Using a bed is checked as a general interaction at the bed's location.
        if (!LandsManager.checkFlag(LandsManager.getPlayerData(e.getPlayer()), e.getBed().getLocation(), null, Flags.INTERACT_GENERAL, true)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent e) {
        Block block;

        // If getBlock does not exist in the running server API, the NoSuchMethodError falls back
        // to the clicked block.
        try {
            block = e.getBlock();
        } catch (NoSuchMethodError ex) {
            block = e.getBlockClicked();
        }

        // Emptying a bucket is checked as placing a block.
        if (!LandsManager.checkFlag(LandsManager.getPlayerData(e.getPlayer()), block.getLocation(), null, Flags.BLOCK_PLACE, true)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent e) {
        // Filling a bucket is checked as breaking the clicked block.
        if (!LandsManager.checkFlag(LandsManager.getPlayerData(e.getPlayer()), e.getBlockClicked().getLocation(), null, Flags.BLOCK_BREAK, true)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        // Removes the leading slash, so "/lands trust Bob" becomes "lands trust Bob", which is the
        // form matchesBlacklist compares.
        String cmd = e.getMessage().substring(1);
        Player p = e.getPlayer();

        // check if the player has permission to execute command
        AbstractArea area = LandsManager.getAreaAt(p.getLocation());

        // Both area blacklists apply only while the player stands in an area. In the wilderness,
        // only the war blacklist below can block a command.
        if (area != null) {
            LandsConfig config = LandsConfig.getInstance();

            // commands which are blacklist for not trusted players in areas
            if (!area.isTrusted(p.getUniqueId()) && matchesBlacklist(config.getBlacklist("command.blacklist.nottrusted"), cmd)
                    && !p.hasPermission("lands.bypass.cmd.untrusted")) {
                e.setCancelled(true);
                LandsManager.getPlayerData(p).sendMessage("blacklist.untrusted", new String[]{"{land}", "{area}", "{permission}"}, new String[]{area.getLand().getColorName(), area.getColorName(), "lands.bypass.cmd.untrusted"});
                return;
            } else if (matchesBlacklist(config.getBlacklist("command.blacklist.general"), cmd)
                    && !p.hasPermission("lands.bypass.cmd.general")) {
                e.setCancelled(true);
                // Uses the same "blacklist.untrusted" message key as the branch above; only the
                // permission shown differs.
                LandsManager.getPlayerData(p).sendMessage("blacklist.untrusted", new String[]{"{land}", "{area}", "{permission}"}, new String[]{area.getLand().getColorName(), area.getColorName(), "lands.bypass.cmd.general"});
                return;
            }
        }

        // Only reached when no area blacklist blocked the command, and it applies inside or
        // outside areas.
        if (LandsManager.getPlayerData(p).isInWar()) {
            // check if can execute command during war
            if (matchesBlacklist(WarConfig.getInstance().getBlacklist("cmd-blacklist"), cmd) && !p.hasPermission("lands.bypass.cmd.war")) {
                e.setCancelled(true);
                LandsManager.getPlayerData(p).sendMessage("blacklist.war", new String[]{"{permission}"}, new String[]{"lands.bypass.cmd.war"});
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        // Only a death caused by the quit kill in onQuit gets the combat-tag death message.
        if (killingOnQuit) {
            e.setDeathMessage(p.getName() + " died, because they left the server while being engaged in a fight (combat-tag).");
        }

        ClaimedWorld world = LandsManager.getWorldData(p.getWorld());

        // Worlds without land data keep the normal death behaviour.
        if (world == null) {
            return;
        }

        AbstractArea area = world.getAreaAt(p.getLocation());
        PlayerLandData landData = LandsManager.getPlayerData(p);
        boolean ignore;

        // check whether to keep inventory or not
        if (area == null) {
            // in wilderness
            ignore = !world.hasWildernessRoleFlag(landData, p.getLocation(), Flags.ITEM_PICKUP, false);
        } else {
            // in area
            ignore = LandsConfig.getInstance().getBoolean("land.keep-inventory") || !area.hasRoleFlag(landData, Flags.ITEM_PICKUP, null, false);
        }

        // keep inventory, level and drops
        if (ignore) {
            keepDrops(e);
        }
    }

    private void keepDrops(PlayerDeathEvent event) {
        event.setKeepInventory(true);
        event.setKeepLevel(true);
        // Exp drops and the drop list are cleared along with the keep flags, so items and levels
        // stay with the player and nothing is spawned at the death spot.
        event.setDroppedExp(0);
        event.getDrops().clear();
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDropItem(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        PlayerLandData landData = LandsManager.getPlayerData(p);
        PlayerSelection sel = landData.selection;

        // With no active selection, dropping an item is checked against ITEM_PICKUP at the dropped
        // item's location.
        if (sel == null) {
            if (!LandsManager.checkFlag(LandsManager.getPlayerData(p), e.getItemDrop().getLocation(), null, Flags.ITEM_PICKUP, true)) {
                e.setCancelled(true);
            }
        } else {
            // While selecting, the drop key is used as a tool: the drop is always cancelled, and
            // the player's location is offered as a selection point.
            e.setCancelled(true);

            if (sel.setPoint(landData, p.getLocation(), false, true)) {
                // The selection is only marked for refresh when setPoint reports that the point
                // was accepted.
                sel.needsRefresh = true;
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFish(PlayerFishEvent e) {
        Entity caught = e.getCaught();
        Player p = e.getPlayer();

        // Nothing was hooked, so there is nothing to check.
        if (caught == null) {
            return;
        }

        if (caught.getType() == EntityType.PLAYER) {
            // Hooking a player is checked as an attack. When it is denied, the hook is removed as
            // well as the event being cancelled.
            if (!LandsManager.checkAttack(p, (Player) caught, caught.getLocation(), true, true)) {
                e.setCancelled(true);
                e.getHook().remove();
            }
        } else if (!(caught instanceof Fish)) {
            // Entities with no mapped role flag (null) can be hooked freely, and caught Fish
            // entities are skipped.
            RoleFlag flag = EntityProtection.getRoleFlag(caught);

            if (flag != null) {
                if (!LandsManager.checkFlag(LandsManager.getPlayerData(p), caught.getLocation(), null, flag, true)) {
                    e.setCancelled(true);
                    e.getHook().remove();
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        Entity entity = e.getRightClicked();
        EntityType type = entity.getType();

        // Ignored types and entities carrying "NPC" metadata are never checked.
        if (EntityGroups.ignoredTypes.contains(type) || entity.hasMetadata("NPC")) {
            return;
        }

        // Villagers and zombie villagers only need INTERACT_VILLAGER and never reach the general
        // check.
        if (entity.getType() == EntityType.VILLAGER || entity.getType() == EntityType.ZOMBIE_VILLAGER) {
            if (!LandsManager.checkFlag(LandsManager.getPlayerData(e.getPlayer()), entity.getLocation(), null, Flags.INTERACT_VILLAGER, true)) {
                e.setCancelled(true);
            }

            return;
        }

        if (EntityGroups.interactableTypes.contains(type)) {
            // skip, if allowed by protector manager
            if (EntityProtection.isProtected(entity, e.getPlayer())) {
                return;
            }

            // Interactable entities with an inventory need VEHICLE_USE here. Because this branch
            // does not return, they also go through the INTERACT_GENERAL check at the end.
            if (entity instanceof InventoryHolder) {
                if (!LandsManager.checkFlag(LandsManager.getPlayerData(e.getPlayer()), entity.getLocation(), null, Flags.VEHICLE_USE, true)) {
                    e.setCancelled(true);
                }
            } else {
                // entity has no inventory: only fishing rods and shears skip the general check
                EntityEquipment eq = e.getPlayer().getEquipment();

                if (eq != null) {
                    // Looks at the item in the hand that fired the event, which may be the main
                    // hand or the off hand.
                    Material type2 = eq.getItem(e.getHand()).getType();

                    if (type2 == Material.FISHING_ROD || type2 == Material.SHEARS) {
                        // allowed because fishing rod or shears

                        return;
                    }
                }
            }
        } else if (EntityGroups.passiveTypes.contains(type)) {
            // Passive types are allowed without any flag check.
            return; // ignore
        }

        // Reached by every type not handled above, including inventory holders that passed
        // VEHICLE_USE.
        if (!LandsManager.checkFlag(LandsManager.getPlayerData(e.getPlayer()), entity.getLocation(), null, Flags.INTERACT_GENERAL, true)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPickupItem(EntityPickupItemEvent e) {
        // Only players are checked; mobs picking up items are not affected.
        if (e.getEntity().getType() != EntityType.PLAYER) {
            return;
        }

        if (!LandsManager.checkFlag(LandsManager.getPlayerData((Player) e.getEntity()), e.getItem().getLocation(), null, Flags.ITEM_PICKUP, false)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onJoin(PlayerJoinEvent e) {
        handleJoin(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onLeash(PlayerLeashEntityEvent e) {
        // Leashing an entity is checked as a general interaction at the entity's location.
        if (!LandsManager.checkFlag(LandsManager.getPlayerData(e.getPlayer()), e.getEntity().getLocation(), null, Flags.INTERACT_GENERAL, false)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onQuit(PlayerQuitEvent e) {
        // Only cached data is used, so a player whose data never loaded is skipped without saving.
        PlayerLandData landData = LandsManager.getCachedPlayer(e.getPlayer().getUniqueId());

        if (landData == null) {
            return;
        }

        // A combat-tagged player who quits is killed only when land.combat.tag.quit-kill is
        // enabled.
        if (landData.getCombatTag() != null && LandsConfig.getInstance().getBoolean("land.combat.tag.quit-kill")) {
            killingOnQuit = true;
            // Sets the player's health to 0 while killingOnQuit is true, so onDeath can change the
            // death message if it runs during this call.
            landData.getPlayer().setHealth(0);
            killingOnQuit = false;
        }

        // log out
        landData.logout(true);
        // Logging out comes before saving, so the saved data reflects the logged-out state.
        landData.save();
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSwapHandItems(PlayerSwapHandItemsEvent e) {
        // cancel swapping item when selecting land with item
        if (LandsManager.getPlayerData(e.getPlayer()).getSelectionData() != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        Location to = e.getTo();

        // The destination can be null, and then there is nothing to check.
        if (to == null) {
            return;
        }

        PlayerLandData landData = LandsManager.getCachedPlayer(e.getPlayer().getUniqueId());
        if (landData == null) {
            return;
        }

        CombatTagImpl tag = landData.getCombatTag();
        // A combat tag blocks every teleport except ender pearls and chorus fruit, and the message
        // tells the player how much tag time is left.
        if (tag != null && !isPearlOrChorus(e.getCause())) {
            e.setCancelled(true);
            landData.sendMessage("teleportation.combat", new String[]{"{time}"}, new String[]{TimeUtil.format(landData, tag.getTimeLeft())});
            return;
        }

        AbstractArea area = LandsManager.getAreaAt(to);

        // A destination in the wilderness needs no further checks once the combat tag has passed.
        if (area == null) {
            return; // nothing to check
        }

        // The area's entry rule is checked first, and it applies to every teleport cause.
        if (!area.canEnter(landData, true)) {
            e.setCancelled(true);
            return;
        }

        if (isPearlOrChorus(e.getCause())) {
            // Pearls and chorus fruit also need the destination area's ENDER_PEARL role flag.
            if (!area.checkRoleFlag(landData, Flags.ENDER_PEARL, null, true)) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onToggleFlight(PlayerToggleFlightEvent e) {
        // Does nothing unless land flying is enabled in the config.
        if (!LandsConfig.getInstance().getBoolean("land.fly.enabled")) return;
        final Player p = e.getPlayer();

        PlayerLandData landData = Lands.getPlugin().getDatabase().getCachedPlayer(p.getUniqueId());
        if (landData == null) return;
        // When flight is switched off, flyDelay is reset to 0, but only while no task is pending.
        if (!e.isFlying()) {
            if (!landData.hasPendingTask())
                landData.flyDelay = 0;
            return;
        }

        final GameMode gameMode = p.getGameMode();
        // Creative and spectator players can always fly.
        if (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) return;

        // Denied flight at the current location cancels the toggle and sends the player an update.
        if (!LandsManager.canFly(landData, p.getLocation(), false)) {
            e.setCancelled(true);
            landData.sendUpdate(true, true, true, true);
        }
    }
}
