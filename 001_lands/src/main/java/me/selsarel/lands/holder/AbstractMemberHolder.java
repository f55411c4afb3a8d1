/*
 * Holds the state shared by lands and other member holders: names, an inbox, ally and enemy sets
 * with pending invites, capture-flag entries, war shield and war state, level, and a cache of
 * requirement values. Relation changes go through paired methods: a public method such as allyWith
 * or removeEnemy runs the protected internal step on both holders, and only saves and refreshes
 * online players when both sides changed. Persistent changes call setSaveChange, which raises a
 * flag and schedules a save; setChangeSaveTime clears it. Relation ids read at construction wait
 * in loadedData until loadRelations resolves them through storage.
 */
package me.selsarel.lands.holder;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.selsarel.lands.utils.TeleportHelper;
import me.selsarel.lands.utils.TextWrapper;
import me.selsarel.lands.gui.list.InboxMenu;
import me.selsarel.lands.gui.list.LevelProgressPage;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.config.levels.FlagSettings;
import me.selsarel.lands.levels.structure.BaseLevel;
import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.async.AsyncExecutors;
import me.selsarel.lands.utils.general.ColorUtil;
import me.selsarel.lands.utils.general.EventBus;
import me.selsarel.lands.utils.general.TimeUtil;
import me.selsarel.lands.utils.gui.element.item.ItemFactory;
import me.selsarel.lands.utils.gui.element.row.ScoreboardRow;
import me.selsarel.lands.utils.gui.element.value.ScoreboardValue;
import me.selsarel.lands.utils.gui.handler.ScoreboardHandler;
import me.selsarel.lands.utils.gui.theme.base.ScoreboardTheme;
import me.selsarel.lands.utils.menu.helper.MenuHelper;
import me.selsarel.lands.utils.messages.Messages2;
import me.selsarel.lands.api.events.LandChatEvent;
import me.selsarel.lands.api.events.memberholder.InboxMessageReceivedEvent;
import me.selsarel.lands.api.events.memberholder.LevelChangedEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.RoleFlag;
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
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.data.model.membership.MemberShipRequestBase;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.invite.AllianceInvite;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.war.captureflag.LandWarStats;
import me.selsarel.lands.war.declaration.SimpleWarDeclaration;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMemberHolder implements ChangeSaveable, MemberHolder {
    /**
     * Same value as the cap that addCaptureFlag writes as a literal 100.
     */
    public static final int MAX_ENTRIES = 100;
    /**
     * Concurrent because it is cleared and filled from async tasks: calculateLevel runs on
     * AsyncExecutors and modifyRequirementCache may compute inside supplyAsync.
     */
    public final ConcurrentHashMap<String, Float> requirementCache = new ConcurrentHashMap<>();
    protected final LandWarStats stats;
    /**
     * Kept sorted by StoredInboxMessage.compareByTime after every insert and capped at 30 entries
     * by addInboxMessage.
     */
    protected final List<StoredInboxMessage> inbox = new ArrayList<>();
    protected final Set<AbstractMemberHolder> allies = new HashSet<>();
    protected final Set<AbstractMemberHolder> enemies = new HashSet<>();
    /**
     * Outgoing invites this holder sent, keyed by the target holder's id, so there is at most one
     * pending invite per target whether it is an ally or an enemy offer.
     */
    protected final Map<Integer, AllianceInvite> relations = new HashMap<>();
    protected final long creationTime;
    /**
     * Invites other holders sent to this one; offerAlly and offerEnemy add to the target's
     * collection and removeInvite takes them out.
     */
    protected final Collection<AllianceInvite> incomingRelations = new ArrayList<>();
    /**
     * Deduplicated and capped at 100 by addCaptureFlag, which evicts the entry with the smallest
     * timestamp.
     */
    private final List<MemberShipRequestBase> captureFlags = new ArrayList<>();
    protected String name;
    protected String displayName;
    protected String cmdName;
    public long lastCaptureFlagPlacement;
    /**
     * Never stored below zero: addWarshield, reduceWarshield and setWarShield all clamp at 0.
     */
    protected long warshield;
    /**
     * Starts at construction time, so a freshly loaded holder compares as just saved in
     * compareToSave.
     */
    protected long lastChangeSave = System.currentTimeMillis();
    /**
     * The current level <br>
     * Update it using {@link #changeLevel(BaseLevel)} if possible
     */
    @NotNull
    protected BaseLevel level;
    /**
     * Players who additionally receive the chat messages sent to this holder's members
     */
    @Nullable
    protected Collection<PlayerLandData> inboxViewers = null;
    protected WarState warState;
    /**
     * Set by setSaveChange and cleared by setChangeSaveTime; hasSaveChange reports it.
     */
    private boolean saveChange = false;
    /**
     * Raw save data kept only until loadRelations reads the allies and enemies arrays and then
     * sets it to null.
     */
    @Nullable
    private JsonObject loadedData;
    @Nullable
    private ItemStack icon;

    @Override
    public long getLastCaptureFlagPlacement() {
        return this.lastCaptureFlagPlacement;
    }

    @Override
    public boolean forceSaveOnShutdown() {
        return false;
    }

    @NotNull
    public final List<StoredInboxMessage> getInboxAlerts(InboxCategory category, long since) {
        return this.inbox.stream()
                .filter((alert) -> alert.shouldAlertMembers() && (alert.getCategory() == category || category == InboxCategory.ALL) && alert.time > since)
                .collect(Collectors.toList());
    }

    @Override
    @NotNull
    public String getColorName() {
        return this.getColorName(null);
    }

    @NotNull
    public final String getDisplayName() {
        return this.displayName;
    }

    /**
     * Sanitizes the name, picks the display form from the colored-names setting, and replays the
     * saved inbox without firing events or scheduling a save. The loadedData is only stored here;
     * relations need loadRelations later.
     */
    protected AbstractMemberHolder(@Nullable JsonObject json, String name, long creation, long warshield, @Nullable JsonArray inboxJson, @NotNull BaseLevel level, @Nullable JsonObject loadedData, @Nullable ItemStack icon) {
        // Without saved stats a fresh LandWarStats is used, so stats is never null.
        this.stats = json == null ? new LandWarStats() : new LandWarStats(json);
        this.warshield = warshield;
        this.level = level;
        this.creationTime = creation;
        this.icon = icon;

        // Sanitizing runs before colorizing, so removed codes and spaces never reach the stored
        // name.
        name = ColorUtil.colorize(sanitizeText(name));

        // The stripped form always becomes the plain name; only the display name may keep colors.
        final String legacy = ChatColor.stripColor(name);

        if (LandsConfig.getInstance().isColoredNames()) {
            setNames(legacy, name, false);
        } else {
            setNames(legacy, legacy, false);
        }

        if (inboxJson != null) {
            try {
                inboxJson.forEach((element) -> {
                    JsonObject jsonObject = element.getAsJsonObject();
                    // addToList false stores the message without posting
                    // InboxMessageReceivedEvent, alerting members or marking a save, since it is
                    // already persisted.
                    addInboxMessage(new StoredInboxMessage(jsonObject), false, null, false);
                });
            } catch (Throwable e) {
                LandsLog.getInstance();
                LandsLog.error("Failed to load inbox: " + this.toString(), e);
            }
        }

        this.loadedData = loadedData;
    }

    /**
     * Removes every "&k" sequence, removes spaces when they are not allowed, strips colors when
     * colored names are off, then trims. Example with spaces disallowed: "  My &kLand " becomes "
     * My Land ", then "MyLand", and trimming leaves "MyLand".
     */
    protected static String sanitizeText(String input) {
        input = input.replace("&k", "");
        LandsConfig config = LandsConfig.getInstance();
        if (!config.isSpacesAllowed()) {
            input = input.replace(" ", "");
        }

        if (!config.isColoredNames()) {
            // Colorizing first turns ampersand codes into real color codes so stripColor can
            // remove them as well.
            input = org.bukkit.ChatColor.stripColor(ColorUtil.colorize(input));
        }

        return input.trim();
    }

    @Override
    public void setUserInteractionChange() {
    }

    @Override
    @NotNull
    public final String getCMDName() {
        return this.cmdName;
    }

    /**
     * Keeps the command name derived from the plain name so lookups stay in step with renames;
     * save true also marks the holder for saving.
     */
    protected final void setNames(String newName, String newDisplay, boolean save) {
        this.name = newName;
        // An empty name, for example one made only of spaces or color codes, falls back to "?" for
        // both name and display name.
        if (this.name.length() == 0) {
            LandsLog.warning("Invalid name: " + this.toString());
            newDisplay = this.name = "?";
        }

        this.displayName = newDisplay;
        this.cmdName = CMDTarget.parseCMDName(this.name);
        if (save) {
            this.setSaveChange();
        }
    }

    @NotNull
    public static String toLookupName(@NotNull String name) {
        // Combines the command-name form with ColorUtil.simplify so names can be matched in
        // lookups.
        return ColorUtil.simplify(CMDTarget.parseCMDName(name));
    }

    @NotNull
    public final String getLookupName() {
        return toLookupName(this.name);
    }

    @Override
    @NotNull
    public final String getName() {
        return this.name;
    }

    /**
     * Builds hover lore for the inbox button: each filtered message with its date, cut to 30
     * characters plus "...", at most 15 lines, or the localized "value.none" text when nothing
     * remains.
     */
    private static List<String> buildInboxPreview(@Nullable PlayerData owner, List<? extends InboxMessage> unprocessedMessages) {
        List messages = InboxMenu.filterMessages(InboxCategory.ALL, unprocessedMessages);
        List<String> lore = new ArrayList<>();
        int count = 0;

        for (Object o : messages) {
            InboxMessage message = (InboxMessage) o;
            String text = message.getTextWithDate(owner);
            if (text.length() > 30) {
                text = text.substring(0, 30) + "...";
            }

            lore.add(text);
            // The extra dark-gray line appears only when more messages exist: 20 messages give 15
            // lines plus "...", exactly 15 give 15 lines and no marker.
            if (++count == 15 && messages.size() > 15) {
                lore.add(org.bukkit.ChatColor.DARK_GRAY + "...");
                break;
            }
        }

        if (lore.isEmpty()) {
            lore.add(ItemFactory.getLanguage(owner).getString("value.none"));
        }

        return lore;
    }

    /**
     * Both sides must accept the ally change before the relation is saved. The && short-circuits,
     * so if this holder already lists the other as ally, the other side is not touched.
     */
    public void allyWith(AbstractMemberHolder other, @Nullable Player player) {
        if (this.addAlly(other, player) && other.addAlly(this, player)) {
            Lands.getPlugin().getDatabase().saveRelation(this, other);
            this.refreshOnlinePlayers(other);
        }

    }

    protected final void refreshOnlinePlayers(AbstractMemberHolder other) {
        // A set merges both holders' online players so a player counted in both refreshes allies
        // only once.
        Set<PlayerLandData> players = new HashSet<>(this.getOnlineLandPlayers());
        players.addAll(other.getOnlineLandPlayers());
        players.forEach(PlayerLandData::refreshAllies);
    }

    /**
     * The viewer list is created lazily and never holds the same viewer twice.
     */
    public void addInboxViewer(PlayerLandData viewer) {
        if (this.inboxViewers == null) {
            this.inboxViewers = new ArrayList<>();
        }

        if (!this.inboxViewers.contains(viewer)) {
            this.inboxViewers.add(viewer);
        }

    }

    /**
     * Same two-sided pattern as allyWith; addEnemy also drops any ally link on each side before
     * the pair is saved.
     */
    public void enemyWith(AbstractMemberHolder other, @Nullable Player player) {
        if (this.addEnemy(other, player) && other.addEnemy(this, player)) {
            Lands.getPlugin().getDatabase().saveRelation(this, other);
            this.refreshOnlinePlayers(other);
        }

    }

    public void addInboxMessage(StoredInboxMessage message, boolean alertMembers, @Nullable Player sender) {
        this.addInboxMessage(message, alertMembers, sender, true);
    }

    /**
     * Empty messages are dropped. The list holds 30 entries at most: when full, the entry at the
     * last index is overwritten, so a full inbox of 30 stays at 30. addToList false only stores
     * the message, which the constructor uses when reloading.
     */
    public void addInboxMessage(StoredInboxMessage message, boolean alertMembers, @Nullable Player sender, boolean addToList) {
        if (!message.hasText()
                || message.getText().length() == 0) {
            return;
        }

        if (this.inbox.size() >= 30) {
            this.inbox.set(this.inbox.size() - 1, message);
        } else {
            this.inbox.add(message);
        }

        // Sorting after each insert keeps the order that the overwrite-at-last-index step relies
        // on.
        this.inbox.sort(StoredInboxMessage::compareByTime);
        if (addToList) {
            EventBus.post(new InboxMessageReceivedEvent(this, message));
            if (alertMembers) {
                Collection<Player> players = this.getOnlinePlayers();
                if (sender != null) {
                    // The sender already knows about the action and is not alerted by this step.
                    players.remove(sender);
                }
                AbstractLandsStorage storage = Lands.getPlugin().getDatabase();

                players.forEach((p) -> {
                    PlayerLandData data = (PlayerLandData) storage.getSenderPlayer((CommandSender) p);
                    // Each member can mute these alerts with the SHOW_INBOX flag; only players who
                    // have it get the chat line.
                    if (data.hasFlag(Flags.SHOW_INBOX)) {
                        data.sendMessage("event.inbox", new String[]{"{object}", "{message}"}, new String[]{this.getWarName(), message.getText()});
                    }

                });
            }

            this.setSaveChange();
        }

    }

    /**
     * Ignores duplicates; when 100 entries are stored, the one with the smallest timestamp is
     * removed before the new one is added, so the size stays at 100.
     */
    public void addCaptureFlag(MemberShipRequestBase flag) {
        if (this.captureFlags.contains(flag)) {
            return;
        }

        if (this.captureFlags.size() >= 100) {
            MemberShipRequestBase oldest = captureFlags.get(0);

            for (MemberShipRequestBase member : this.captureFlags) {
                // Strict less-than keeps the earliest listed entry among equal timestamps.
                if (member.timestamp < oldest.timestamp) {
                    oldest = member;
                }
            }

            // full: the oldest flag makes room for the new one
            this.captureFlags.remove(oldest);
            this.captureFlags.add(flag);
        } else {
            this.captureFlags.add(flag);
        }
    }

    /**
     * Reduces the warshield by the provided time
     *
     * @param reduceTime time to reduce the warshield by
     */
    public void reduceWarshield(long reduceTime) {
        // Clamps at zero, so a shield of 5000 reduced by 8000 becomes 0. Unlike addWarshield and
        // setWarShield it does not call setSaveChange.
        this.warshield = Math.max(0L, this.warshield - reduceTime);
    }

    @Override
    public void addWarshield(long add) {
        // add may be negative; the clamp below keeps the result at zero or more.
        this.warshield += add;
        if (this.warshield < 0L) {
            this.warshield = 0L;
        }

        this.setSaveChange();
    }

    public <M extends ScoreboardHandler<M, S, V, T>, S extends ScoreboardRow<V, T>, V extends ScoreboardValue, T extends ScoreboardTheme<V>> void openInbox(M handler) {
        // The {amount} placeholder shows the inbox size, the {inbox} lore is the preview wrapped
        // at 37 characters, and clicking opens InboxMenu for this holder.
        MenuHelper.openMenu(handler, "inbox", null, new String[]{"{amount}"}, () -> new String[]{String.valueOf(this.inbox.size())}, "{inbox}", () -> TextWrapper.wrapText(buildInboxPreview(handler.player, this.getInbox()), 37), () -> {
            (new InboxMenu(handler.player, handler.parent, this)).open();
            return false;
        });
    }

    public <M extends ScoreboardHandler<M, S, V, T>, S extends ScoreboardRow<V, T>, V extends ScoreboardValue, T extends ScoreboardTheme<V>> void openLevels(M handler) {
        this.openLevelMenu(handler);
    }

    public <M extends ScoreboardHandler<M, S, V, T>, S extends ScoreboardRow<V, T>, V extends ScoreboardValue, T extends ScoreboardTheme<V>> void openLevelMenu(M handler) {
        // The menu opens for a land when land levels are enabled, and for other holders when
        // player levels are enabled.
        if (this.getType() == HolderType.LAND ? FlagSettings.landLevels : FlagSettings.playerLevels) {
            // Clicking the level item opens LevelProgressPage for this holder.
            MenuHelper.openMenu(handler, "level", null, null, null, null, null, () -> {
                (new LevelProgressPage(handler.player, handler.parent, this)).open();
                return false;
            });
        }

    }

    protected abstract void onLevelDecrease();

    /**
     * Runs off the calling thread: clearing the cache first makes requirement values get looked up
     * again before setActive works out the level.
     */
    @Override
    public void calculateLevel(boolean silent) {
        AsyncExecutors.execute(() -> {
            this.clearRequirementCache();
            this.setActive(silent);
        });
    }

    public abstract boolean canManage(@NotNull PlayerLandData player);

    public abstract boolean checkRoleFlag(@NotNull PlayerLandData player, @NotNull RoleFlag flag, boolean notify);

    public abstract TeleportHelper.TeleportResult getMemberResult(LandPlayer player, boolean strict);

    public void clearRequirementCache() {
        this.requirementCache.clear();
    }

    /**
     * Returns false without side effects when the other holder is already an ally; otherwise drops
     * any enemy link and posts an alerted relations message.
     */
    protected boolean addAlly(AbstractMemberHolder other, @Nullable Player sender) {
        if (this.allies.add(other)) {
            this.enemies.remove(other);
            this.addInboxMessage(new StoredInboxMessage(InboxCategory.RELATIONS, "relation.ally.accepted", new String[]{"{0}"}, new String[]{other.getWarName()}, false), true, sender);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int compareToSave(ChangeSaveable deletable) {
        // Orders holders by last save time, earliest first.
        return Long.compare(this.getLastChangeSave(), deletable.getLastChangeSave());
    }

    /**
     * Removes a current ally link without alerting, then posts the enemy message, so a holder is
     * never left in both sets after this call.
     */
    protected boolean addEnemy(AbstractMemberHolder other, @Nullable Player sender) {
        if (this.enemies.add(other)) {
            this.removeAllyInternal(other, false, null);
            this.addInboxMessage(new StoredInboxMessage(InboxCategory.RELATIONS, "relation.enemy.add", new String[]{"{0}"}, new String[]{other.getWarName()}, false), true, sender);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Disbanding runs synchronously, so the returned future is already complete.
     */
    @Override
    public CompletableFuture<Void> delete() {
        this.disband();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public @NotNull Collection<AbstractMemberHolder> getAllies() {
        // Returns the live set; changes made through it bypass the paired relation methods and the
        // database.
        return this.allies;
    }

    @Override
    public long getCreationTime() {
        return this.creationTime;
    }

    @Override
    public @NotNull Collection<AbstractMemberHolder> getEnemies() {
        return this.enemies;
    }

    @Override
    public String getExpressionPrefix() {
        // The simplified holder type followed by an underscore, used as the prefix for expression
        // variable names.
        return ColorUtil.simplify(this.getType().toString()) + "_";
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
    public ItemStack getIconOrDefault() {
        // Without a custom icon, the owner's player head is shown.
        return this.icon == null ? LandsLog.getInstance().getItemFactory().getPlayerHead(this.getOwnerUID()) : this.icon;
    }

    @Override
    public @NotNull List<? extends InboxMessage> getInbox() {
        // Returns the live sorted list; getInbox with a filter returns a new list instead.
        return this.inbox;
    }

    @Override
    public @NotNull List<? extends InboxMessage> getInbox(@NotNull InboxCategory filter) {
        return this.inbox.stream().filter((m) -> m.appliesToFilter(filter)).collect(Collectors.toList());
    }

    @Override
    public long getLastChangeSave() {
        return this.lastChangeSave;
    }

    @NotNull
    public BaseLevel getBaseLevel() {
        return this.level;
    }

    /**
     * A drop in position calls onLevelDecrease before the change event; the event is posted
     * asynchronously and carries the old level.
     */
    protected void changeLevel(@NotNull BaseLevel newLevel) {
        BaseLevel old = this.level;
        this.level = newLevel;
        if (newLevel.position < old.position) {
            this.onLevelDecrease();
        }

        CompletableFuture.runAsync(() -> EventBus.post(new LevelChangedEvent(this, old)));
        this.setSaveChange();
    }

    public List<MemberShipRequestBase> getCaptureFlags() {
        return this.captureFlags;
    }

    @Override
    public abstract @NotNull Collection<PlayerLandData> getOnlineLandPlayers();

    public Collection<AllianceInvite> getIncomingRelations() {
        return this.incomingRelations;
    }

    @Override
    public @NotNull Relation getRelation(@NotNull UUID uuid) {
        // Allies are checked before enemies, so a UUID trusted by both an ally and an enemy yields
        // ALLY.
        for (AbstractMemberHolder alliance : this.getAllies()) {
            if (alliance.isTrusted(uuid)) {
                return Relation.ALLY;
            }
        }

        for (AbstractMemberHolder enemy : this.getEnemies()) {
            if (enemy.isTrusted(uuid)) {
                return Relation.ENEMY;
            }
        }

        return Relation.NEUTRAL;
    }

    @Nullable
    public AllianceInvite getRelationTo(AbstractMemberHolder other) {
        // Looks only at invites this holder sent, keyed by the other holder's id.
        return this.relations.get(other.getId());
    }

    public Collection<AllianceInvite> getRelations() {
        return this.relations.values();
    }

    public @NotNull LandWarStats getStatsHolder() {
        return this.stats;
    }

    @Override
    public @NotNull WarStats getStats() {
        return this.getStatsHolder();
    }

    @Override
    public @Nullable War getWar() {
        WarState state = this.getWarState();
        // Only a state in the FIGHT status is treated as a War; a declaration still pending gives
        // null.
        return state != null && state.getState() == WarStatus.FIGHT ? (War) state : null;
    }

    public abstract @NotNull ClaimedLand getTerritories();

    public abstract double getUpkeepCosts();

    public abstract @NotNull Collection<ClaimedLand> getChildren();

    public abstract @NotNull CompletableFuture<Location> getSpawnLocation();

    public WarState getWarState() {
        return this.warState;
    }

    public abstract void setWarState(@Nullable WarState warState);

    @Override
    public WarTeam getWarTeam() {
        WarState state = this.getWarState();
        // Outside any war state the team is NEUTRAL.
        return state == null ? WarTeam.NEUTRAL : state.getTeam(this);
    }

    @Override
    public long getWarshield() {
        return this.warshield;
    }

    @NotNull
    public String getWarshieldDisplay(@Nullable PlayerData player) {
        return TimeUtil.formatWarshield(player, this.warshield);
    }

    @Override
    @NotNull
    public Level getLevel() {
        return this.getBaseLevel();
    }

    public abstract @NotNull CompletableFuture<Location> getSpawnLocationAt(int index);

    @Override
    @Nullable
    public Integer getWebMapBorderColor() {
        // The border uses the same color as the fill.
        return this.getWebMapFillColor();
    }

    @NotNull
    public String getColorName(@Nullable CommandSender sender) {
        // The level's color codes are put in front of the display name; the result does not depend
        // on sender here.
        return this.level.colorCodes + this.getDisplayName();
    }

    @Override
    @Nullable
    public Integer getWebMapFillColor() {
        // The color is taken from the colored name, so it follows the level's color codes; null
        // when no chat color or no AWT color is found.
        ChatColor color = Messages2.getChatColor(this.getColorName());
        if (color == null) {
            return null;
        } else {
            Color awtColor = color.getColor();
            return awtColor == null ? null : ColorUtil.toWebColor(awtColor);
        }
    }

    public abstract void setActive(boolean silent);

    public boolean hasAllies() {
        return !this.allies.isEmpty();
    }

    public abstract boolean addTerritory(@NotNull ClaimedLand territory);

    @Override
    public final boolean hasSaveChange() {
        return this.saveChange;
    }

    @Override
    public boolean hasWarshield() {
        return this.warshield > 0L;
    }

    /**
     * Serializes in the inbox's current sorted order.
     */
    public JsonArray inboxToJson() {
        JsonArray array = new JsonArray();
        this.inbox.forEach((m) -> array.add(m.toJson()));
        return array;
    }

    @Override
    public boolean isAlly(@NotNull MemberHolder otherHolder) {
        // Only AbstractMemberHolder instances can be in the set; other MemberHolder types always
        // give false.
        return otherHolder instanceof AbstractMemberHolder ? this.allies.contains((AbstractMemberHolder) otherHolder) : false;
    }

    public boolean isInboxViewer(PlayerLandData viewer) {
        return this.inboxViewers == null ? false : this.inboxViewers.contains(viewer);
    }

    @Override
    public boolean isEnemy(@NotNull MemberHolder otherHolder) {
        return otherHolder instanceof AbstractMemberHolder ? this.enemies.contains((AbstractMemberHolder) otherHolder) : false;
    }

    public boolean isFighting() {
        WarState state = this.getWarState();
        return state != null && state.getState() == WarStatus.FIGHT;
    }

    @Override
    public final boolean isInWar() {
        return this.getWarState() != null;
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
    public boolean leaveWar() {
        WarState state = this.getWarState();
        if (state != null) {
            if (state instanceof War) {
                War war = (War) state;
                war.end(war.getEnemy(this), false, 0.0D);
            } else {
                ((SimpleWarDeclaration) state).delete();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds one side only, without a message, database write or save; loadRelations calls it on
     * both holders.
     */
    public void addAllyLocal(AbstractMemberHolder other) {
        this.allies.add(other);
    }

    /**
     * Runs once: loadedData is set to null afterwards even when relations are disabled, so later
     * calls do nothing. Ids that storage cannot resolve are skipped, and each found holder is
     * linked on both sides without saving.
     */
    public void loadRelations() {
        if (this.loadedData != null) {
            if (LandsConfig.getInstance().isRelationsEnabled()) {
                AbstractLandsStorage storage = Lands.getPlugin().getDatabase();
                JsonElement col = this.loadedData.get("allies");
                if (col != null) {
                    col.getAsJsonArray().forEach((element) -> {
                        AbstractMemberHolder holder = storage.getLandOrNation(element.getAsString());
                        if (holder != null) {
                            this.addAllyLocal(holder);
                            holder.addAllyLocal(this);
                        }

                    });
                    this.loadedData.getAsJsonArray("enemies").forEach((element) -> {
                        AbstractMemberHolder holder = storage.getLandOrNation(element.getAsString());
                        if (holder != null) {
                            this.addEnemyLocal(holder);
                            holder.addEnemyLocal(this);
                        }

                    });
                }
            }

            this.loadedData = null;
        }
    }

    public void addEnemyLocal(AbstractMemberHolder other) {
        this.enemies.add(other);
    }

    @Override
    public CompletableFuture<@Nullable Float> modifyRequirementCache(@NotNull String key, float value, boolean force) {
        if (!this.isRequirementCached(key)) {
            return CompletableFuture.supplyAsync(() -> {
                CachedRequirement requirement = this.getType() == HolderType.LAND ? FlagSettings.landRequirements.get(key) : FlagSettings.playerRequirements.get(key);
                if (requirement == null) {
                    return null;
                }
                return this.addToRequirement(key, requirement.retrieveValue(this), value, force);
            });
        }
        return CompletableFuture.completedFuture(this.addToRequirement(key, this.getCachedRequirement(key), value, force));
    }

    public abstract int getMemberCount();

    /**
     * Clears both ends of an invite: this holder's outgoing entry, keyed by target id, and the
     * target's incoming entry.
     */
    public void removeInvite(AllianceInvite invite) {
        AbstractMemberHolder target = invite.getToLand();
        this.relations.remove(target.getId());
        target.incomingRelations.remove(invite);
    }

    /**
     * Same two-sided pattern as allyWith: the database removal and refresh happen only when both
     * sides actually held the ally link.
     */
    public void removeAlly(AbstractMemberHolder other, boolean alertMember, @Nullable Player sender) {
        if (this.removeAllyInternal(other, alertMember, sender) && other.removeAllyInternal(this, alertMember, sender)) {
            Lands.getPlugin().getDatabase().removeRelation(this, other);
            this.refreshOnlinePlayers(other);
        }

    }

    public void removeInboxViewer(PlayerLandData viewer) {
        if (this.inboxViewers != null) {
            this.inboxViewers.remove(viewer);
            // Dropping back to null keeps isInboxViewer and sendToSpies on their no-viewer path.
            if (this.inboxViewers.isEmpty()) {
                this.inboxViewers = null;
            }

        }
    }

    public void removeEnemy(AbstractMemberHolder other, boolean alertMembers, @Nullable Player sender) {
        if (this.removeEnemyInternal(other, alertMembers, sender) && other.removeEnemyInternal(this, alertMembers, sender)) {
            Lands.getPlugin().getDatabase().removeRelation(this, other);
            this.refreshOnlinePlayers(other);
        }

    }

    @Override
    public void removeInboxMessage(@NotNull InboxMessage message) {
        Checks.requireNonNull(message, "message");
        // The inbox holds only StoredInboxMessage, hence the cast; a save is scheduled only when
        // something was actually removed.
        if (this.inbox.remove((StoredInboxMessage) message)) {
            this.setSaveChange();
        }

    }

    public void removeCaptureFlag(MemberShipRequestBase flag) {
        this.captureFlags.remove(flag);
    }

    /**
     * Throws when already allied. An existing outgoing invite to the same target is returned as
     * is, so repeated offers do not repeat the inbox notice.
     */
    public AllianceInvite offerAlly(AbstractMemberHolder other, @Nullable Player sender) {
        if (this.isAlly(other)) {
            throw new IllegalArgumentException("Target is already an ally");
        } else {
            AllianceInvite invite = this.relations.get(other.getId());
            if (invite == null) {
                invite = new AllianceInvite(this, other);
                this.relations.put(other.getId(), invite);
                other.incomingRelations.add(invite);
                other.addInboxMessage(new StoredInboxMessage(InboxCategory.RELATIONS, "relation.ally.offer", new String[]{"{0}"}, new String[]{this.getWarName()}, false), true, sender);
            }

            return invite;
        }
    }

    @Override
    public abstract void sendMessage(@NotNull UUID sender, @NotNull String message, LandChatEvent.MessageSource source);

    /**
     * Requires the target to already be an enemy, otherwise throws. Like offerAlly it reuses the
     * single invite slot per target.
     */
    public AllianceInvite offerEnemy(AbstractMemberHolder other, @Nullable Player sender) {
        if (!this.isEnemy(other)) {
            throw new IllegalArgumentException("Target is not enemy");
        } else {
            AllianceInvite invite = this.relations.get(other.getId());
            if (invite == null) {
                invite = new AllianceInvite(this, other);
                this.relations.put(other.getId(), invite);
                other.incomingRelations.add(invite);
                other.addInboxMessage(new StoredInboxMessage(InboxCategory.RELATIONS, "relation.enemy.offer", new String[]{"{0}"}, new String[]{this.getWarName()}, false), true, sender);
            }

            return invite;
        }
    }

    @Override
    public void setAffectedPlayers(@NotNull String key, ImmutableMap.@NotNull Builder<String, Collection<UUID>> map) {
        map.put(key + "trusted", this.getTrustedPlayers()).put(key + "online", this.getOnlinePlayers().stream().map(OfflinePlayer::getUniqueId).collect(Collectors.toList()));
    }

    @Override
    public void setChangeSaveTime() {
        this.lastChangeSave = System.currentTimeMillis();
        this.saveChange = false;
    }

    @Override
    public void setExpressionVariables(@NotNull String key, ImmutableMap.@NotNull Builder<String, Object> map, @Nullable UUID playerId) {
        // Exposes the command name under key itself and name, level position and balance under
        // suffixed keys; player_trusted is added only when a player id is given.
        map.put(key, this.getCMDName()).put(key + "name", this.getName()).put(key + "level", this.level.position).put(key + "balance", this.getBalance());
        if (playerId != null) {
            map.put(key + "player_trusted", this.isTrusted(playerId));
        }

    }

    @Override
    public void setSaveChange() {
        // Schedules a save labelled with the holder type and raises the flag that hasSaveChange
        // reports.
        EventBus.scheduleSave(this.getType().toString() + " change", null, 1);
        this.saveChange = true;
    }

    @Override
    public void setWarShield(long warshield) {
        // Negative input is stored as zero.
        this.warshield = Math.max(0L, warshield);
        this.setSaveChange();
    }

    public JsonObject toJson2() {
        JsonObject json = new JsonObject();
        JsonArray inbox = this.inboxToJson();
        // inboxToJson always returns an array, so the inbox is always written, even when empty.
        if (inbox != null) {
            json.add("inbox", inbox);
        }

        // Shield and war stats are written only while wars are enabled.
        if (WarConfig.getInstance().isEnabled()) {
            json.addProperty("shield", this.warshield);
            json.add("stats", this.stats.toJson());
        }

        JsonArray allies = new JsonArray();
        // Relations are stored as holder ids, which loadRelations resolves back through storage.
        this.allies.forEach((a) -> allies.add(a.getId()));
        json.add("allies", allies);

        JsonArray enemies = new JsonArray();
        this.enemies.forEach((a) -> enemies.add(a.getId()));
        json.add("enemies", enemies);
        return json;
    }

    @Override
    public void updateRequirementCache(@NotNull String key, float value, boolean shouldExist) {
        // Only keys defined as requirements for this holder type are accepted; anything else
        // throws before the cache is touched.
        if ((this.getType() == HolderType.LAND ? (CachedRequirement) FlagSettings.landRequirements.get(key) : (CachedRequirement) FlagSettings.playerRequirements.get(key)) == null) {
            throw new IllegalArgumentException("The requirement '" + key + "' isn't a CachedRequirement for " + this.getType() + " levels or doesn't exist at all.");
        } else {
            this.requirementCache.put(key, value);
            // shouldExist true also marks the level for an update after the cache changes.
            if (shouldExist) {
                this.markLevelUpdate();
            }

        }
    }

    /**
     * Removes every relation both ways without alerts, then revokes outgoing and incoming invites.
     * Each loop walks a copy because the removals change the underlying sets, and changing a
     * HashSet during iteration would throw ConcurrentModificationException.
     */
    protected void disband() {
        Iterator iterator = (new ArrayList<>(this.allies)).iterator();

        while (iterator.hasNext()) {
            Object o = iterator.next();
            AbstractMemberHolder ally = (AbstractMemberHolder) o;
            this.removeAlly(ally, false, null);
        }

        for (Object o : (new ArrayList<>(this.enemies))) {
            AbstractMemberHolder enemy = (AbstractMemberHolder) o;
            this.removeEnemy(enemy, false, null);
        }

        for (Object o : (new ArrayList<>(this.relations.values()))) {
            AllianceInvite invite = (AllianceInvite) o;
            invite.revoke();
        }

        for (Object o : (new ArrayList<>(this.incomingRelations))) {
            AllianceInvite invite = (AllianceInvite) o;
            invite.revoke();
        }

    }

    /**
     * Returns whether a link was removed, which the public removeAlly uses to decide whether to
     * touch the other side and the database.
     */
    protected boolean removeAllyInternal(AbstractMemberHolder other, boolean alertMembers, @Nullable Player sender) {
        if (this.allies.remove(other)) {
            if (alertMembers) {
                this.addInboxMessage(new StoredInboxMessage(InboxCategory.RELATIONS, "relation.ally.remove", new String[]{"{0}"}, new String[]{other.getWarName()}, false), true, sender);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Same contract as removeAllyInternal for the enemy set.
     */
    protected boolean removeEnemyInternal(AbstractMemberHolder other, boolean alertMembers, @Nullable Player sender) {
        if (this.enemies.remove(other)) {
            if (alertMembers) {
                this.addInboxMessage(new StoredInboxMessage(InboxCategory.RELATIONS, "relation.enemy.accepted", new String[]{"{0}"}, new String[]{other.getWarName()}, false), true, sender);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwards a message to the viewers that aren't excluded and, if enabled, to the console.
     */
    protected void sendToSpies(String key, String[] placeholders, String[] values, Collection<Player> exclude) {
        // Viewers whose player is in exclude are skipped, so players who already got the message
        // do not receive it twice.
        if (this.inboxViewers != null) {
            this.inboxViewers.stream().filter((viewer) -> !exclude.contains(viewer.getPlayer())).forEach((viewer) -> viewer.sendMessage(key, placeholders, values));
        }

        // The console copy uses the "chat.format.spy" format and fails with a NullPointerException
        // if that message is not defined.
        if (LandsConfig.chatSpyConsole) {
            Bukkit.getConsoleSender().sendMessage(Objects.requireNonNull(Messages2.getInstance().getMessage("chat.format.spy"), "chat message doesn't exist").format(placeholders, values));
        }
    }

    /**
     * When notify is false a negative sum is clamped to zero. The result is stored through
     * updateRequirementCache with shouldExist true, so every change also marks the level for an
     * update.
     */
    private float addToRequirement(String key, float from, float value, boolean notify) {
        float to = from + value;
        if (!notify && to < 0.0F) {
            to = 0.0F;
        }

        this.updateRequirementCache(key, to, true);
        return to;
    }
}
