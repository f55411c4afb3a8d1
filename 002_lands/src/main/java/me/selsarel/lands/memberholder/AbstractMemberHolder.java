/*
 * Shared base for lands and nations: it holds a holder's identity and names, inbox, membership
 * requests, war shield and war state, level and requirement cache, and its ally and enemy sets
 * with pending relation offers. Relation changes are applied to both holders in turn, each side
 * posting its own inbox message, and are persisted through the database only when both sides
 * change, after which the online members of both refresh their allies. Mutating methods raise a
 * dirty flag with setSaveChange; setChangeSaveTime clears it and stamps the time that
 * compareToSave orders by. Level and requirement work runs on the common async pool, relations
 * re-read for another server are applied back on the Bukkit main thread, and subclasses supply
 * members, claims, spawn, level computation and the shared-cache sync.
 */
package me.selsarel.lands.memberholder;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import me.selsarel.lands.Lands;
import me.selsarel.lands.common.holder.base.HolderBase;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.levels.AbstractLevel;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.gui.model.state.FlagState;
import me.selsarel.lands.core.menu.model.values.FlagValue;
import me.selsarel.lands.framework.gui.holder.FlagHolder;
import me.selsarel.lands.framework.gui.item.setting.FlagSetting;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.message.sender.MessageSender;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.ItemSerializer;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.gui.membership.InboxMenu;
import me.selsarel.lands.gui.membership.LevelProgressMenu;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.model.Loadable;
import me.selsarel.lands.impl.holder.StatsHolder;
import me.selsarel.lands.impl.holder.StatsListener;
import me.selsarel.lands.stats.StatsUpdater;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.impl.membershiprequest.BaseMemberShipRequest;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.invites.AllyInviteImpl;
import me.selsarel.lands.stats.war.LandWarStats;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;
import me.selsarel.lands.sync.data.relation.RelationSnapshot;
import me.selsarel.lands.sync.event.memberholder.RelationsChangedEvent;
import me.selsarel.lands.util.LineWrapper;
import me.selsarel.lands.util.SpawnUtil.SpawnStatus;
import me.selsarel.lands.api.applicationframework.util.ULID;
import me.selsarel.lands.api.events.LandChatEvent;
import me.selsarel.lands.api.events.memberholder.InboxMessageReceivedEvent;
import me.selsarel.lands.api.events.memberholder.MemberHolderLevelChangedEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.inbox.InboxMessage;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.levels.requirement.CachedRequirement;
import me.selsarel.lands.api.memberholder.CMDTarget;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.relations.Relation;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.WarStats;
import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.api.war.enums.WarTeam;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMemberHolder implements HolderBase, StatsUpdater, StatsHolder, ChangeSaveable, MemberHolder {

    /**
     * Cap on stored membership requests; once reached, addMembershipRequest overwrites the request
     * with the earliest time instead of growing the list.
     */
    public static final int MAX_MEMBERSHIP_REQUESTS = 100;
    /**
     * Requirement values by identifier; a concurrent map because modifyRequirementCache can fill
     * it from a common-pool thread while the main thread reads it.
     */
    public final ConcurrentHashMap<String, Float> requirementCache = new ConcurrentHashMap<>();
    protected final UlidValue ulid;
    /**
     * Live sets that getAllies and getEnemies hand out directly; the addAlly and addEnemy methods
     * move a holder from one set to the other, so a holder is not kept as both ally and enemy by
     * those paths.
     */
    protected final Set<AbstractMemberHolder> allies;
    protected final Set<AbstractMemberHolder> enemies;
    /**
     * Offers this holder sent, keyed by the receiver's getUlid; there is at most one per
     * receiver.
     */
    protected final Map<UlidValue, AllyInviteImpl> relations = new HashMap<>();
    protected final Timestamp createdAt;
    /**
     * Offers other holders sent to this one; it is a list, so it neither rejects nor merges
     * duplicates.
     */
    protected final Collection<AllyInviteImpl> offersReceived = new ArrayList<>();
    protected final List<BaseMemberShipRequest> membershipRequests;
    private final String serverName;
    /**
     * Capped at 30 entries by addInboxMessage and re-sorted by message time after every insert.
     */
    protected List<LandsInboxMessage> inbox = new ArrayList<>();
    protected String name;
    protected String coloredName;
    protected String cmdName;
    public long lastCaptureFlagPlacement;
    /**
     * Remaining war shield in milliseconds; the shield methods keep it at zero or above and
     * hasWarshield treats any positive value as active.
     */
    protected long warshield;
    protected LandWarStats stats;
    protected WarState warState;
    private long lastActivity;
    /**
     * Time of the last completed save; it starts at construction so a new holder does not sort as
     * the oldest save.
     */
    private long lastChangeSave = System.currentTimeMillis();
    /**
     * Dirty flag set by setSaveChange and cleared by setChangeSaveTime; atomic so threads other
     * than the main thread can raise it.
     */
    private final AtomicBoolean saveChange = new AtomicBoolean(false);
    @NotNull
    protected AbstractLevel level;
    @Nullable
    protected Collection<LandPlayerBase> chatListeners = null;
    @Nullable
    private JsonObject extraData;
    @Nullable
    private ItemStack icon;
    @Nullable
    private HolderListener listener;

    /**
     * Strips the "&k" code, then removes spaces when they are disabled and colours when they are
     * disabled, and trims; for example "  My &kLand " with spaces disabled becomes "MyLand".
     */
    protected static String cleanName(String name) {
        name = name.replace("&k", "");
        final LandsConfig config = LandsConfig.getInstance();
        if (!config.isSpacesEnabled()) {
            name = name.replace(" ", "");
        }
        if (!config.isColorEnabled()) {
            // Colour codes are translated first so stripColor can recognise and remove them.
            name = org.bukkit.ChatColor.stripColor(ConfigUtil.colorize(name));
        }
        return name.trim();
    }

    /**
     * Marks a save only when something was actually removed, so clearing an empty inbox causes no
     * write.
     */
    public final void clearInbox() {
        if (!inbox.isEmpty()) {
            this.inbox.clear();
            this.setSaveChange();
        }
    }

    @Override
    public void refresh() {
        this.listener = null;
    }

    @Override
    public void setHeads(boolean loadHeadTextures, @NotNull StatsListener.Update update) {
        this.setLines(loadHeadTextures, update);
        this.refresh();
    }

    @Override
    public void setLines(boolean loadHeadTextures, @NotNull StatsListener.Update update) {
        // With no listener, or after refresh, updates are silently ignored.
        if (this.listener == null) {
            return;
        }

        this.listener.onUpdate(this, update);
    }

    public void replaceInvite(@NotNull AllyInviteImpl old, @Nullable AllyInviteImpl updated) {
        // Relations are keyed by the receiver's getUlid. The swap happens only while the stored
        // entry still equals old, so a later offer that already replaced it is left alone.
        final AllyInviteImpl current = this.getRelationTo(old.getReceiverNation());
        if (!old.equals(current)) {
            // already overwritten
            return;
        }

        // Removal is keyed by the receiver of old, which is the same key the new offer is stored
        // under below.
        if (this.removeRelationEntry(old) == null) {
            // entry is already removed
            return;
        }

        if (updated != null) {
            this.relations.put(updated.getReceiverNation().getUlid(), updated);
        }
    }

    /**
     * For each ally and enemy of this holder, the older instance holder is swapped for this one in
     * their sets, so they point at the live copy; the war state is taken over only when the old
     * instance had one, and the war is told of the swap.
     */
    protected void copyStateFrom(@NotNull AbstractMemberHolder holder) {
        this.getAllies().forEach(ally -> ally.replaceAlly(holder, this));
        this.getEnemies().forEach(enemy -> enemy.replaceEnemy(holder, this));
        final WarState state = holder.getWarState();
        if (state != null) {
            this.warState = state;
            state.onMemberHolderUpdated(holder, this);
        }

        this.lastActivity = holder.lastActivity;
    }

    public final void replaceAlly(@NotNull AbstractMemberHolder virtual, AbstractMemberHolder hard) {
        // Only acts when the old instance was present; online members then swap it in their own
        // ally view too, while replaceEnemy below has no such player step.
        if (this.allies.remove(virtual)) {
            this.allies.add(hard);
            this.getOnlineLandPlayers().forEach(player -> player.replaceAlly(virtual, hard));
        }
    }

    public final void replaceEnemy(@NotNull AbstractMemberHolder virtual, AbstractMemberHolder hard) {
        if (this.enemies.remove(virtual)) {
            this.enemies.add(hard);
        }
    }

    public final void addOfferReceived(@NotNull AllyInviteImpl relationOffer) {
        this.offersReceived.add(relationOffer);
    }

    /**
     * Overwrites any earlier offer to the same receiver, since the map holds at most one per
     * receiver ulid.
     */
    public final void putRelation(@NotNull AllyInviteImpl offer) {
        this.relations.put(offer.getReceiverNation().getUlid(), offer);
    }

    /**
     * Clears both sets before filling them, so the snapshot fully replaces the current relations
     * rather than merging with them.
     */
    public final void loadRelations(@NotNull RelationSnapshot snapshot) {
        this.allies.clear();
        this.enemies.clear();
        this.allies.addAll(snapshot.allies);
        this.enemies.addAll(snapshot.enemies);
    }

    /**
     * Another server changed this holder's relations: they are read again from storage.
     */
    public final CompletableFuture<Void> applyRelations(@NotNull RelationsChangedEvent event) {
        LandsDataManager database = Lands.getPlugin().getDatabase();

        // Storage is read on the common async pool, and the result is applied through a Bukkit
        // scheduler task so the sets change on the main thread; failures are logged and the future
        // completes with null instead of failing.
        return CompletableFuture.supplyAsync(() -> database.getRelations(this))
                .thenAcceptAsync(this::loadRelations, task -> Bukkit.getScheduler().runTask(Lands.getPlugin(), task))
                .exceptionally(e -> {
                    LandsLogger.logError("Failed to apply the relations of " + this.getName() + " sent by " + event.server, e);
                    return null;
                });
    }

    public void markActivity() {
        this.lastActivity = System.currentTimeMillis();
    }

    public long getLastActivity() {
        return lastActivity;
    }

    @Override
    public long getLastCaptureFlagPlacement() {
        return lastCaptureFlagPlacement;
    }

    @Override
    @NotNull
    public String getUlidString() {
        return this.ulid.toString();
    }

    @Override
    @NotNull
    public String getTypeName() {
        return this.getType().toString();
    }

    @Override
    @NotNull
    public final String getServerName() {
        return serverName;
    }

    @Override
    public boolean forceSaveOnShutdown() {
        return false;
    }

    @NotNull
    public final List<LandsInboxMessage> getRecentInbox(InboxCategory category, long fetchTime) {
        return this.inbox.stream()
                .filter(message -> message.shouldAlertMembers() && (message.getCategory() == category || category == InboxCategory.ALL) && message.time > fetchTime)
                .collect(Collectors.toList());
    }

    @Override
    @NotNull
    public String getColorName() {
        return this.getColorName(null);
    }

    @NotNull
    public final String getColoredName() {
        return coloredName;
    }

    protected AbstractMemberHolder(
            UlidValue ulid,
            String serverName,
            JsonObject stats,
            String name,
            Timestamp createdAt,
            long warshield,
            JsonArray inbox,
            @NotNull AbstractLevel level,
            @Nullable JsonObject extraData,
            @Nullable HolderListener listener,
            @Nullable ItemStack icon,
            List<BaseMemberShipRequest> membershipRequests,
            Set<AbstractMemberHolder> allies,
            Set<AbstractMemberHolder> enemies
    ) {
        // A missing stats object starts fresh stats rather than failing.
        this.stats = stats == null ? new LandWarStats() : new LandWarStats(stats);
        this.warshield = warshield;
        this.membershipRequests = membershipRequests;
        this.allies = allies;
        this.enemies = enemies;
        this.serverName = serverName;
        this.level = level;
        this.ulid = ulid;
        this.createdAt = createdAt;
        this.icon = icon;
        this.listener = listener;

        // After colours are translated, any leftover "&" is dropped; the plain name is the same
        // text with colour codes stripped.
        final String translated = ConfigUtil.colorize(cleanName(name)).replace("&", "");
        final String clear = ChatColor.stripColor(translated);

        final LandsConfig landsConfig = LandsConfig.getInstance();
        // With colours off, both names are the plain text, so getColoredName then shows no colour.
        if (landsConfig.isColorEnabled()) {
            this.setNames(clear, translated);
        } else {
            this.setNames(clear, clear);
        }

        if (inbox != null) {
            try {
                // Loaded with live false, so restoring the inbox fires no event, messages nobody
                // and marks no save; an error stops the loading, keeps the messages already added
                // and is only logged.
                inbox.forEach(message -> this.addInboxMessage(LandsInboxMessage.fromJson(message.getAsJsonObject()), false, null, false));
            } catch (Throwable e) {
                LandsLogger.error("Failed to load inbox: " + this, e);
            }
        }

        this.extraData = extraData;
    }

    @Override
    @NotNull
    public final String getCMDName() {
        return cmdName;
    }

    public final boolean isCached() {
        // True only when the database returns this very object for the ulid, compared by identity
        // hash rather than equals.
        return System.identityHashCode(Lands.getPlugin().getDatabase().getMemberHolder(this.ulid)) == System.identityHashCode(this);
    }

    protected final void checkCached() {
        if (!this.isCached()) {
            throw new IllegalStateException("Isn't cached");
        }
    }

    /**
     * An empty plain name is replaced by "?" for both the plain and the coloured name, and the
     * command name is always derived from the plain name.
     */
    protected final void setNames(String name, String colored) {
        this.name = name;
        if (this.name.isEmpty()) {
            LandsLogger.warn("Invalid name: " + this);
            this.name = "?";
            colored = this.name;
        }
        this.coloredName = colored;

        final String cmdName = CMDTarget.parseCMDName(this.name);
        this.cmdName = cmdName;
    }

    @NotNull
    public static String toCmdKey(@NotNull String name) {
        return ConfigUtil.normalize(CMDTarget.parseCMDName(name));
    }

    @NotNull
    public final UlidValue getUlidKey() {
        return this.ulid;
    }

    @NotNull
    public final UlidValue getUlid() {
        return this.ulid;
    }

    /**
     * Takes over the relations, war state and activity of an older instance of this holder,
     * e.g. one replaced by a copy received from another server.
     */
    public void takeOver(@NotNull AbstractMemberHolder sender) {
        this.copyStateFrom(sender);
    }

    public final void replaceFrom(@NotNull AbstractMemberHolder old) {
        this.takeOver(old);
    }

    /**
     * Runs when the storage has loaded every holder (stage INIT) and later stages.
     */
    public void init(boolean loadExtra, @NotNull Loadable.Stage stage) {
    }

    /**
     * Runs for a holder loaded or replaced while the plugin runs, and when all worlds are loaded.
     */
    public void load(boolean loadExtra, @NotNull Loadable.Stage stage) {
    }

    @NotNull
    public final String getCmdKey() {
        return toCmdKey(this.name);
    }

    /**
     * The key the holder is found under by name; the same as {@link #getCmdKey()}.
     */
    @NotNull
    public final String getNameKey() {
        return this.getCmdKey();
    }

    @Override
    @NotNull
    public final String getName() {
        return name;
    }

    private static List<String> buildInboxLore(@Nullable PlayerData viewer, List<? extends InboxMessage> messages) {
        // The lines follow the order InboxMenu gives for category ALL, so the preview matches the
        // first entries of the inbox menu.
        final List<? extends InboxMessage> filtered = InboxMenu.filterMessages(InboxCategory.ALL, messages);
        final List<String> inbox = new ArrayList<>();

        // Counts lines added so the cut-off after ten applies to the filtered list, not the raw
        // inbox.
        int a = 0;
        for (final InboxMessage message : filtered) {
            String text = message.getTextWithDate(viewer);
            // Worked example: a 45-character line is cut to its first 30 characters plus "...",
            // giving 33. After the tenth line, if more remain, a dark-gray marker is added and the
            // loop stops. An empty inbox shows the "value.none" text instead.
            if (text.length() > 30) {
                text = text.substring(0, 30) + "...";
            }

            inbox.add(org.bukkit.ChatColor.GRAY + text);

            a++;
            if (a == 10 && filtered.size() > 10) {
                inbox.add(org.bukkit.ChatColor.DARK_GRAY + "...");
                break;
            }
        }

        if (inbox.isEmpty()) {
            inbox.add(Messages.getMessages(viewer).getString("value.none"));
        }

        return inbox;
    }

    public void addAllyRelation(AbstractMemberHolder holder, @Nullable LandPlayerBase invoker) {
        // Each side adds the other in turn; the relation is saved and members refreshed only when
        // both sides newly added it.
        if (this.addAlly(holder, invoker)) {
            if (holder.addAlly(this, invoker)) {
                Lands.getPlugin().getDatabase().saveRelationAsync(this, holder);
                this.refreshHolders(holder);
            }
        }
    }

    protected final void refreshHolders(AbstractMemberHolder holder) {
        // Members of both holders are gathered into one set, so a player counted in both refreshes
        // only once.
        final Collection<LandPlayerBase> players = new HashSet<>(this.getOnlineLandPlayers());
        players.addAll(holder.getOnlineLandPlayers());
        players.forEach(LandPlayerBase::refreshAllies);
    }

    public void addChatListener(LandPlayerBase player) {
        if (this.chatListeners == null) {
            this.chatListeners = new ArrayList<>();
        }

        // A player is listed at most once, so repeated calls add no duplicates.
        if (!this.chatListeners.contains(player)) {
            this.chatListeners.add(player);
        }
    }

    public boolean setEnemy(AbstractMemberHolder holder, @Nullable LandPlayerBase invoker) {
        // Besides both sides adding the enemy, any pending offers between the two are dropped on
        // both sides before saving; true only when both sides changed.
        if (this.addEnemy(holder, invoker)) {
            if (holder.addEnemy(this, invoker)) {
                this.removeRelation(holder);
                holder.removeRelation(this);

                Lands.getPlugin().getDatabase().saveRelationAsync(this, holder);
                this.refreshHolders(holder);
                return true;
            }
        }

        return false;
    }

    public void addInboxMessage(LandsInboxMessage message, boolean sendMessage, @Nullable LandPlayer ignore) {
        this.addInboxMessage(message, sendMessage, ignore, true);
    }

    public void addInboxMessage(LandsInboxMessage message, boolean sendMessage, @Nullable LandPlayer ignore, boolean live) {
        // Messages without text are ignored entirely: not stored, announced or saved.
        if (!message.hasText()) {
            return;
        }

        // At 30 entries the message overwrites whatever sits last after the previous sort, so the
        // size stays 30; with fewer it is appended, and then the list is re-sorted by time.
        if (this.inbox.size() >= 30) {
            this.inbox.set(this.inbox.size() - 1, message);
        } else {
            this.inbox.add(message);
        }

        this.inbox.sort(LandsInboxMessage::compareByTime);

        // Only live messages fire the event and mark a save; the constructor passes false when
        // restoring stored messages.
        if (live) {
            EventManager.callEvent(new InboxMessageReceivedEvent(this, message));
            if (sendMessage) {
                // A copy: the land's own set of online members must keep the one left out.
                final Collection<? extends LandPlayer> recipients = new ArrayList<>(this.getOnlineLandPlayers());
                if (ignore != null) {
                    recipients.remove(ignore);
                }

                Lands.getPlugin().getDatabase();
                recipients.forEach(player -> {
                    // Only players with the inbox flag set get the chat notice, phrased through
                    // the holder's war name for that player.
                    if (player.hasFlag(Flags.SHOW_INBOX)) {
                        player.sendMessage("event.inbox", new String[]{"{object}", "{message}"}, new String[]{this.getWarName(player), message.getText(player)});
                    }
                });
            }

            this.setSaveChange();
        }
    }

    public void addMembershipRequest(BaseMemberShipRequest request) {
        // Duplicates are detected by equals, so the same request twice changes nothing and marks
        // no save.
        if (this.membershipRequests.contains(request)) {
            return;
        }

        if (this.membershipRequests.size() >= MAX_MEMBERSHIP_REQUESTS) {
            // delete the oldest request
            BaseMemberShipRequest oldest = this.membershipRequests.get(0);
            int index = 0;

            // Linear scan for the earliest time; ties keep the first one found because before is
            // strict. For example, times 5, 2, 2 pick index 1, and the new request takes that
            // slot.
            for (int a = 1; a < this.membershipRequests.size(); a++) {
                final BaseMemberShipRequest current = this.membershipRequests.get(a);
                if (current.time.before(oldest.time)) {
                    oldest = current;
                    index = a;
                }
            }

            this.membershipRequests.set(index, request);
        } else {
            this.membershipRequests.add(request);
        }

        this.setSaveChange();
    }

    /**
     * reduce the warshield
     *
     * @param milliseconds the milliseconds to remove
     */
    public void reduceWarshield(long milliseconds) {
        // Clamped at zero, so removing 8000 ms from a 5000 ms shield leaves 0; unlike addWarshield
        // it does not mark a save.
        this.warshield = Math.max(0L, warshield - milliseconds);
    }

    /**
     * @return the membership requests as json array
     */
    @NotNull
    public final JsonArray getMembershipRequestsJson() {
        final JsonArray array = new JsonArray();
        this.membershipRequests.forEach(request -> array.add(request.toJson()));
        return array;
    }

    /**
     * @param milliseconds the milliseconds
     */
    @Override
    public void addWarshield(long milliseconds) {
        // A negative amount shortens the shield and the result is floored at zero, so this also
        // serves as a reduction that is saved.
        this.warshield += milliseconds;
        if (this.warshield < 0L) {
            this.warshield = 0L;
        }

        this.setSaveChange();
    }

    public <M extends FlagHolder<M, S, V, T>,
            S extends FlagState<V, T>,
            V extends FlagValue,
            T extends FlagSetting<V>> void addInboxMenu(M menu) {
        // The item shows the inbox size as {amount} and up to ten preview lines wrapped at 37
        // characters; clicking opens the inbox menu, and the handler returns false.
        MessageSender.addItem(menu, "inbox", null, new String[]{"{amount}"}, () -> new String[]{String.valueOf(this.inbox.size())}, "{inbox}", () -> LineWrapper.wrap(buildInboxLore(menu.viewer, this.getInbox()), 37), () -> {
            new InboxMenu(menu.viewer, menu.target, this).open();
            return false;
        });
    }

    public <M extends FlagHolder<M, S, V, T>,
            S extends FlagState<V, T>,
            V extends FlagValue,
            T extends FlagSetting<V>> void addMenuEntries(M menu) {
        this.addLevelMenu(menu);
    }

    public <M extends FlagHolder<M, S, V, T>,
            S extends FlagState<V, T>,
            V extends FlagValue,
            T extends FlagSetting<V>> void addLevelMenu(M menu) {
        // Whether the level item appears depends on the level switch for lands or for nations,
        // chosen by holder type.
        if (this.getType() == HolderType.LAND ? LevelManager.landEnabled : LevelManager.nationEnabled) {
            MessageSender.addItem(menu, "level", null, null, null, null, null, () -> {
                new LevelProgressMenu(menu.viewer, menu.target, this).open();
                return false;
            });
        }
    }

    @Override
    public CompletableFuture<? extends Level> calculateLevel(boolean onlyRequirements) {
        // The caller's flag is passed as the first argument of calculateLevelAsync, and saving is
        // always requested.
        return this.calculateLevelAsync(onlyRequirements, true);
    }

    public final CompletableFuture<AbstractLevel> calculateLevelDefault() {
        return this.calculateLevelAsync(true, true);
    }

    public final CompletableFuture<AbstractLevel> calculateLevelAsync(boolean updateHolograms, boolean save) {
        // Runs on the common async pool; any error, including from third-party requirement code,
        // is logged and the future yields null instead of failing.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return this.computeLevel(updateHolograms, save);
            } catch (Throwable e) {
                LandsLogger.error("Failed to calculate level. Please check any 3rd party plugins that integrate into Lands.", e);
                return null;
            }
        });
    }

    @NotNull
    public final CompletableFuture<Void> calculateAndPublish() {
        // Saving and publishing follow once the level step finishes, even when that step yielded
        // null.
        return this.calculateLevelDefault().thenCompose(ignored -> this.saveAndPublishToRedis());
    }

    public abstract boolean canManage(@NotNull LandPlayerBase player);

    public abstract boolean hasRoleFlag2(@NotNull LandPlayerBase player, @NotNull RoleFlag flag, boolean includeConfig);

    public abstract LandResult getRoleFlagValue(@NotNull LandPlayerBase player, @NotNull RoleFlag flag);

    public abstract SpawnStatus getLandPlayerInfo(LandPlayer player, boolean check, boolean world);

    public void clearRequirementCache() {
        this.requirementCache.clear();
    }

    @Override
    public int compareToSave(ChangeSaveable object) {
        // Orders holders by the time of their last save, earliest first, so the least recently
        // saved come first.
        return Long.compare(this.getLastChangeSave(), object.getLastChangeSave());
    }

    @Override
    public final int hashCode() {
        // Based on the ulid alone, so a holder keeps the same hash across name or state changes.
        return this.ulid.hashCode();
    }

    @Override
    public CompletableFuture<Void> delete() {
        // Relations and offers are undone before the future completes; nothing else is removed
        // here.
        this.clearRelations();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    @NotNull
    public Collection<AbstractMemberHolder> getAllies() {
        return this.allies;
    }

    @Override
    @Deprecated
    public long getCreationTime() {
        return this.createdAt.getTime();
    }

    @Override
    @NotNull
    public final Timestamp getCreatedAt() {
        return this.createdAt;
    }

    @Override
    @NotNull
    public Collection<AbstractMemberHolder> getEnemies() {
        return this.enemies;
    }

    @Override
    public String getExpressionPrefix() {
        // For example a type whose text is "LAND" gives the normalised type followed by "_", used
        // to prefix expression variables.
        return ConfigUtil.normalize(this.getType().toString()) + "_";
    }

    @Nullable
    public ItemStack getIcon() {
        return this.icon;
    }

    public void setIcon(@Nullable ItemStack icon) {
        this.icon = icon;
        this.setSaveChange();
    }

    @NotNull
    public ItemStack getIconOrOwnerHead() {
        // With no icon set, the owner's head from the name cache is shown instead, so this never
        // returns the null that getIcon can.
        return this.icon == null ? LandsLogger.getCore().getNameCache().getHead(this.getOwnerUID()) : this.icon;
    }

    @Override
    @NotNull
    public List<LandsInboxMessage> getInbox() {
        return this.inbox;
    }

    @Nullable
    public InboxMessage getInboxMessage(String key) {
        // Linear search that returns the first message with an equal key, or null when none
        // matches.
        for (final LandsInboxMessage message : inbox) {
            if (message.getKey().equals(key)) {
                return message;
            }
        }

        return null;
    }

    @Override
    @NotNull
    public List<LandsInboxMessage> getInbox(@NotNull InboxCategory category) {
        return this.inbox.stream()
                .filter(message -> message.appliesToFilter(category))
                .collect(Collectors.toList());
    }

    @Override
    public long getLastChangeSave() {
        return this.lastChangeSave;
    }

    @NotNull
    public AbstractLevel getLevelInfo() {
        return this.level;
    }

    public final void setLevel(AbstractLevel level) {
        this.level = level;
    }

    @Nullable
    protected AbstractLevel changeLevel(@NotNull AbstractLevel newLevelInfo, boolean updateHolograms) {
        final AbstractLevel oldLevelInfo = this.level;
        // Returns null when the level is unchanged, so callers can tell that nothing happened.
        if (oldLevelInfo.equals(newLevelInfo)) {
            return null;
        }

        this.level = newLevelInfo;

        // Going from position 3 to 2 runs the downgrade hook before the event; an upgrade skips
        // it.
        if (newLevelInfo.position < oldLevelInfo.position) {
            this.onLevelDowngrade();
        }

        // The event carries the old level; the new one is already set on the holder.
        EventManager.callEvent(new MemberHolderLevelChangedEvent(this, oldLevelInfo));

        if (updateHolograms) {
            // A save is marked only when updateHolograms is true; otherwise the new level stays
            // unsaved until some other change.
            this.setSaveChange();
        }

        return this.level;
    }

    public List<BaseMemberShipRequest> getMembershipRequests() {
        return this.membershipRequests;
    }

    public Collection<AllyInviteImpl> getOffersReceived() {
        return offersReceived;
    }

    @Override
    @NotNull
    public Relation getRelation(@NotNull UUID target) {
        // Allies are checked before enemies, so a player trusted in both an ally and an enemy
        // counts as ALLY.
        for (final AbstractMemberHolder holder : this.getAllies()) {
            if (holder.isTrusted(target)) {
                return Relation.ALLY;
            }
        }

        for (final AbstractMemberHolder holder : this.getEnemies()) {
            if (holder.isTrusted(target)) {
                return Relation.ENEMY;
            }
        }

        return Relation.NEUTRAL;
    }

    @Nullable
    public AllyInviteImpl getRelationTo(AbstractMemberHolder target) {
        return this.relations.get(target.getUlid());
    }

    public Collection<AllyInviteImpl> getOffersSent() {
        return this.relations.values();
    }

    @NotNull
    public LandWarStats getStatsData() {
        return this.stats;
    }

    @Override
    @Nullable
    public War getWar() {
        final WarState state = this.getWarState();
        // A war state exists before fighting starts; only one in the FIGHT status is returned
        // here, cast to War.
        return state != null && state.getState() == WarStatus.FIGHT ? (War) state : null;
    }

    @NotNull
    public abstract ClaimedLand getParent();

    public abstract double getUpkeepCosts();

    @NotNull
    public abstract Collection<ClaimedLand> getClaimedLands();

    /**
     * Keeps the holder's current state in the cache the servers share.
     */
    @NotNull
    public abstract CompletableFuture<Void> syncToRedis();

    /**
     * Same as {@link #syncToRedis()}, the name its other callers use.
     */
    @NotNull
    public CompletableFuture<Void> publishToRedis() {
        return this.syncToRedis();
    }

    /**
     * The members of the holder who are online on this server.
     */
    @NotNull
    public abstract Collection<LandPlayerBase> getOnlineLandPlayers();

    @NotNull
    public abstract CompletableFuture<OfflineBlockCoordinate> getSpawnCoordinate();

    public WarState getWarState() {
        return this.warState;
    }

    public final void clearWarState(@NotNull WarState state) {
        // Clears only when the given state is the current one, so ending an older war cannot
        // remove a newer one.
        if (this.warState != null && this.warState.equals(state)) {
            this.warState = null;
        }
    }

    public void joinWar(@NotNull WarState war) {
        // Joining again is allowed only for a state with the same attacker and defender, in which
        // case it replaces the stored one.
        if (this.warState != null) {
            // already part of a war

            if (!war.getAttacker().equals(this.warState.getAttacker()) || !war.getDefender().equals(this.warState.getDefender())) {
                throw new IllegalStateException("Can't join multiple wars");
            }
        }

        this.warState = war;
    }

    @Override
    public WarTeam getWarTeam() {
        final WarState warState = this.getWarState();

        if (warState == null) {
            return WarTeam.NEUTRAL;
        }

        // Without a war state the holder is NEUTRAL; otherwise the war decides its side.
        return warState.getTeam(this);
    }

    @Override
    public long getWarshield() {
        return this.warshield;
    }

    @NotNull
    public String getFormattedWarshield(@Nullable PlayerData formatterRules) {
        return TimeFormatter.formatDuration(formatterRules, this.warshield);
    }

    @NotNull
    public abstract CompletableFuture<OfflineBlockCoordinate> getBorderCoordinate(final int y);

    @Override
    @Nullable
    public Integer getWebMapBorderColor() {
        return this.getWebMapFillColor();
    }

    @NotNull
    public String getColorName(@Nullable CommandSender sender) {
        // The sender is not used; the level's last colour codes are put in front of the coloured
        // name.
        return this.level.lastColors + this.getColoredName();
    }

    @Override
    @Nullable
    public Integer getWebMapFillColor() {
        // The colour comes from the coloured display name; if no chat colour or no AWT colour can
        // be found, null is returned and no map colour is set.
        final ChatColor color = Messages.colorOf(this.getColorName());
        if (color == null) {
            return null;
        }

        final Color awt = color.getColor();
        if (awt == null) {
            return null;
        }

        return ConfigUtil.colorToRgb(awt);
    }

    public abstract AbstractLevel computeLevel(boolean currentLevelMustOnTop, boolean save);

    public boolean hasAllies() {
        return !this.allies.isEmpty();
    }

    public abstract boolean canUpgrade(@NotNull ClaimedLand land);

    @Override
    public final boolean hasSaveChange() {
        return this.saveChange.get();
    }

    @Override
    public boolean hasWarshield() {
        return this.warshield > 0L;
    }

    public JsonArray getInboxJson() {
        final JsonArray array = new JsonArray();
        this.inbox.forEach(inbox -> array.add(inbox.toJson()));

        return array;
    }

    @Override
    public boolean isAlly(@NotNull MemberHolder object) {
        if (!(object instanceof AbstractMemberHolder)) {
            return false;
        }

        return this.getAllies().contains(object);
    }

    public boolean isChatListener(LandPlayerBase player) {
        if (this.chatListeners == null) {
            return false;
        }

        return this.chatListeners.contains(player);
    }

    @Override
    public boolean isEnemy(@NotNull MemberHolder object) {
        return object instanceof AbstractMemberHolder && enemies.contains(object);
    }

    public boolean isFighting() {
        final WarState war = this.getWarState();
        return war != null && war.getState() == WarStatus.FIGHT;
    }

    public static Collection<AllyInviteImpl> loadOffers(JsonArray array, @NotNull AbstractMemberHolder current, boolean send) {
        final Collection<AllyInviteImpl> relations = new ArrayList<>();
        array.forEach(object -> {
            // Entries the invite parser rejects come back as null and are skipped, so one bad
            // entry doesn't abort the rest.
            final AllyInviteImpl offer = AllyInviteImpl.fromJsonFor(object.getAsJsonObject(), current, send);
            if (offer != null) {
                relations.add(offer);
            }
        });
        return relations;
    }

    public static Set<AbstractMemberHolder> loadRelationSet(JsonArray array) {
        final LandsDataManager database = Lands.getPlugin().getDatabase();
        final Set<AbstractMemberHolder> holders = new HashSet<>();

        array.forEach(element -> {
            // Each entry is a ulid string looked up among holders the database already holds;
            // unknown ulids are dropped, so the result only contains holders loaded before this
            // call.
            final AbstractMemberHolder holder = database.getMemberHolder(UlidValue.parse(element.getAsString()));
            if (holder != null) {
                holders.add(holder);
            }
        });

        return holders;
    }

    @Override
    public final boolean isInWar() {
        return this.getWarState() != null;
    }

    public final boolean isRealWar() {
        // Unlike isInWar, this is false for a declaration that is not a War.
        return this.warState instanceof War;
    }

    @Override
    public boolean isRequirementCached(@NotNull String key) {
        return this.requirementCache.containsKey(key);
    }

    @Override
    public boolean isWarField() {
        return true;
    }

    @Override
    @NotNull
    public final CompletableFuture<Boolean> leaveWar() {
        final WarState state = this.getWarState();
        if (state != null) {
            // A War is ended with this holder's enemy passed to end; any other state is cast to a
            // unilateral declaration and deleted, and a state of another type would fail the cast.
            if (state instanceof War) {
                final War war = (War) state;
                return war.end(war.getEnemy(this), false, 0.0D).thenApply(v -> true);
            } else {
                final UnilateralWarDeclaration declaration = (UnilateralWarDeclaration) state;
                return declaration.delete().thenApply(v -> true);
            }
        } else {
            // Not in a war: the future completes with null, not false.
            return CompletableFuture.completedFuture(null);
        }
    }

    public void addAllyUnchecked(AbstractMemberHolder ally) {
        // Adds without messages, saves or removing the holder from the enemy set.
        this.allies.add(ally);
    }

    public void addEnemyUnchecked(AbstractMemberHolder enemy) {
        this.enemies.add(enemy);
    }

    @Override
    @NotNull
    public CompletableFuture<@Nullable Float> modifyRequirementCache(@NotNull String requirementIdentifier, float amount, boolean bypassMinimumLimit) {
        // Uncached values are read from the requirement itself on the common pool; cached ones are
        // adjusted at once on the caller's thread.
        if (!this.isRequirementCached(requirementIdentifier)) {
            return CompletableFuture.supplyAsync(() -> {
                // Get the requirement
                final CachedRequirement<AbstractMemberHolder> requirement;
                // Lands and nations keep separate requirement registries, picked by holder type.
                if (this.getType() == HolderType.LAND) {
                    requirement = LevelManager.landRequirementCache.get(requirementIdentifier);
                } else {
                    requirement = LevelManager.nationRequirementCache.get(requirementIdentifier);
                }

                // An identifier that is not a cached requirement for this type yields a null
                // result rather than an error.
                if (requirement == null) {
                    return null;
                }

                // Get current value from requirement (Costly)
                final float current = requirement.retrieveValue(this);
                return this.addRequirementValue(requirementIdentifier, current, amount, bypassMinimumLimit);
            });
        } else {
            // Get current value from cache [Fast]
            final float current = this.getCachedRequirement(requirementIdentifier);
            return CompletableFuture.completedFuture(this.addRequirementValue(requirementIdentifier, current, amount, bypassMinimumLimit));
        }
    }

    private float addRequirementValue(String requirementIdentifier, float current, float amount, boolean bypassMinimumLimit) {
        // Add our value
        float newValue = current + amount;

        // Make sure, we can't have negative values
        if (!bypassMinimumLimit && newValue < 0) {
            newValue = 0F;
        }

        // Update cache
        this.updateRequirementCache(requirementIdentifier, newValue);
        return newValue;
    }

    @Override
    @NotNull
    public WarStats getStats() {
        return this.getStatsData();
    }

    @Override
    @NotNull
    public Level getLevel() {
        return this.getLevelInfo();
    }

    @Override
    @NotNull
    public ULID getULID() {
        return this.getUlid();
    }

    @Override
    @NotNull
    public JsonElement toJsonElement() {
        return this.toJsonExtended();
    }

    public abstract int getMaxMembers2();

    private AllyInviteImpl removeRelationEntry(AllyInviteImpl offer) {
        // Keyed by the offer's receiver, matching how offers are stored; returns the removed offer
        // or null.
        return this.relations.remove(offer.getReceiverNation().getUlid());
    }

    public boolean removeOfferReceived(AllyInviteImpl relationOffer) {
        if (this.offersReceived.remove(relationOffer)) {
            this.setSaveChange();
            return true;
        }

        return false;
    }

    public boolean removeOfferSent(AllyInviteImpl old) {
        // When a sent offer is dropped here, the receiver is told to drop it from its received
        // list too, so both sides stay in step.
        if (this.removeRelationEntry(old) != null) {
            this.setSaveChange();
            old.getReceiverNation().removeOfferReceived(old);
            return true;
        }

        return false;
    }

    public boolean removeAlly(AbstractMemberHolder holder, boolean isAlly, @Nullable LandPlayerBase invoker) {
        // Both sides must drop the alliance; only then are pending offers cleared on both sides,
        // the stored relation deleted and members refreshed. isAlly decides whether each side
        // posts a removal message.
        if (this.removeAllyRelation(holder, isAlly, invoker)) {
            if (holder.removeAllyRelation(this, isAlly, invoker)) {
                this.removeRelation(holder);
                holder.removeRelation(this);

                Lands.getPlugin().getDatabase().deleteRelationAsync(this, holder);
                this.refreshHolders(holder);
                return true;
            }
        }

        return false;
    }

    public void removeChatListener(LandPlayerBase player) {
        if (this.chatListeners == null) {
            return;
        }

        // Setting the list back to null when empty lets the null checks elsewhere act as a fast
        // path.
        this.chatListeners.remove(player);

        if (this.chatListeners.isEmpty()) {
            this.chatListeners = null;
        }
    }

    private boolean removeRelation(AbstractMemberHolder holder) {
        final UlidValue worldId = holder.getUlid();
        // Drops every sent offer whose sender or receiver is the given holder, comparing ulids
        // rather than objects.
        boolean change = this.relations.entrySet().removeIf(entry -> {
            final AllyInviteImpl value = entry.getValue();
            return value.getSenderId().equals(worldId) || value.getReceiverId().equals(worldId);
        });

        // Received offers are filtered the same way; a save is marked if either collection
        // changed.
        if (this.offersReceived.removeIf(invite -> invite.getSenderId().equals(worldId) || invite.getReceiverId().equals(worldId))) {
            change = true;
        }

        if (change) {
            this.setSaveChange();
            return true;
        }

        return false;
    }

    @Override
    public void removeInboxMessage(@NotNull InboxMessage message) {
        Checks.requireNonNull(message, "message");
        // The message must be a LandsInboxMessage or the cast throws; a save is marked only if it
        // was present.
        if (this.inbox.remove((LandsInboxMessage) message)) {
            this.setSaveChange();
        }
    }

    public boolean removeMembershipRequest(BaseMemberShipRequest request) {
        return this.membershipRequests.remove(request);
    }

    protected boolean receiveOffer(AllyInviteImpl offer, @Nullable LandPlayerBase invoker) {
        // Because offersReceived is a list, add succeeds on every call, so each offer posts an
        // inbox message to online members and marks a save.
        if (this.offersReceived.add(offer)) {
            this.addInboxMessage(new LandsInboxMessage(InboxCategory.RELATIONS, "relation." + (offer.isEnemyInvite() ? "enemy" : "ally") + ".offer", new String[]{"{0}"}, new String[]{offer.getSenderNation().getWarName(invoker)}, false), true, invoker);
            this.setSaveChange();
            return true;
        } else {
            return false;
        }
    }

    protected boolean setRelation(AllyInviteImpl offer) {
        // Replaces any earlier offer to the same receiver; a change is reported only when the
        // stored offer differs from the new one.
        final AllyInviteImpl old = this.relations.put(offer.getReceiverNation().getUlid(), offer);
        if (!offer.equals(old)) {
            this.setSaveChange();
            return true;
        }

        return false;
    }

    public void removeEnemy(AbstractMemberHolder holder, boolean isEnemy, @Nullable LandPlayerBase invoker) {
        // Both sides must drop the enmity before offers are cleared, the stored relation deleted
        // and members refreshed; isEnemy decides whether each side posts a message.
        if (this.removeEnemyRelation(holder, isEnemy, invoker)) {
            if (holder.removeEnemyRelation(this, isEnemy, invoker)) {
                this.removeRelation(holder);
                holder.removeRelation(this);

                Lands.getPlugin().getDatabase().deleteRelationAsync(this, holder);
                this.refreshHolders(holder);
            }
        }
    }

    @Nullable
    public AllyInviteImpl offerAlly(AbstractMemberHolder holder, @Nullable LandPlayerBase invoker) {
        // Offering to an existing ally is a caller error and throws.
        if (this.isAlly(holder)) {
            throw new IllegalArgumentException("Target is already an ally");
        }

        // At most one pending offer per receiver: if one exists, nothing is sent and null is
        // returned.
        final AllyInviteImpl old = this.relations.get(holder.getUlid());
        if (old == null) {
            final AllyInviteImpl offer = new AllyInviteImpl(this, holder);
            this.setRelation(offer);
            // The offer is stored on this side first, then handed to the receiver, which posts the
            // inbox notice.
            holder.receiveOffer(offer, invoker);
            return offer;
        } else {
            return null;
        }
    }

    @Override
    public abstract void sendMessage(@NotNull UUID uuid, @NotNull String message, LandChatEvent.MessageSource source);

    @Nullable
    public AllyInviteImpl offerEnemy(AbstractMemberHolder holder, @Nullable LandPlayerBase invoker) {
        // Unlike offerAlly, this requires the target to already be an enemy and throws otherwise.
        if (!this.isEnemy(holder)) {
            throw new IllegalArgumentException("Target is not enemy");
        }

        final AllyInviteImpl old = this.relations.get(holder.getUlid());
        if (old == null) {
            final AllyInviteImpl offer = new AllyInviteImpl(this, holder);
            this.setRelation(offer);
            holder.receiveOffer(offer, invoker);
            return offer;
        } else {
            return null;
        }
    }

    @Override
    public void setAffectedPlayers(@NotNull String key, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder) {
        // For key "land_" this adds "land_trusted" with the trusted players and "land_online" with
        // the UUIDs of online players.
        builder
                .put(key + "trusted", this.getTrustedPlayers())
                .put(key + "online", this.getOnlinePlayers().stream().map(OfflinePlayer::getUniqueId).collect(Collectors.toList()));
    }

    @Override
    public final void setChangeSaveTime() {
        // The time is recorded before the flag is cleared, so compareToSave sees the new save
        // time.
        this.lastChangeSave = System.currentTimeMillis();
        this.saveChange.set(false);
    }

    @Override
    public void setExpressionVariables(@NotNull String key, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID player) {
        // For key "k" this adds "k" with the command name plus "kname", "klevel" with the level
        // position and "kbalance"; "kplayer_trusted" is added only when a player is given.
        builder.put(key, this.getCMDName())
                .put(key + "name", this.getName())
                .put(key + "level", this.level.position)
                .put(key + "balance", this.getBalance());

        if (player != null) {
            builder.put(key + "player_trusted", this.isTrusted(player));
        }
    }

    public final void updateChangeSaveTime() {
        this.setChangeSaveTime();
    }

    @Override
    public void setSaveChange() {
        this.saveChange.set(true);
    }

    @Override
    public void setWarShield(long milliseconds) {
        // Negative values are stored as zero, and the change is always marked for saving.
        this.warshield = Math.max(0L, milliseconds);
        this.setSaveChange();
    }

    /**
     * The holder as JSON, with what its kind adds (see {@link #toJsonExtended()}).
     */
    @NotNull
    public JsonObject toJson() {
        return this.toJsonExtended();
    }

    @NotNull
    public JsonObject toJsonExtended() {
        final JsonObject object = new JsonObject();
        object.addProperty("ulid", this.ulid.toString());
        object.addProperty("server", this.getServerName());
        object.addProperty("created_at", this.createdAt.getTime());
        object.add("inbox", this.getInboxJson());
        object.addProperty("shield", this.getWarshield());
        object.addProperty("icon", ItemSerializer.serialize(this.getIcon()));
        object.addProperty("level", this.getLevelInfo().getIndex());
        // The stored name is the coloured name passed through the name formatter, not the plain
        // name.
        object.addProperty("name", ConfigUtil.formatName(this.getColoredName(), true));
        object.add("stats", this.getStatsData().toJson());
        object.add("membershipRequests", this.getMembershipRequestsJson());

        JsonObject relations = new JsonObject();

        JsonArray allies = new JsonArray();
        // Allies and enemies are stored by ulid string, the same string form loadRelationSet
        // parses back into cached holders.
        this.allies.forEach(holder -> allies.add(holder.getUlid().toString()));
        relations.add("allies", allies);

        JsonArray enemies = new JsonArray();
        this.enemies.forEach(holder -> enemies.add(holder.getUlid().toString()));
        relations.add("enemies", enemies);

        JsonArray offersReceived = new JsonArray();
        this.offersReceived.forEach(offer -> offersReceived.add(offer.toJson()));
        relations.add("offersReceived", offersReceived);

        JsonArray offersSent = new JsonArray();
        // Sent offers come from the relations map values, so there is at most one per receiver.
        this.getOffersSent().forEach(offer -> offersSent.add(offer.toJson()));
        relations.add("offersSent", offersSent);

        object.add("relations", relations);
        return object;
    }

    @Override
    @Deprecated
    public void updateRequirementCache(@NotNull String requirementIdentifier, float value, boolean save) {
        // The save flag is ignored; this simply forwards to the two-argument version.
        this.updateRequirementCache(requirementIdentifier, value);
    }

    @Override
    public void updateRequirementCache(@NotNull String requirementIdentifier, float value) {
        final CachedRequirement<AbstractMemberHolder> requirement;
        if (this.getType() == HolderType.LAND) {
            requirement = LevelManager.landRequirementCache.get(requirementIdentifier);
        } else {
            requirement = LevelManager.nationRequirementCache.get(requirementIdentifier);
        }

        // Unknown identifiers throw, so only registered cached requirements for this holder's type
        // enter the map; no save is marked.
        if (requirement == null) {
            throw new IllegalArgumentException("The requirement '" + requirementIdentifier + "' isn't a CachedRequirement for " + this.getType() + " levels or doesn't exist at all.");
        }

        this.requirementCache.put(requirementIdentifier, value);
    }

    protected void clearRelations() {
        // Iterates over copies because each removal changes the live sets; passing false posts no
        // removal message to either side.
        for (final AbstractMemberHolder ally : new ArrayList<>(this.allies)) {
            this.removeAlly(ally, false, null);
        }

        for (final AbstractMemberHolder enemy : new ArrayList<>(this.enemies)) {
            this.removeEnemy(enemy, false, null);
        }

        // Sent and received offers are cancelled from copies too, so changes made while cancelling
        // cannot disturb the loop.
        for (final AllyInviteImpl current : new ArrayList<>(this.relations.values())) {
            current.cancelInvite();
        }

        for (final AllyInviteImpl offer : new ArrayList<>(this.offersReceived)) {
            offer.cancelInvite();
        }
    }

    /**
     * Restores a stored alliance while loading: no message is posted and no save is marked.
     */
    public final void addAlly(@NotNull AbstractMemberHolder holder) {
        // Removing from enemies first keeps the holder in only one of the two sets.
        this.enemies.remove(holder);
        this.allies.add(holder);
    }

    /**
     * Restores a stored enmity while loading: no message is posted and no save is marked.
     */
    public final void addEnemy(@NotNull AbstractMemberHolder holder) {
        this.allies.remove(holder);
        this.enemies.add(holder);
    }

    protected boolean addAlly(AbstractMemberHolder holder, @Nullable LandPlayerBase invoker) {
        // Only a new ally removes the enemy entry, posts the "accepted" notice to online members
        // and marks a save; an existing ally gives false with no side effects.
        if (this.allies.add(holder)) {
            this.enemies.remove(holder);
            this.addInboxMessage(new LandsInboxMessage(InboxCategory.RELATIONS, "relation.ally.accepted", new String[]{"{0}"}, new String[]{holder.getWarName()}, false), true, invoker);
            this.setSaveChange();
            return true;
        }

        return false;
    }

    protected boolean addEnemy(AbstractMemberHolder holder, @Nullable LandPlayerBase invoker) {
        if (this.enemies.add(holder)) {
            // A new enemy is silently dropped from the allies, with no ally-removal message,
            // before the enemy notice is posted.
            this.removeAllyRelation(holder, false, null);
            this.addInboxMessage(new LandsInboxMessage(InboxCategory.RELATIONS, "relation.enemy.add", new String[]{"{0}"}, new String[]{holder.getWarName()}, false), true, invoker);
            this.setSaveChange();
            return true;
        }

        return false;
    }

    protected abstract void onLevelDowngrade();

    protected boolean removeAllyRelation(AbstractMemberHolder holder, boolean isAlly, @Nullable LandPlayerBase invoker) {
        // The flag only controls whether the removal message is posted; the save is marked
        // whenever an ally was actually removed.
        if (this.allies.remove(holder)) {
            if (isAlly) {
                this.addInboxMessage(new LandsInboxMessage(InboxCategory.RELATIONS, "relation.ally.remove", new String[]{"{0}"}, new String[]{holder.getWarName()}, false), true, invoker);
            }

            this.setSaveChange();
            return true;
        }

        return false;
    }

    protected boolean removeEnemyRelation(AbstractMemberHolder holder, boolean isEnemy, @Nullable LandPlayerBase invoker) {
        // The flag only controls whether the message is posted; the save is marked whenever an
        // enemy was actually removed.
        if (this.enemies.remove(holder)) {
            if (isEnemy) {
                this.addInboxMessage(new LandsInboxMessage(InboxCategory.RELATIONS, "relation.enemy.accepted", new String[]{"{0}"}, new String[]{holder.getWarName()}, false), true, invoker);
            }

            this.setSaveChange();
            return true;
        }

        return false;
    }

    protected void sendChatMessage(String stringVersion, String[] keys, String[] values, Collection<Player> messaged) {
        if (this.chatListeners != null) {
            // Chat listeners whose player is already in messaged are skipped, so nobody gets the
            // same line twice.
            this.chatListeners.stream().filter(player -> !messaged.contains(player.getPlayer())).forEach(landPlayerBase -> {
                landPlayerBase.sendMessage(stringVersion, keys, values);
            });
        }

        if (LandsConfig.chatForward) {
            // With chat forwarding on, the spy format is also written to the console; if that
            // message key is missing, requireNonNull throws with the given text.
            Bukkit.getConsoleSender().sendMessage(Objects.requireNonNull(Messages.getInstance().getMessage("chat.format.spy"), "chat message doesn't exist").format(null, keys, values));
        }
    }

    /**
     * Default listener whose update does nothing; subclasses override onUpdate to react to the one
     * update setLines delivers.
     */
    public static abstract class HolderListener implements StatsListener<AbstractMemberHolder> {
        @Override
        public void onUpdate(@NotNull AbstractMemberHolder member, @NotNull Update type) {
        }
    }
}
