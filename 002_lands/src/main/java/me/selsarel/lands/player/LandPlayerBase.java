/*
 * Holds the per-player state of the lands plugin: trusted lands, nations, allies, wars, invites,
 * player flags, cached limits, chat mode and edit land, plus short-lived UI and action state. It
 * keeps that state in step with the lands it points to. Membership changes go through addClaim and
 * removeTrustedLand, which also update online-member registration, wars, nations and allies, while
 * refreshAllies rebuilds the ally set on the database executor. toJson writes the persisted
 * fields, and PLAYER_SERIALIZER.load reads them back into an OnlineLandPlayer, restoring lands
 * only when the row comes from Redis. Setters of persisted data call setSaveChange, and save
 * resets the change time after a successful write; subclasses supply effects, flight, permissions
 * and land resolution.
 */
package me.selsarel.lands.player;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.util.internal.ConcurrentSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.common.network.sync.Syncable;
import me.selsarel.lands.common.network.sync.serializer.PlayerSerializer;
import me.selsarel.lands.framework.persistence.serialize.row.result.ResultRow;
import me.selsarel.lands.framework.persistence.serialize.row.result.source.LoadSource;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.common.message.title.TitleMessage;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.permission.limit.LimitValue;
import me.selsarel.lands.framework.permission.limit.PermissionLimits;
import me.selsarel.lands.tasks.land.SaveTask;
import me.selsarel.lands.selection.AbstractSelection;
import me.selsarel.lands.gui.menu.land.storage.LandStorageMenu;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.roles.Cooldowns;
import me.selsarel.lands.flags.registry.FlagRegistryImpl;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.invites.OwnerInviteImpl;
import me.selsarel.lands.invites.TrustInviteImpl;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.war.CaptureFlagBlock;
import me.selsarel.lands.map.CombatTagImpl;
import me.selsarel.lands.map.MapRenderer;
import me.selsarel.lands.map.QueuedAction;
import me.selsarel.lands.notify.PlayerNotifier;
import me.selsarel.lands.visualization.ChunkVisualization;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.integration.economy.LandsEconomy;
import me.selsarel.lands.economy.EconomyTask;
import me.selsarel.lands.util.DateUtils;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.war.captureflag.CaptureFlagBreakEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.PlayerFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.framework.scheduling.task.Task;
import me.selsarel.lands.api.role.RoleHolder;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.enums.LandGetMode;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.memberholder.CMDTarget;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.api.player.Selection;
import me.selsarel.lands.api.player.chat.ChatMode;
import me.selsarel.lands.api.player.combat.CombatTag;
import me.selsarel.lands.api.player.invite.Invite;
import me.selsarel.lands.api.relations.Relation;
import me.selsarel.lands.api.war.War;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Lands player, holder for application specific data.
 */
public abstract class LandPlayerBase extends AreaFilter implements Syncable, ChangeSaveable, LandPlayer {

    /**
     * Marker written to the "flags" field when the player's flags equal the registry defaults.
     * load treats this value, matched case-insensitively, and a missing value as "use the registry
     * defaults".
     */
    public static final String DEFAULT_FLAGS = "default";

    /**
     * Saves and publishes the record the database currently holds for the UUID. When no record is
     * held, it returns an already completed future and writes nothing.
     */
    public static @NotNull CompletableFuture<Void> saveByUuid(@NotNull UUID uuid) {
        final LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getPlayerData(uuid);

        if (landPlayer != null) {
            return landPlayer.saveAndPublishToRedis();
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Drops every invite whose land record equals the replacement's, then adds the replacement.
     * After this call the player holds exactly one invite for that holder.
     */
    public final void replaceInvite(TrustInviteImpl inviteReplacement) {
        final LandHolder holder = inviteReplacement.getLandRecord();
        this.invites.removeIf(invite -> invite.getLandRecord().equals(holder));
        this.invites.add(inviteReplacement);
    }

    /**
     * Merges a record received from elsewhere into this one. Lands missing here are added through
     * addClaim with save true, so they are registered as online member when this player is online.
     * Lands held here but absent there are kept.
     */
    public final void updateFrom(LandPlayerBase landPlayer) {
        for (ClaimedLand claimedLand : landPlayer.getLandSet()) {
            if (!this.containsLand(claimedLand)) {
                this.addClaim(claimedLand, true, false);
            }
        }

        // Both collections are taken by reference, not copied, so from here on this record and the
        // source share the same invite collection and flag set.
        this.invites = landPlayer.invites;
        this.flags = landPlayer.flags;

        // The local edit land is kept only while the player is in a war and it is still a cached
        // land. In every other case the incoming record's edit land wins, including null.
        if (!this.isInWar() || this.editLand == null || !this.editLand.isCached()) {
            this.editLand = landPlayer.getEditLandRef();
        }
    }

    /**
     * Converts players to and from the row/JSON form used for syncing. The "player" key and the
     * 600 interval are handed to the sync layer, and publishToRedis stores records through this
     * serializer.
     */
    public static final PlayerSerializer<OnlineLandPlayer> PLAYER_SERIALIZER = new PlayerSerializer<OnlineLandPlayer>() {
        @Override
        public void save(@NotNull OnlineLandPlayer element) {
            // save merges an incoming record into the record this server already holds. When none
            // is held, the data is dropped rather than creating a new record.
            final LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getPlayerData(element.getUUID());

            if (landPlayer == null) {
                return;
            }

            landPlayer.updateFrom(element);
        }

        @Override
        public long getInterval() {
            return 600L;
        }

        @Override
        public @NotNull String getKey() {
            return "player";
        }

        @Override
        public @NotNull OnlineLandPlayer load(@NotNull ResultRow json) {
            final LandsDataManager database = Lands.getPlugin().getDatabase();
            // UUID.fromString throws IllegalArgumentException on a malformed value, so a row with
            // a bad "uuid" fails the whole load.
            final UUID uuid = UUID.fromString(json.getString("uuid"));

            final Collection<AbstractInvite> invites;
            final JsonArray invitesJson = json.getArray("invites");

            // A missing "invites" array gives a fresh empty, mutable list, so later addInvite
            // calls still work.
            if (invitesJson != null) {
                invites = database.loadInvites(invitesJson, uuid);
            } else {
                invites = new ArrayList<>();
            }

            final ClaimedLand editLand;
            final String editLandName = json.getString("edit_land");

            // The edit land is looked up by its ULID key. The constructor then clears it if the
            // player isn't trusted there, so a stale key cannot make the player edit a foreign
            // land.
            if (editLandName != null) {
                editLand = database.getLandByKey(
                    UlidValue.parse(editLandName)
                );
            } else {
                editLand = null;
            }

            @Nullable final ChatMode chatMode;
            final String chatModeName = json.getString("chatmode");

            // An unknown enum name, e.g. a mode that no longer exists, is swallowed and loads as
            // "no chat mode" instead of failing the row.
            if (chatModeName != null) {
                ChatMode chatModeLoc;

                try {
                    chatModeLoc = ChatMode.valueOf(chatModeName);
                } catch (IllegalArgumentException e) {
                    // couldn't parse
                    chatModeLoc = null;
                }

                chatMode = chatModeLoc;
            } else {
                chatMode = null;
            }

            final JsonObject limits = json.getObject("limits");
            final String flags = json.getString("flags");

            // Flags are passed as null for a missing or "default" value, which makes the
            // constructor copy the registry defaults. Any other value must parse as a JSON array
            // of flag names, or parsing throws.
            final OnlineLandPlayer player = new OnlineLandPlayer(
                uuid,
                json.getString("name"),
                editLand,
                invites,
                limits,
                flags == null || flags.equalsIgnoreCase(DEFAULT_FLAGS) ? null : JsonParser.parseString(flags).getAsJsonArray(),
                chatMode
            );

            // Only rows from Redis carry a usable "lands" array. Rows from any other source start
            // with an empty land set.
            if (json.getSource() == LoadSource.REDIS) {
                json.getArray("lands").forEach(jsonElement -> {
                    final ClaimedLand claimedLand = database.getLandByKey(
                        UlidValue.parse(jsonElement.getAsString())
                    );

                    // Each listed land must still exist locally and still trust the player.
                    // addClaim runs with save and saveChange false, so loading neither registers
                    // online membership nor marks the record changed.
                    if (claimedLand != null && claimedLand.isTrusted(uuid)) {
                        player.addClaim(claimedLand, false, false);
                    }
                });
            }

            return player;
        }
    };
    /**
     * Lands the player is trusted in, including owned ones. Changed through addLand and
     * removeLand; concurrent sets, because saveAndRefresh and refreshAllies walk them off the main
     * thread.
     */
    public final ConcurrentSet<ClaimedLand> lands;
    /**
     * Nations of the player's lands as added by addClaim and removed by removeNation; getNationSet
     * instead derives nations directly from the lands.
     */
    public final ConcurrentSet<NationImpl> nations;
    /**
     * Member holders allied with any of the player's lands; refreshAllies clears and refills it
     * from each land's allies.
     */
    public final ConcurrentSet<AbstractMemberHolder> allies;
    public final Set<War> wars; // Wars the player also has access/is in it.
    /**
     * Last known permission limits, keyed by LandLimit. They are persisted under the enum name and
     * read when the player is offline; a missing entry reads as 0 through getLimitValue.
     */
    private final Map<LandLimit, Integer> limits;
    /**
     * Effect types applied by this plugin that removePotionEffect may take away; types not listed
     * here are left alone.
     */
    protected final Collection<PotionEffectType> pendingEffects;
    public int ignoredCounter;
    public boolean flying;
    /**
     * Land that commands without an explicit target act on. The constructor clears it when the
     * player isn't trusted there; removeLand moves it when its land is dropped.
     */
    @Nullable public ClaimedLand editLand;
    public Task teleportTask;
    public PlayerSelection landStorageView;
    public AbstractArea taskHandle;
    public boolean dirty = false;
    /**
     * Countdown before flight is taken away: set to the configured delay plus one by
     * enableFlyDelay and lowered by one per decrementFlyDelay call.
     */
    public int flyDisableDelay;
    @Nullable public CaptureFlagBlock captureFlag;
    /**
     * Millisecond timestamp compared by shouldShowEnterMessage against a 5 second gap; this class
     * only reads it.
     */
    public long lastEnterMessage;
    protected @Nullable MapRenderer mapRenderer;
    protected QueuedAction cooldownTask;
    /**
     * Time of the last successful save or reload, set by setChangeSaveTime; compareToSave orders
     * records by it.
     */
    protected long lastChangeSave;
    /**
     * Returned by hasSaveChange; setChangeSaveTime resets it to false.
     */
    protected boolean changeSaved;
    /**
     * Read by save before and after the write; a different value afterwards means a change arrived
     * during the write.
     */
    protected volatile long saveChangeCount;
    protected boolean flyDisabled;
    protected boolean flyingEnabled;
    @NotNull
    private String playerName;
    @Nullable private LandStorageMenu storageMenu;
    @Nullable private CombatTagImpl combatTag;
    @Nullable private Location lastLocation;
    /**
     * Not copied on construction or in updateFrom, so the collection may be shared with the caller
     * or with another record.
     */
    private Collection<AbstractInvite> invites;
    /**
     * Whether the database holds this object as the record of the player online on this server; a
     * record replaced by a newer one, or of a player who left, is false.
     */
    public volatile boolean online;
    /**
     * Active player flags. Set equality with the registry defaults decides whether they are
     * written as "default" or as a name list.
     */
    private Set<PlayerFlag> flags;
    /**
     * Stays null until the first addActionListener call and goes back to null in
     * clearActionListeners, so readers must handle null.
     */
    private Collection<AbstractMemberHolder> actionListeners;
    /**
     * Action in progress, or null. It is set by tryStartAction and cleared by setCurrentAction,
     * both on the main thread.
     */
    private ActionType currentAction;
    /**
     * Notifier that receives blocks through selectBlock. At most one is held; setNotifier finishes
     * a different one before replacing it.
     */
    @Nullable private PlayerNotifier selection;
    private @Nullable ChatMode chatMode;
    /**
     * Lands that recorded system flag states for this player; unloadFromLands asks each to drop
     * them.
     */
    private final Set<ClaimedLand> systemFlagStates = new ConcurrentSet<>();
    /**
     * Per-key send times for sendIntroduction. toJson doesn't write them, so the 10 minute gap
     * starts over with each new record.
     */
    private final Map<String, Long> lastIntroduction = new HashMap<>();

    public LandPlayerBase(Player player) {
        this(player.getUniqueId(), player.getName());
    }

    public LandPlayerBase(UUID uuid, String name) {
        this(uuid, null, new ArrayList<>(), null, null, name, null);
    }

    /**
     * Main constructor used by load and the shorter constructors. A null flags array means
     * registry defaults, and limits keys not matching a LandLimit name are skipped.
     */
    public LandPlayerBase(UUID uuid, @Nullable ClaimedLand editLand, Collection<AbstractInvite> invites,
                          @Nullable JsonObject limits, @Nullable JsonArray flags, String name, @Nullable ChatMode chatMode) {
        super(uuid);
        this.lands = new ConcurrentSet<>();
        this.nations = new ConcurrentSet<>();
        this.allies = new ConcurrentSet<>();
        this.wars = new ConcurrentSet<>();
        this.limits = new HashMap<>();
        this.pendingEffects = new ArrayList<>();
        this.ignoredCounter = 0;
        this.teleportTask = null;
        this.taskHandle = null;
        this.actionListeners = null;
        this.flyDisableDelay = 0;
        this.lastEnterMessage = 0;
        this.cooldownTask = null;
        this.combatTag = null;
        this.lastLocation = null;
        this.landStorageView = null;
        this.storageMenu = null;

        // A live player's current name wins over the stored one. Without a player the stored name
        // is used, and "unresolved" when it is null, so playerName is never null.
        final Player player = this.getPlayer();

        if (player != null) {
            this.playerName = player.getName();
        } else {
            this.playerName = Objects.requireNonNullElse(name, "unresolved");
        }

        final FlagRegistryImpl flagRegistry = Lands.getPlugin().getFlagRegistry();

        // Defaults are copied into a new HashSet, so toggling a flag never changes the registry's
        // own default set.
        if (flags == null) {
            this.flags = new HashSet<>(flagRegistry.getDefaultPlayerFlags());
        } else {
            this.flags = new HashSet<>();

            // Each stored name is resolved through the flag registry; names it doesn't know are
            // dropped. With ["a","x"] and only "a" registered, the player gets {a}.
            flags.forEach(jsonElement -> {
                final PlayerFlag playerFlag = flagRegistry.getPlayer(jsonElement.getAsString());

                if (playerFlag != null) {
                    this.flags.add(playerFlag);
                }
            });
        }

        // this is check for clearing editland if untrusted.
        this.editLand = editLand == null ? null : (editLand.isTrusted(super.playerUUID) ? editLand : null);
        this.invites = invites;

        // Keys are matched to LandLimit by exact enum name, e.g. "MAX_LANDS", the form
        // limitsToJson writes. A non-integer value throws from getAsInt.
        if (limits != null) {
            limits.entrySet().forEach(entry -> {
                final LandPlayerBase.LandLimit limit;

                try {
                    limit = LandPlayerBase.LandLimit.valueOf(entry.getKey());
                } catch (IllegalArgumentException e) {
                    return;
                }

                this.limits.put(limit, entry.getValue().getAsInt());
            });
        }

        this.chatMode = chatMode;
    }

    protected abstract void onUnloadExtra();

    /**
     * True when the player holds at least one land or invite; flags aren't counted here, unlike
     * hasData.
     */
    public boolean hasInvitesOrLands() {
        return !this.lands.isEmpty() || !this.invites.isEmpty();
    }

    /**
     * Offline players get an immediately completed future. Otherwise, on the common fork-join
     * pool, the player is registered as online member of each land, wars of owned lands are
     * refreshed if the player is in a war, and each land's war is added. refreshAllies then runs
     * after that work finishes.
     */
    public CompletableFuture<Void> saveAndRefresh(NodeType lastNode) {
        if (!this.isOnline()) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.runAsync(() -> {
            final boolean isInWar = this.isInWar();

            // The in-war flag is read once before the loop, so wars added by the second loop don't
            // trigger refreshWar in this pass.
            for (ClaimedLand land : this.getLandSet()) {
                land.addOnlineMember(this);

                if (isInWar && land.isOwner(super.playerUUID)) {
                    land.refreshWar();
                }
            }

            for (ClaimedLand land : this.getLandSet()) {
                final War war = land.getWar();

                if (war != null) {
                    this.addWar(war);
                }
            }
        }).thenCompose(unused -> this.refreshAllies());
    }

    /**
     * Adds the holder once and registers this player as its chat listener. A holder already
     * present is ignored, so the holder is not registered twice.
     */
    public void addActionListener(@NotNull AbstractMemberHolder holder) {
        if (this.actionListeners == null) {
            this.actionListeners = new ArrayList<>();
        } else if (this.actionListeners.contains(holder)) {
            return;
        }

        this.actionListeners.add(holder);
        holder.addChatListener(this);
    }

    public abstract void applyEffect(PotionEffect effect);

    /**
     * Adds an invite for this player.
     *
     * @param invite     the invite.
     * @param save       if it should also be added to the invite's holder.
     * @param saveChange if it should update the last reload time for change saving.
     */
    public void addInvite(TrustInviteImpl invite, boolean save, boolean saveChange) {
        // A new owner invite replaces earlier ones: each owner invite found in a copy of the list
        // gets removeInvite. Walking a copy keeps the loop apart from changes to this.invites.
        if (invite instanceof OwnerInviteImpl) {
            final List<AbstractInvite> clone = new ArrayList<>(this.invites);

            clone.forEach(existingInvite -> {
                if (!(existingInvite instanceof OwnerInviteImpl)) {
                    return;
                }

                existingInvite.removeInvite();
            });
        }

        // The invite is added to this player's list before any other step, so it stays added even
        // when the argument check below throws.
        this.invites.add(invite);

        if (save) {
            invite.getLandRecord().setLocked(invite, saveChange);
        }

        // saveChange without save is rejected with IllegalArgumentException; the check sits after
        // the add, so the caller still sees the invite in the list.
        if (saveChange) {
            if (!save) {
                throw new IllegalArgumentException("Expected add to member target if save");
            }

            this.setSaveChange();
        }
    }

    @Override
    public boolean isOnline() {
        // Requires both a cached Player object and that player still being online; a stale object
        // of a player who left reads false.
        return this.onlinePlayer != null && this.onlinePlayer.isOnline();
    }

    public final boolean removeLand(@NotNull ClaimedLand claimedLand) {
        boolean removed = this.lands.remove(claimedLand);

        // The edit land moves off the dropped land, to a remaining one or to null.
        if (removed && claimedLand.equals(this.editLand)) {
            this.setEditLand(this.getFirstLand());
        }

        return removed;
    }

    /**
     * Plain set insert; returns false for a land already held. addClaim relies on that return to
     * run its follow-up steps only once.
     */
    public final boolean addLand(@NotNull ClaimedLand claimedLand) {
        return this.lands.add(claimedLand);
    }

    /**
     * Nothing happens unless the old land was held. The new land then goes through addClaim with
     * save true, so online registration, war, nation and edit-land handling run for it.
     */
    public final void replaceLand(ClaimedLand oldLand, ClaimedLand newLand) {
        if (this.lands.remove(oldLand)) {
            this.addClaim(newLand, true, false);
        }
    }

    /**
     * Adds a land the player is trusted in.
     *
     * @param claimedLand land to add.
     * @param save        if the player should be registered at the land as online member.
     * @param saveChange  if trust save should be triggered
     */
    public void addClaim(ClaimedLand claimedLand, boolean save, boolean saveChange) {
        // All follow-up steps run only when the land was new to the set, so repeated calls for the
        // same land are no-ops.
        if (this.addLand(claimedLand)) {
            if (save && this.isOnline()) {
                claimedLand.addOnlineMember(this);
            }

            final War war = claimedLand.getWar();

            if (war != null) {
                this.addWar(war);
            }

            // A newly added land becomes the edit land when none is set or the current one is no
            // longer cached.
            if (editLand == null || !editLand.isCached()) {
                this.setEditLand(claimedLand);
            }

            // With a nation, ally refresh is left to addNation, which refreshes only when save is
            // true and the nation is newly added and has allies. Without a nation, allies are
            // refreshed if save is true and the land has allies.
            final NationImpl nation = claimedLand.getNation();

            if (nation != null) {
                this.addNation(nation, save);
            } else if (save) {
                if (claimedLand.hasAllies()) {
                    this.refreshAllies();
                }
            }

            if (saveChange) {
                this.setSaveChange();
            }
        }
    }

    public void replaceNation(
        NationImpl oldImpl, NationImpl replacement
    ) {
        // The replacement is added only when the old object was held, so a player outside the
        // nation doesn't gain it.
        if (this.nations.remove(oldImpl)) {
            this.nations.add(replacement);
        }
    }

    public void addNation(NationImpl nation, boolean refresh) {
        // Allies are refreshed only for a newly added nation, with refresh true and allies of its
        // own.
        if (this.nations.add(nation)) {
            if (refresh && nation.hasAllies()) {
                this.refreshAllies();
            }
        }
    }

    /**
     * The war is always recorded, but the player is registered as online participant only while
     * online.
     */
    public void addWar(War war) {
        this.wars.add(war);

        if (this.isOnline()) {
            war.addOnlinePlayer(this);
        }
    }

    public abstract boolean canEdit(LandPlayerBase landPlayer);

    /**
     * @throws IllegalStateException thrown if method not executed sync.
     */
    @NotNull
    public LandResult checkNoCurrentAction() {
        // Throws unless called on the server's main thread. On success it returns a success
        // result; otherwise a failure carrying the "general.action.spam" message with {action}
        // replaced by the running action's name.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be executed sync");
        }

        if (this.currentAction == null) {
            return new LandResult(true);
        }

        return new LandResult(
            ResultType.FAILURE,
            "general.action.spam",
            new String[]{"{action}"},
            new String[]{this.currentAction.toString()},
            false
        );
    }

    public abstract void onDisableExtra();

    /**
     * Takes away flight (flight true) or gliding, cancelling a running fly countdown; with
     * checkInWar false only the countdown is reset.
     */
    public abstract void disableFlight(boolean checkInWar, boolean flight, boolean sendNotice, boolean playerRemoved);

    /**
     * One step of the fly countdown started by enableFlyDelay; there is no lower bound here, so
     * calls past zero go negative.
     */
    public void decrementFlyDelay() {
        this.flyDisableDelay--;
    }

    @Override
    public CompletableFuture<Void> delete() {
        final Collection<CompletableFuture<?>> deletes = new ArrayList<>();
        final Player player = this.getPlayer();

        for (ClaimedLand land : this.lands.toArray(new ClaimedLand[0])) {
            if (land.isOwner(super.playerUUID)) {
                deletes.add(land.delete(this, DeleteReason.ADMIN));
            } else {
                land.untrustPlayer(super.playerUUID);
                land.clearPlayerData(super.playerUUID);
            }
        }

        if (player == null) {
            return Lands.getPlugin().getDatabase().evictPlayerAsync(super.playerUUID);
        }

        return CompletableFuture.allOf(deletes.toArray(new CompletableFuture[0]));
    }

    @Override
    public void setChangeSaveTime() {
        // Marks "saved now": later change checks compare against this time, and hasSaveChange
        // reports false until something else sets the flag.
        this.lastChangeSave = System.currentTimeMillis();
        this.changeSaved = false;
    }

    /**
     * Unregisters this player as chat listener from every holder, then drops the list so the next
     * addActionListener starts fresh.
     */
    public void clearActionListeners() {
        if (this.actionListeners == null) {
            return;
        }

        for (AbstractMemberHolder actionListener : this.actionListeners) {
            actionListener.removeChatListener(this);
        }

        this.actionListeners = null;
    }

    public abstract boolean checkPermission(String permission);

    /**
     * Same as {@link #checkPermission(String)}, the name most callers use.
     */
    public boolean hasPermission(String permission) {
        return this.checkPermission(permission);
    }

    /**
     * Whom messages and commands of this player go to.
     */
    @NotNull
    public abstract CommandSender getCommandSender();


    /**
     * There are three outcomes: "default" when the flags equal the registry defaults, an empty
     * JSON array when they differ and are empty, otherwise a JSON array of names, e.g. ["a","b"]. A null or
     * "default" value loads back as the registry defaults.
     */
    @Nullable
    public String getFlagsJson() {
        // hasCustomFlags compares the whole set with the registry defaults, so an empty set only
        // counts as custom when the defaults are not empty.
        if (this.hasCustomFlags()) {
            if (this.flags.isEmpty()) {
                return new JsonArray().toString();
            }

            // player has custom flags, serialize them
            final JsonArray flagsArray = new JsonArray();
            this.flags.forEach(playerFlag -> flagsArray.add(playerFlag.getName()));
            return flagsArray.toString();
        } else {
            return DEFAULT_FLAGS;
        }
    }

    public LandResult<ClaimedLand> getFlagResult(RoleFlag flag) {
        return this.getFlagResultImpl(flag, LandGetMode.CONFIG, false, null, true);
    }

    public LandResult<ClaimedLand> getFlagResultAt(@Nullable RoleFlag flag, LandGetMode landGetMode, @Nullable String[] cmdArgs, int targetArgIndex) {
        // The target is taken from the command arguments only when the index is in range. With
        // args ["info","Town"], index 1 gives "Town"; index 2 or null args give no target.
        return this.getFlagResultFor(flag, landGetMode, false, cmdArgs != null && cmdArgs.length > targetArgIndex ? cmdArgs[targetArgIndex] : null);
    }

    public LandResult<ClaimedLand> getFlagResultFor(@Nullable RoleFlag flag, LandGetMode landGetMode, boolean savePlayer, @Nullable String targetFromCMD) {
        return this.getFlagResultImpl(flag, landGetMode, savePlayer, targetFromCMD, true);
    }

    @NotNull
    public abstract LandResult<ClaimedLand> resolveLand(@Nullable RoleFlag flag, LandGetMode landGetMode, boolean savePlayer, @Nullable String targetFromCMD, boolean showMessage);

    /**
     * Same as {@link #resolveLand}, the name its other callers use.
     */
    public LandResult<ClaimedLand> getFlagResultImpl(@Nullable RoleFlag flag, LandGetMode landGetMode, boolean savePlayer, @Nullable String targetFromCMD, boolean showMessage) {
        return this.resolveLand(flag, landGetMode, savePlayer, targetFromCMD, showMessage);
    }

    @NotNull
    public CachedPlayer getRoleFlagSetting() {
        // The name cache's offline data for this UUID is cast to CachedPlayer; any other type
        // there throws ClassCastException.
        return (CachedPlayer) LandsLogger.getFramework().getNameCache().getOfflineData(this.playerUUID);
    }

    /**
     * Gets a list of actionListeners the player is listening for.
     *
     * @return list of actionListeners
     */
    @Nullable
    public Collection<AbstractMemberHolder> getActionListeners() {
        return this.actionListeners;
    }

    @Nullable
    public CombatTagImpl getCombatTagRef() {
        return this.combatTag;
    }

    /**
     * Sets the combat tag of the player. If a previous exists, it will be overwritten and closed.
     *
     * @param combatTag the new tag.
     */
    public void setCombatTag(@Nullable CombatTagImpl combatTag) {
        // The previous tag's remove() is called before replacing it, even when the same tag object
        // is passed in again.
        if (this.combatTag != null) {
            this.combatTag.remove();
        }

        this.combatTag = combatTag;
    }

    public void clearCombatTag(@NotNull CombatTagImpl combatTag) {
        // Cleared only when the given tag is the current one, so a finished older tag can't wipe a
        // newer tag.
        if (combatTag.equals(this.combatTag)) {
            this.combatTag = null;
        }
    }

    @Nullable
    public ClaimedLand getEditLandRef() {
        return this.editLand;
    }

    /**
     * Gets the land which should be currently edited.
     *
     * @return the land which should be currently edited
     */
    @Nullable
    public ClaimedLand getEditLandOrNull() {
        // Resolves with the CONFIG mode and configIfFlag true. A failed result is passed this
        // player in failed(), and the method then returns null instead of a land.
        LandResult<ClaimedLand> result = this.getLandResult(LandGetMode.CONFIG, true);

        if (result.failed(this)) {
            return null;
        }

        return result.getValue();
    }

    @Override
    public void setEditLand(@Nullable Land editLand) {
        // The cast requires a ClaimedLand; any other Land implementation throws
        // ClassCastException. Each call marks the record changed, including setting null.
        this.editLand = (ClaimedLand) editLand;
        this.setSaveChange();
    }

    @Nullable
    public ClaimedLand getEditLandFor(boolean configIfFlag) {
        final LandResult<ClaimedLand> result = this.getFlagResultImpl(
            null,
            LandGetMode.CONFIG,
            false,
            null,
            configIfFlag
        );

        // The player is handed to failed() only when configIfFlag is true; otherwise failed() gets
        // null.
        if (result.failed(configIfFlag ? this : null)) {
            return null;
        }

        return result.getValue();
    }

    public LandResult<ClaimedLand> getLandResult(LandGetMode landGetMode, boolean configIfFlag) {
        return this.getFlagResultImpl(null, landGetMode, false, null, configIfFlag);
    }

    /**
     * Finds a land of the given set which the player isn't trusted in, but shares a war with.
     *
     * @param occupiedLands the lands to search.
     * @return the found land or null.
     */
    public ClaimedLand findLandInWar(Set<ClaimedLand> occupiedLands) {
        // Returns the first land, in the set's iteration order, that the player doesn't hold and
        // whose war is one of the player's wars. Either set empty gives null at once.
        if (this.lands.isEmpty() || occupiedLands.isEmpty()) {
            return null;
        }

        for (ClaimedLand claimedLand : occupiedLands) {
            if (this.lands.contains(claimedLand)) {
                continue;
            }

            final War war = claimedLand.getWar();

            if (war != null && this.isInWar(war)) {
                return claimedLand;
            }
        }

        return null;
    }

    public int getFlyDisableDelay() {
        return this.flyDisableDelay;
    }

    /**
     * if flying is enabled for this player
     */
    public boolean isFlying() {
        return this.flyingEnabled;
    }

    public void setFlyingEnabled(boolean flyingEnabled) {
        // Turning flying off also clears flyDisabled, so the next time flying is enabled it starts
        // without that mark.
        this.flyingEnabled = flyingEnabled;

        if (!flyingEnabled) {
            this.flyDisabled = false;
        }
    }

    public boolean isFlyDisabled() {
        return this.flyDisabled;
    }

    public boolean selectBlock(Block block) {
        // Blocks go to the active notifier; returns false when there is none, so the caller
        // handles the click itself.
        if (this.selection != null) {
            this.selection.handleBlock(block);
            return true;
        }

        return false;
    }

    public void setSelectionCancelled(boolean messageNeeded) {
        if (this.selection == null) {
            return;
        }

        // finish runs before the field is cleared, with messageNeeded deciding whether the
        // notifier reports its end.
        this.selection.finish(messageNeeded);
        this.selection = null;
    }

    /**
     * Starts listening for block changes.
     */
    public void setNotifier(@NotNull PlayerNotifier selection) {
        Checks.requireNonNull(selection, "selection");

        // A different active notifier is finished without a message before it is replaced; passing
        // the same notifier again doesn't finish it.
        if (this.selection != null && !this.selection.equals(selection)) {
            this.setSelectionCancelled(false);
        }

        this.selection = selection;
        // The view is refreshed before send, so what the notifier sends matches the new selection.
        this.refreshSelectionView();

        selection.send();
    }

    /**
     * Gets the current open land storage inventory.
     *
     * @return land storage inventory or null
     */
    @Nullable
    public LandStorageMenu getStorageInventory() {
        return this.storageMenu;
    }

    public void addSystemFlagLand(ClaimedLand claimedLand) {
        this.systemFlagStates.add(claimedLand);
    }

    public void closeStorageView() {
        // Closes the menu, then closes the player's open view only when its top inventory is this
        // land's storage, so an unrelated inventory stays open. Uses onlinePlayer, so it needs a
        // live player; the menu field is left set.
        if (this.storageMenu != null) {
            this.storageMenu.close();
            final InventoryView view = onlinePlayer.getOpenInventory();

            if (view.getTopInventory().equals(this.storageMenu.getLand().getStorage())) {
                view.close();
            }
        }
    }

    public void setStorageInventory(@Nullable LandStorageMenu storageInventory) {
        // Any previous menu is closed first. A non-null menu opens its land's storage for the
        // online player and retitles it from the "land_storage" title message, with {land}
        // replaced by the land's colored name.
        if (this.storageMenu != null) {
            this.storageMenu.close();
        }

        this.storageMenu = storageInventory;

        if (this.storageMenu != null) {
            onlinePlayer.openInventory(this.storageMenu.getLand().getStorage());
            onlinePlayer.getOpenInventory().setTitle(
                ((TitleMessage) Messages.getInstance().getMessage("land_storage"))
                    .title.replace("{land}", storageInventory.getLand().getColorName())
            );
        }
    }

    @Override
    @NotNull
    public final String getName() {
        return this.playerName;
    }

    @NotNull
    public Player getPlayerOrThrow() {
        // For callers that know the player is online; a missing Player throws NullPointerException
        // with this text.
        return Objects.requireNonNull(this.getPlayer(), "player can't be null, since requested via not null.");
    }

    /**
     * Sends a message to the player at most once per 10 minutes per key.
     *
     * @param key          per key delay
     * @param placeholders placeholders
     * @param values       values
     */
    public void sendIntroduction(String key, String[] placeholders, String[] values) {
        // Sends when the key was never used or the last send is 10 or more minutes old. A send at
        // 12:00 blocks the key until 12:10; a call at 12:09 is skipped and doesn't move the
        // timestamp.
        if (!this.lastIntroduction.containsKey(key) || DateUtils.getDurationIn(this.lastIntroduction.get(key), "m") >= 10) {
            this.sendMessage(
                "introduction." + key,
                placeholders,
                values
            );

            this.lastIntroduction.put(key, System.currentTimeMillis());
        }
    }

    @Override
    public boolean hasFlag(@NotNull PlayerFlag playerFlag) {
        return this.flags.contains(playerFlag);
    }

    /**
     * Toggles given playerFlag for the player.
     *
     * @param playerFlag to toggle
     * @return after operation if flag is active
     */
    @Override
    public boolean toggleFlag(@NotNull PlayerFlag playerFlag) {
        // Both branches mark the record changed, so a toggle away from the defaults is written as
        // a name list on the next save.
        Objects.requireNonNull(playerFlag, "flag can't be null");

        if (this.hasFlag(playerFlag)) {
            this.flags.remove(playerFlag);
            this.setSaveChange();
            return false;
        } else {
            this.flags.add(playerFlag);
            this.setSaveChange();
            return true;
        }
    }

    public final int getFlyEnabledCount() {
        // Reads the permission limit stored under MAX_RENTALS' key for the online player; offline
        // use fails on onlinePlayer.
        return LandsLogger.getFramework().getPermissionLimits().getLimit(
            onlinePlayer, LandLimit.MAX_RENTALS.key
        ).getValue();
    }

    /**
     * Counts the lands which belong to a nation, split into owned and not owned ones.
     */
    public int[] getOwnedCounts() {
        // Lands without a nation are skipped. The rest count as owned when the owner UUID matches,
        // otherwise as rented. With lands A (own, nation), B (other owner, nation) and C (no
        // nation), the result is [1, 1].
        int rented = 0;
        int owned = 0;

        final UUID uuid = this.getUID();

        for (ClaimedLand land : this.getLandSet()) {
            if (land.getNation() == null) {
                continue;
            }

            if (land.getOwnerUID().equals(uuid)) {
                owned++;
            } else {
                rented++;
            }
        }

        return new int[]{owned, rented};
    }

    /**
     * If the player has the permission to edit any land independent of them being part of the land.
     *
     * @return If the player has the permission to edit any land independent of them being part of the land.
     */
    public boolean canEditAnyLand() {
        return this.hasPermission("lands.admin.land_edit");
    }

    public final JsonArray invitesArrayJson() {
        final JsonArray arrayJson = new JsonArray();
        // One land ULID string per invite, in invite order; two invites for the same land give the
        // same ULID twice, unlike invitesToJson.
        this.getInvites().forEach(ele -> arrayJson.add(ele.getLand().getULID().toString()));

        return arrayJson;
    }

    @Override
    protected void refresh() {
        // After the superclass refresh the stored name follows the live player's current name;
        // without a player the old name stays.
        super.refresh();
        final Player player = this.getPlayer();

        if (player != null) {
            this.playerName = player.getName();
        }
    }

    /**
     * Serializes the player to json for the database/redis.
     *
     * @return json object
     */
    @Override
    @NotNull
    public JsonObject toJson() {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("uuid", this.playerUUID.toString());
        jsonObject.addProperty("name", this.getName());
        // The edit land is written only while it is cached, otherwise as null. The keys here match
        // what PLAYER_SERIALIZER.load reads, though load uses "lands" only for Redis rows.
        jsonObject.addProperty("edit_land", this.editLand != null && this.editLand.isCached() ? this.editLand.getUlidValue().toString() : null);
        jsonObject.add("invites", this.invitesArrayJson());
        jsonObject.add("limits", this.limitsToJson());

        final ChatMode chatMode = this.getChatMode();
        jsonObject.addProperty("chatmode", chatMode == null ? null : chatMode.toString());
        jsonObject.addProperty("flags", this.getFlagsJson());

        jsonObject.add("lands", this.landsJsonArray());

        return jsonObject;
    }

    @Override
    protected Collection<? extends SaveTask> getSaveTasks() {
        return Collections.emptyList();
    }

    @Override
    public void removeRoleHolder(@NotNull RoleHolder oldRole) {
        // nothing to do for players
    }

    @Override
    public boolean forceSaveOnShutdown() {
        return false;
    }

    @Override
    public int compareToSave(ChangeSaveable changeSaveable) {
        // Orders records by last change-save time, oldest first; equal times compare as 0.
        return Long.compare(this.getLastChangeSave(), changeSaveable.getLastChangeSave());
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean hasSaveChange() {
        return this.changeSaved;
    }

    @Override
    public @NotNull String getTypeName() {
        return "player";
    }

    @Override
    public @NotNull CompletableFuture<Void> publishToRedis() {
        // Only OnlineLandPlayer instances are published through PLAYER_SERIALIZER; any other
        // record gets a completed future and nothing is sent.
        if (!(this instanceof OnlineLandPlayer online)) {
            return CompletableFuture.completedFuture(null);
        }

        return Lands.getPlugin().getRedis().store(
            PLAYER_SERIALIZER,
            online
        );
    }

    @Override
    public @NotNull String getIdentifier() {
        return this.playerUUID.toString();
    }

    @Nullable
    public Location getLastLocation() {
        return this.lastLocation;
    }

    public void setLastLocation(@Nullable Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    @Nullable
    public MapRenderer getMapRenderer() {
        return this.mapRenderer;
    }

    public int getMaxLands() {
        // Online players get the live permission limit; offline players fall back to the cached
        // value, which is 0 when none was ever stored.
        if (this.isOnline()) {
            return LandsLogger.getFramework().getPermissionLimits().getLimit(onlinePlayer, LandLimit.MAX_LANDS.key).getValue();
        }

        return this.getLimitValue(LandLimit.MAX_LANDS);
    }

    @NotNull
    public CompletableFuture<Integer> getLandLimitAsync(LandLimit landLimit) {
        // Offline with a cached value returns it at once. Offline without one looks the limit up
        // asynchronously by UUID. Online reads the permission limit synchronously and wraps it in
        // a completed future.
        if (!this.isOnline()) {
            if (this.hasLimitSet(landLimit)) {
                // got limit cached
                return CompletableFuture.completedFuture(this.getLimitValue(landLimit));
            } else {
                return LandsLogger.getFramework().getPermissionLimits().getLimitAsync(playerUUID, landLimit.key).thenApply(LimitValue::getValue);
            }
        } else {
            return CompletableFuture.completedFuture(LandsLogger.getFramework().getPermissionLimits().getLimit(onlinePlayer, landLimit.key).getValue());
        }
    }

    @Override
    public int getTypeCount() {
        return 2;
    }

    /**
     * Lands held whose owner is someone else; together with countOwnedLands this adds up to the
     * size of the land set.
     */
    public int countUnownedLands() {
        int amount = 0;

        for (ClaimedLand claimedLand : this.getLandSet()) {
            if (!claimedLand.isOwner(super.playerUUID)) {
                amount++;
            }
        }

        return amount;
    }

    /**
     * Gets a nation the player is in.
     *
     * @param name the name of the nation.
     * @return the nation or null.
     */
    public NationImpl getNationByName(String name) {
        // The name is normalized with parseCMDName before the case-insensitive match against each
        // nation's command name.
        name = CMDTarget.parseCMDName(name);

        for (NationImpl nation : this.nations) {
            if (nation.getCMDName().equalsIgnoreCase(name)) {
                return nation;
            }
        }

        return null;
    }

    /**
     * Gets the nations of the lands the player is trusted in.
     *
     * @return nations of the player's lands.
     */
    public Collection<NationImpl> getNationSet() {
        // Built from the lands, not from the nations field, so a nation shared by two lands
        // appears twice.
        final Collection<NationImpl> collection = new ArrayList<>();

        for (final ClaimedLand invite : this.getLandSet()) {
            final NationImpl nation = invite.getNation();
            if (nation != null) {
                collection.add(nation);
            }
        }

        return collection;
    }

    /**
     * Counts the lands the player own.
     *
     * @return the number of lands the player owns.
     */
    public int countOwnedLands() {
        int amount = 0;

        for (ClaimedLand claimedLand : this.getLandSet()) {
            if (claimedLand.isOwner(super.playerUUID)) {
                amount++;
            }
        }

        return amount;
    }

    /**
     * @return null if none
     */
    @Nullable
    public ClaimedLand getOwningLandOrNull() {
        // Returns the first land, in set iteration order, where the player's role is the owner
        // role; with several owned lands which one comes back isn't fixed.
        for (ClaimedLand land : this.lands) {
            if (land.getRole(super.playerUUID).isOwnerRole()) {
                return land;
            }
        }

        return null;
    }

    public int countOwnedLandsOfType(@Nullable LandWorldImpl engine, LandType landType) {
        int amount = 0;
        // With claim-limits-per-world on and an engine given, only lands whose primary world is
        // the engine's world count. Example: two owned lands of the type, one in each of two
        // worlds, with per-world on give 1; with it off they give 2.
        final boolean perWorld = LandsConfig.getInstance().getBoolean("land.claim-limits-per-world");

        for (ClaimedLand land : this.getLandSet()) {
            if (land.getLandType() == landType && land.isOwner(this.getUID())) {
                if (perWorld && engine != null && !land.getPrimaryWorld().equals(engine.getWorld())) {
                    continue;
                }

                amount++;
            }
        }

        return amount;
    }

    /**
     * Gets the primary land of the player.
     *
     * @return null if player has no lands.
     */
    public ClaimedLand getPrimaryLand() {
        // Priority: the edit land while still trusted, then the first land where the player has
        // the owner role, then any held land.
        if (this.editLand != null && this.editLand.isTrusted(super.playerUUID)) {
            return editLand;
        }

        if (this.lands.isEmpty()) {
            return null;
        }

        for (ClaimedLand land : this.lands) {
            if (land.getRole(super.playerUUID).isOwnerRole()) {
                return land;
            }
        }

        return this.lands.iterator().next();
    }

    public QueuedAction getCooldownTask() {
        return this.cooldownTask;
    }

    public void setCooldownTask(QueuedAction cooldownTask) {
        // The previous action's scheduled task is cancelled before replacing it, so only one
        // cooldown task runs.
        if (this.cooldownTask != null) {
            this.cooldownTask.getTask().cancel();
        }

        this.cooldownTask = cooldownTask;
    }

    /**
     * Gets the relation between this and another player.
     *
     * @param uuid the uuid of the other player.
     * @return the relation of the player to the other player.
     */
    public Relation getRelationTo(UUID uuid) {
        // Any land or nation relation of ALLY returns ALLY at once. Otherwise each loop keeps only
        // the last value seen. The land value wins unless it is NEUTRAL. Example: last land ENEMY
        // gives ENEMY; last land NEUTRAL and last nation ENEMY gives ENEMY.
        Relation relation = Relation.NEUTRAL;

        for (ClaimedLand land : this.getLandSet()) {
            relation = land.getRelation(uuid);

            if (relation == Relation.ALLY) {
                return Relation.ALLY;
            }
        }

        Relation nationRelation = Relation.NEUTRAL;

        for (NationImpl nation : this.getNationSet()) {
            nationRelation = nation.getRelation(uuid);

            if (nationRelation == Relation.ALLY) {
                return Relation.ALLY;
            }
        }

        return relation == Relation.NEUTRAL ? nationRelation : relation;
    }

    public War getWarWith(LandPlayerBase landPlayer) {
        return this.getWarIn(landPlayer.getWars());
    }

    public War getWarIn(Set<? extends War> wars) {
        // Returns the first of this player's wars found in the given set, or null when either side
        // has none.
        if (this.wars.isEmpty() || wars.isEmpty()) {
            return null;
        }

        for (War war : this.wars) {
            if (wars.contains(war)) {
                return war;
            }
        }

        return null;
    }

    public PlayerSelection getSelectionRef() {
        return this.landStorageView;
    }

    @Override
    public int getSize() {
        return this.lands.size();
    }

    /**
     * Gets the amount of support claims the player has.
     */
    @Override
    public int getSupportClaimsPerLand() {
        final int currentLimit;

        // Online: a Missing limit counts as 0, and a resolved value is cached in limits, so
        // offline lookups later see it. Offline: the cached value, or 0.
        if (this.isOnline()) {
            final LimitValue value = LandsLogger.getFramework().getPermissionLimits().getLimit(
                onlinePlayer, LandLimit.SUPPORT_CLAIMS.key
            );

            currentLimit = value instanceof LimitValue.Missing ? 0 : value.getValue();

            if (value.isResolved()) {
                this.setLimit(LandLimit.SUPPORT_CLAIMS, currentLimit);
            }
        } else {
            currentLimit = this.getLimitValue(LandLimit.SUPPORT_CLAIMS);
        }

        return currentLimit;
    }

    public final LimitValue getSupportClaimsObject() {
        // Wraps the result so callers can tell live, cached and fallback values apart: an online
        // Missing becomes Cached(0), and an offline player without a cached value gets
        // Fallback(0).
        if (this.isOnline()) {
            final LimitValue result = LandsLogger.getFramework().getPermissionLimits().getLimit(
                onlinePlayer, LandLimit.SUPPORT_CLAIMS.key
            );

            return result instanceof LimitValue.Missing ? new LimitValue.Cached(0) : result;
        } else {
            if (this.hasLimitSet(LandLimit.SUPPORT_CLAIMS)) {
                return new LimitValue.Cached(this.getLimitValue(LandLimit.SUPPORT_CLAIMS));
            } else {
                // not set and player offline, use 0
                return new LimitValue.Fallback(0);
            }
        }
    }

    @Nullable
    public ChunkVisualization getViewStorage() {
        // Returns the first selection of mode VIEW, cast to ChunkVisualization; any other class in
        // VIEW mode throws ClassCastException.
        for (AbstractSelection selection : getSelections()) {
            if (selection.getType() == AbstractSelection.Mode.VIEW) {
                return (ChunkVisualization) selection;
            }
        }

        return null;
    }

    public War getFirstWar() {
        return this.wars.isEmpty() ? null : this.wars.iterator().next();
    }

    @Override
    @NotNull
    public Set<? extends War> getWars() {
        return this.wars;
    }

    public boolean isTeleportBlocked(LandPlayerBase requester) {
        // Blocked only while a combat tag is set and that tag blocks this particular requester.
        return this.combatTag != null && this.combatTag.blocks(requester);
    }

    public boolean hasData() {
        // True when there are lands, invites or non-default flags, i.e. when the record holds more
        // than a fresh default would.
        return !this.lands.isEmpty() || !this.invites.isEmpty() || this.hasCustomFlags();
    }

    public boolean hasCustomFlags() {
        return !this.flags.equals(Lands.getPlugin().getFlagRegistry().getDefaultPlayerFlags());
    }

    @Override
    public boolean hasInvite(@NotNull String name) {
        // Matches invites by the normalized command name of their land, ignoring case.
        name = CMDTarget.parseCMDName(name);

        for (Invite invite : this.getInvites()) {
            if (invite.getLand().getCMDName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasSharedLand(LandPlayerBase landPlayer) {
        // Walks the other player's lands and stops at the first one this player holds too.
        for (final ClaimedLand land : landPlayer.lands) {
            if (this.containsLand(land)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasLimitSet(LandLimit landLimit) {
        return this.limits.containsKey(landLimit);
    }

    public boolean isInSameWar(LandPlayerBase landPlayer, War war) {
        // Both players need at least one war. It then checks for a land of the other player that
        // is in the given war and that this player also holds.
        if (this.wars.isEmpty() || landPlayer.wars.isEmpty()) {
            return false;
        }

        for (ClaimedLand land : landPlayer.lands) {
            if (war.equals(land.getWar()) && this.lands.contains(land)) {
                return true;
            }
        }

        return false;
    }

    public boolean isAlly(AbstractMemberHolder holder) {
        return this.allies.contains(holder);
    }

    /**
     * Whether one of the other player's lands is an ally of this player.
     */
    public boolean isAllyOf(@NotNull LandPlayerBase other) {
        // True when any of the other player's lands is in this player's ally set; the result
        // depends on refreshAllies having run.
        for (ClaimedLand land : other.lands) {
            if (this.isAlly(land)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasTeleportTask() {
        return this.teleportTask != null;
    }

    public boolean containsLand(ClaimedLand claimedLand) {
        return this.lands.contains(claimedLand);
    }

    public boolean containsNation(NationImpl nation) {
        return this.nations.contains(nation);
    }

    public boolean hasWarIn(Set<? extends War> wars) {
        // An empty set gives false at once; otherwise true on the first of this player's wars
        // found in it.
        if (wars.isEmpty()) {
            return false;
        }

        for (War myWar : this.wars) {
            if (wars.contains(myWar)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isInWar() {
        return !this.wars.isEmpty();
    }

    @Override
    public boolean isInWar(@NotNull War war) {
        return this.wars.contains(war);
    }

    public JsonArray landsJsonArray() {
        final JsonArray array = new JsonArray();
        // One ULID string per held land; this is the "lands" array that load reads back from Redis
        // rows.
        this.lands.forEach(land -> array.add(land.getUlidValue().toString()));

        return array;
    }

    /**
     * Reloads trusted claims.
     */
    public void reloadTrustedLands() {
        try {
            // Scans every land the database holds and adds each one that trusts the player but
            // isn't held yet, without registering online membership or marking a change.
            for (ClaimedLand claimedLand : Lands.getPlugin().getDatabase().getLands()) {
                if (claimedLand.isTrusted(super.playerUUID) && !this.lands.contains(claimedLand)) {
                    this.addClaim(claimedLand, false, false);
                }
            }
        } catch (ConcurrentModificationException ie) {
            // Errors are logged and not rethrown, so a failing land lookup still reaches the
            // change-time update below.
            LandsLogger.error("Concurrent mod", ie);
        } catch (Throwable t) {
            LandsLogger.error("Failed to load land and nations for player: " + playerUUID, t);
        }

        // Runs after success or failure, so the record counts as freshly saved either way.
        this.setChangeSaveTime();
    }

    @Override
    public void unload() {
        // The superclass unload runs first; the plugin-side steps after it are each skipped when
        // their object is absent.
        super.unload();

        try {
            if (this.storageMenu != null) {
                this.closeStorageView();
            }

            if (this.cooldownTask != null) {
                this.cooldownTask.stop(false);
            }

            this.onUnloadExtra();
            this.clearActionListeners();
        } catch (Throwable t) {
            LandsLogger.warn("Error while unloading player. Player: " + this.toString());
            t.printStackTrace();
        }
    }

    public boolean hasMovedBlock(Location to) {
        Location loc = this.getLastLocation();

        // No previous location counts as moved. Otherwise only whole-block coordinates matter,
        // e.g. x 10.2 to 10.9 is no move, 10.9 to 11.0 is.
        if (loc == null) {
            return true;
        }

        return loc.getBlockX() != to.getBlockX() || loc.getBlockY() != to.getBlockY() || loc.getBlockZ() != to.getBlockZ();
    }

    @Override
    public boolean ownsLand() {
        // True on the first held land the player owns; an empty land set gives false.
        for (ClaimedLand land : this.lands) {
            if (land.isOwner(super.playerUUID)) {
                return true;
            }
        }

        return false;
    }

    public final void replaceAllyHolder(AbstractMemberHolder oldHolder, AbstractMemberHolder newHolder) {
        // The new holder is added only when the old one was in the ally set.
        if (this.allies.remove(oldHolder)) {
            this.allies.add(newHolder);
        }
    }

    public CompletableFuture<Void> refreshAllies() {
        // Runs on the database executor: clears the ally set, then adds the allies of each held
        // land. Only land allies are gathered, not nation allies.
        return CompletableFuture.runAsync(() -> {
            this.allies.clear();

            for (ClaimedLand land : this.lands) {
                this.allies.addAll(land.getAllies());
            }
        }, Lands.getPlugin().getDatabase().getExecutor()).exceptionally(throwable -> {
            LandsLogger.error("Failed to refresh ally state.", throwable);
            return null;
        });
    }

    public CaptureFlagBlock getCaptureFlagRef() {
        return this.captureFlag;
    }

    public void clearCaptureFlag() {
        if (this.captureFlag == null) {
            return;
        }

        // Removes the player from the flag before dropping the reference; with no flag set nothing
        // happens.
        this.captureFlag.removeLandPlayer(this, true);
        this.captureFlag = null;
    }

    /**
     * Removes a holder from the action listeners of the player.
     *
     * @param holder to remove.
     */

    // The same as startAction and finishAction, under the names other callers use.

    public LandResult getAction(ActionType action) {
        // Both names start the given action through tryStartAction, with its main-thread check and
        // its refusal while another action runs.
        return this.tryStartAction(action);
    }

    public LandResult getCooldown(ActionType action) {
        return this.tryStartAction(action);
    }

    /**
     * Same as {@link #setPlayerSelection}, the name its other callers use.
     */
    public void setSelection(PlayerSelection selection, boolean safe) {
        this.setPlayerSelection(selection, safe);
    }

    /**
     * A land or nation was replaced by a new object of itself: an ally entry for the old object
     * is moved to the new one.
     */
    public void replaceAlly(@NotNull AbstractMemberHolder old, @NotNull AbstractMemberHolder updated) {
        // Moves the ally entry only when the old object was in the set; players not allied with it
        // are left alone.
        if (this.allies.remove(old)) {
            this.allies.add(updated);
        }
    }

    public void removePlayerAllyHolder(AbstractMemberHolder holder) {
        // Does nothing until some listener was added; otherwise the holder is dropped from the
        // list and this player unregistered as its chat listener.
        if (this.actionListeners == null) {
            return;
        }

        this.actionListeners.remove(holder);
        holder.removeChatListener(this);
    }

    public abstract void removeEffect(PotionEffectType type);

    public void removePotionEffect(PotionEffectType type) {
        // Only effect types recorded in pendingEffects are removed, so effects from other sources
        // stay on the player.
        if (!this.pendingEffects.contains(type)) {
            return;
        }

        this.removeEffect(type);
        this.pendingEffects.remove(type);
    }

    public void runDelayedEffectRemoval() {
        // With pending effects, a task scheduled at the player's entity runs onUnloadExtra and
        // then empties the pending list.
        if (this.pendingEffects.isEmpty()) {
            return;
        }

        final Player player = this.onlinePlayer;

        LandsLogger.getScheduler().runTaskAtEntity(player, () -> {
            this.onUnloadExtra();
            this.pendingEffects.clear();
        }, null);
    }

    public void notifyVisualization(ClaimedArea area) {
        // Forwards the area to the player's VIEW visualization, if one is active.
        final ChunkVisualization view = this.getViewStorage();

        if (view != null) {
            view.update(area);
        }
    }

    /**
     * Collects the invites the areas of all lands hold for this player, e.g. for a player whose
     * record was not found.
     */
    public void refreshInvites() {
        // Walks every area of every land the database holds and adds each invite for this player
        // not already in the list.
        for (ClaimedLand land : Lands.getPlugin().getDatabase().getLands()) {
            for (AbstractArea area : land.getAreas()) {
                TrustInviteImpl invite = area.getInvite(this.playerUUID);

                if (invite != null && !this.invites.contains(invite)) {
                    this.invites.add(invite);
                }
            }
        }
    }

    public void removeInvite(@NotNull AbstractInvite invite) {
        // The record is marked changed only when the invite was actually held.
        if (this.invites.remove(invite)) {
            this.setSaveChange();
        }
    }

    /**
     * Removes a land from the trusted field.
     *
     * @param claimedLand land to remove.
     */
    public void removeTrustedLand(ClaimedLand claimedLand) {
        // The steps below run only if the land was actually held. removeLand has moved the edit
        // land to some remaining land, or to null when none is left.
        if (this.removeLand(claimedLand)) {
            // Stops counting the player as an online member of the dropped land.
            claimedLand.removeOnlineMember(this);

            if (claimedLand.hasAllies()) {
                this.refreshAllies();
            }

            // The land's war is dropped from the player only when no remaining held land is in
            // that same war.
            final War war = claimedLand.getWar();

            if (war != null) {
                boolean has = false;

                for (ClaimedLand land : this.lands) {
                    if (war.equals(land.getWar())) {
                        has = true;
                        break;
                    }
                }

                if (!has) {
                    this.removeWar(war);
                }
            }

            this.setSaveChange();
        }
    }

    public void removeNation(NationImpl nation) {
        // Allies are refreshed only when the nation was held and has allies.
        if (this.nations.remove(nation)) {
            if (nation.hasAllies()) {
                this.refreshAllies();
            }
        }
    }

    public void removeWar(War war) {
        // Only the player's own war set changes; online registration in the war is left as is,
        // unlike addWar.
        this.wars.remove(war);
    }

    /**
     * Saves the player to the database.
     *
     * @return when operations has been finished
     */
    @Override
    public final CompletableFuture<Void> save() {
        // thenRun is skipped when the save completes exceptionally, so the change-save time is
        // reset only after a successful write, and not after a change made while it ran.
        final long changes = this.saveChangeCount;
        // Example: count 5 at start and 5 after the write resets the change time; if it reads 6
        // afterwards, the change made meanwhile stays pending for the next save.
        return Lands.getPlugin().getDatabase().savePlayerAsync(this).thenRun(() -> {
            if (this.saveChangeCount == changes) {
                setChangeSaveTime();
            }
        });
    }

    @Override
    public long getLastChangeSave() {
        return this.lastChangeSave;
    }

    /**
     * "now" is the player's last logout, so a change counts as new when it happened after the
     * player was last online. Lands the player owns are skipped.
     */
    public boolean notifyTaxes(Player player, boolean changesOnly) {
        // Lists, for each non-owned land, the player's estimated tax and the previous one, then a
        // footer with the total, next collection run and balance. Returns false and skips the
        // cooldown when no entry was sent.
        final String[] placeholders = {
            "{land}", "{tax}", "{previous}", "{color}"
        };

        double totalTaxes = 0;
        boolean sent = false;
        final long now = LandsLogger.getFramework().getNameCache().getOfflineData(super.playerUUID).getLastLogout(false);
        final String prefix = "taxes." + (changesOnly ? "changes" : "upcoming");

        for (ClaimedLand land : this.getLandSet()) {
            if (land.isOwner(super.playerUUID)) {
                continue;
            }

            boolean hasChanges = false;

            for (AbstractArea area : land.getAreaCollection()) {
                // A land counts as changed when, in any area, the player's role pays taxes, the
                // tax changed after the last logout and it differs from the previous tax.
                if (area.getRole(super.playerUUID).getTaxes()) {
                    if (area.getTaxChangeTime() > now) {
                        if (area.getTax() != area.getPreviousTax()) {
                            hasChanges = true;
                            break;
                        }
                    }
                }
            }

            // changesOnly keeps only changed lands; otherwise lands with zero estimated tax are
            // left out.
            if (changesOnly && !hasChanges) {
                continue;
            }

            final double taxes = land.getEstimatedTaxRevenue(super.playerUUID, false, false);

            if (!changesOnly && taxes == 0) {
                continue;
            }

            final double taxesPrevious = land.getEstimatedTaxRevenue(super.playerUUID, true, false);
            totalTaxes += taxes;

            // The header is sent once, just before the first entry, so the player gets no header
            // when nothing follows.
            if (!sent) {
                this.sendMessageKey(prefix + ".header");
                sent = true;
            }

            // The arrow is red up when the tax rose and green down otherwise, also for an
            // unchanged amount.
            this.sendMessage(
                prefix + ".entry",
                placeholders,
                new String[]{
                    land.getColorName(),
                    NumberFormatter.format(taxes),
                    NumberFormatter.format(taxesPrevious),
                    taxes > taxesPrevious ? ChatColor.RED + "" + '↑' : ChatColor.GREEN + "" + '↓'
                }
            );
        }

        if (!sent) {
            return false;
        }

        this.sendMessage(
            prefix + ".footer",
            new String[]{
                "{total}",
                "{next}",
                "{balance}"
            },
            new String[]{
                NumberFormatter.format(totalTaxes),
                EconomyTask.formatNextRun(this),
                NumberFormatter.format(Lands.getPlugin().getEconomy().getBalance(player))
            }
        );

        // The reminder cooldown is saved and the "notification" action runs only after something
        // was sent.
        Cooldowns.saveCooldown(PlayerCooldown.TAXES_REMINDER, player);
        Lands.getPlugin().getConfiguration().runAction(player, player.getLocation(), "notification");
        return true;
    }

    /**
     * Lists, for lands where the player has BALANCE_WITHDRAW, the upkeep not covered, or all
     * non-zero upkeep when includeCovered is true. Returns false when no entry was sent.
     */
    public boolean notifyUpkeep(Player player, boolean notifyCooldown, boolean includeCovered) {
        final String[] placeholders = {
            "{land}", "{upkeep_form}", "{covered}", "{cmd}"
        };
        final LandsEconomy economy = Lands.getPlugin().getEconomy();
        double totalUpkeeps = 0;
        boolean sent = false;
        int amount = 0;

        for (ClaimedLand land : this.getLandSet()) {
            if (!land.checkRoleFlag(this, Flags.BALANCE_WITHDRAW, false)) {
                continue;
            }

            final double upkeep = land.getUpkeepCosts();

            if (upkeep == 0) {
                continue;
            }

            // enough decides both whether a covered land is shown and its mark: a green check when
            // covered, a red cross otherwise.
            final boolean enough = economy.canCover(player, upkeep, land);

            if (enough && !includeCovered) {
                continue;
            }

            totalUpkeeps += upkeep;

            if (!sent) {
                this.sendMessageKey("upkeep.header");
                sent = true;
            }

            amount++;
            // The {cmd} value is a deposit command for the exact upkeep. Example: upkeep 250.0 for
            // land command name "home" gives "lands deposit 250.0 home -u".
            this.sendMessage(
                "upkeep.entry",
                placeholders,
                new String[]{
                    land.getColorName(),
                    NumberFormatter.format(upkeep),
                    enough ? ChatColor.GREEN + "✔" : ChatColor.RED + "✘",
                    "lands deposit " + upkeep + " " + land.getCMDName() + " -u"
                }
            );
        }

        if (!sent) {
            return false;
        }

        this.sendMessage(
            "upkeep.footer",
            new String[]{
                "{total}",
                "{next}",
                "{balance}",
                "{lands}"
            },
            new String[]{
                NumberFormatter.format(totalUpkeeps),
                EconomyTask.formatUpkeepFor(this, this.lands),
                NumberFormatter.format(Lands.getPlugin().getEconomy().getBalance(player)),
                String.valueOf(amount)
            }
        );

        // The cooldown is saved whenever a list was sent; the "notification" action runs only when
        // notifyCooldown is true.
        Cooldowns.saveCooldown(PlayerCooldown.UPKEEP_REMINDER, player);

        if (notifyCooldown) {
            Lands.getPlugin().getConfiguration().runAction(player, player.getLocation(), "notification");
        }

        return true;
    }

    @Override
    public void setAffectedPlayers(@NotNull String currentRoute, ImmutableMap.@NotNull Builder<String, Collection<UUID>> builder) {
        // Registers the player under the route plus "self"; with route "land_" the key is
        // "land_self", holding only this UUID.
        builder.put(
            currentRoute + "self", Collections.singleton(playerUUID)
        );
    }

    @Override
    @Nullable
    public ChatMode getChatMode() {
        return this.chatMode;
    }

    @Override
    public final void setChatMode(@Nullable ChatMode chatMode) {
        // Every change, including clearing the mode to null, marks the record changed.
        this.chatMode = chatMode;
        this.setSaveChange();
    }

    public void clearInbox() {
        ChunkVisualization.create(this);
    }

    public final void setCurrentAction(ActionType action) {
        // Ends an action: throws IllegalStateException when the given action isn't the current
        // one, otherwise clears it. Off the main thread the check runs later in a scheduled task,
        // so a mismatch is thrown there, not to the caller.
        final Runnable disableRun = () -> {
            if (action != this.currentAction) {
                throw new IllegalStateException(
                    "Disable action and current mismatch: "
                        + action
                        + " "
                        + this.currentAction
                );
            }

            this.currentAction = null;
        };

        if (Bukkit.isPrimaryThread()) {
            disableRun.run();
        } else {
            LandsLogger.getScheduler().runTask(disableRun);
        }
    }

    /**
     * Tries to start the current action.
     *
     * @param action to begin.
     * @return if action start has been successfully.
     * @throws IllegalStateException If executed not from main thread.
     */
    public LandResult tryStartAction(ActionType action) {
        // Starts an action on the main thread only. A non-null action fails while another is
        // running. Null skips the check and clears the current action.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Must be executed sync");
        }

        if (action != null) {
            final LandResult result = this.checkNoCurrentAction();

            if (!result.isSuccess()) {
                return result;
            }
        }

        this.currentAction = action;
        return new LandResult(true);
    }

    public void setMapRenderer(@Nullable MapRenderer mapRenderer) {
        this.mapRenderer = mapRenderer;
    }

    public void setLimit(LandLimit landLimit, int amount) {
        // Only a new or different value marks a change. Example: storing 5 over 5 leaves the
        // record clean, 5 over 4 marks it.
        final Integer previous = this.limits.put(landLimit, amount);

        if (previous == null || previous != amount) {
            this.setSaveChange();
        }
    }

    /**
     * Shown only with the ENTER_MESSAGES flag, at least 5 seconds after lastEnterMessage, and with
     * no active cooldown task; this method doesn't update the timestamp.
     */
    public boolean shouldShowEnterMessage() {
        if (!this.hasFlag(Flags.ENTER_MESSAGES)) {
            return false;
        }

        if (DateUtils.getDurationIn(this.lastEnterMessage, "s") < 5) {
            return false;
        }

        return this.cooldownTask == null || !this.cooldownTask.isActive();
    }

    public abstract void onLoadExtra();

    public void applyNationEffects(NationImpl nation) {
        // Effects are applied only for a nation the player holds, and only when it has any. They
        // are applied in a task at the player's entity.
        if (!this.containsNation(nation)) {
            return;
        }

        final Collection<PotionEffect> effects = nation.getEffects();

        if (effects.isEmpty()) {
            return;
        }

        LandsLogger.getScheduler().runTaskAtEntity(onlinePlayer, () -> {
            for (PotionEffect effect : effects) {
                this.applyEffect(effect);
            }
        }, null);
    }

    @Override
    public void setExpressionVariables(@NotNull String currentRoute, ImmutableMap.@NotNull Builder<String, Object> builder, @Nullable UUID accessor) {
        // lands_trusted is the held lands minus owned ones. Example: 5 lands with 2 owned give
        // lands_trusted 3 and lands_own 2.
        final int owned = this.countOwnedLands();

        builder
            .put(currentRoute + "name", LandsLogger.getFramework().getNameCache().getName(this.playerUUID))
            .put(currentRoute + "uuid", playerUUID)
            .put(currentRoute + "lands_trusted", this.lands.size() - owned)
            .put(currentRoute + "lands_own", owned);

        // The edit land adds its own variables under the route plus "editland_".
        if (this.editLand != null) {
            this.editLand.setExpressionVariables(currentRoute + "editland_", builder, accessor);
        }
    }

    /**
     * Each constant's key is the permission-limit key looked up for it. The enum name is the JSON
     * key in limits, and the constructor parses it back with valueOf.
     */
    public enum LandLimit {
        SUPPORT_CLAIMS("lands.chunks.support"),
        MAX_LANDS("lands.lands"),
        MAX_OWN_LANDS("lands.ownlands"),
        MAX_RENTALS("lands.rentals");

        public final String key;

        LandLimit(String key) {
            this.key = key;
        }

    }

    public void enableFlyDelay() {
        // The configured delay plus one: with "land.fly.disable-delay" at 3 the countdown starts
        // at 4, so decrementFlyDelay runs four times before it reaches 0.
        this.flyDisableDelay = LandsConfig.getInstance().getInt("land.fly.disable-delay") + 1;
    }

    @Override
    public boolean removeSelection(AbstractSelection selection, boolean safe) {
        // Only a removal the superclass accepted clears landStorageView; a failed removal leaves
        // it in place.
        if (super.removeSelection(selection, safe)) {

            if (selection instanceof PlayerSelection) {
                this.landStorageView = null;
            }

            return true;
        }

        return false;
    }

    public void setPlayerSelection(PlayerSelection newStorageView, boolean safe) {
        // A different current selection is removed before the new one is stored; passing the same
        // object again keeps it without a remove.
        if (this.landStorageView != null && !this.landStorageView.equals(newStorageView)) {
            this.removeSelection(this.landStorageView, safe);
        }

        this.landStorageView = newStorageView;
    }

    /**
     * Fuller export than toJson: land ULIDs, invite land ULIDs without duplicates, the edit land's
     * name, and "vs" holding limits and chat mode.
     */
    public JsonObject toJsonFull() {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.add("lands", this.landsJsonArray());
        jsonObject.add("invites", this.invitesToJson());

        if (this.editLand != null) {
            jsonObject.addProperty("edit", this.editLand.getName());
        }

        jsonObject.add("vs", this.limitsAndToggleJson());
        return jsonObject;
    }

    @Override
    public String toString() {
        return "Player{uuid=" + this.getUID() + ",name=" + LandsLogger.getFramework().getNameCache().getName(this.playerUUID) + "}";
    }

    /**
     * Removes the player from its lands and wars.
     *
     * @param logout passed on to the wars the player is removed from.
     */
    public void unloadFromLands(boolean logout) {
        for (ClaimedLand land : this.getLandSet()) {
            land.removeOnlineMember(this);
        }

        for (ClaimedLand land : this.systemFlagStates) {
            land.removeSystemFlagStates(this.playerUUID);
        }

        try {
            final Player player = this.getPlayer();

            if (player != null) {
                for (War war : this.wars) {
                    war.removeOnlinePlayer(this, logout);
                }
            }

            if (this.captureFlag != null) {
                // the last defender leaving breaks the flag
                if (this.captureFlag.isDefender(player) && this.captureFlag.getDefenders().size() == 1) {
                    LandsLogger.getScheduler().runTaskAtLocation(
                        this.captureFlag.getCenter().toLocation(),
                        () -> this.captureFlag.breakCaptureFlag(this, true, true, false,
                            CaptureFlagBreakEvent.BreakReason.DEFENDER_LOGOUT).thenCompose(this.captureFlag::saveConditionally)
                    );
                } else {
                    this.captureFlag.removeLandPlayer(this, true);
                }
            }
        } catch (Throwable t) {
            LandsLogger.warn("Failed to unload player from wars. Player: " + this.toString());
            t.printStackTrace();
        }
    }

    private ClaimedLand getFirstLand() {
        // First land in set iteration order, or null with no lands; removeLand uses it for the
        // next edit land.
        return this.lands.isEmpty() ? null : this.lands.iterator().next();
    }

    private int getLimitValue(LandLimit landLimit) {
        // A limit never stored reads as 0.
        return this.limits.getOrDefault(landLimit, 0);
    }

    public final JsonArray invitesToJson() {
        final JsonArray jsonArray = new JsonArray();

        if (!this.invites.isEmpty()) {
            // Deduplicates by land ULID: two invites to the same land give one entry.
            final Collection<UlidValue> added = new ArrayList<>();

            this.getInvites().forEach(invite -> {
                final UlidValue value = ((AbstractInvite) invite).getLandImpl().getUlidValue();

                if (added.contains(value)) {
                    return;
                }

                jsonArray.add(value.toString());
                added.add(value);
            });
        }

        return jsonArray;
    }

    public JsonObject limitsAndToggleJson() {
        final JsonObject ret = new JsonObject();

        // While online, MAX_LANDS and MAX_OWN_LANDS are refreshed from permissions first, which
        // can mark a change through setLimit; offline players export only their cached values.
        if (this.isOnline()) {
            final PermissionLimits landsLogger = LandsLogger.getFramework().getPermissionLimits();

            this.setLimit(
                LandLimit.MAX_LANDS,
                landsLogger.getLimit(
                    onlinePlayer, LandLimit.MAX_LANDS.key
                ).getValue()
            );

            this.setLimit(
                LandLimit.MAX_OWN_LANDS,
                landsLogger.getLimit(
                    onlinePlayer, LandLimit.MAX_OWN_LANDS.key
                ).getValue()
            );
        }

        final JsonObject limits = new JsonObject();

        this.limits.forEach(((landLimit, integer) -> limits.addProperty(landLimit.toString(), integer)));
        ret.add("limits", limits);

        // "toggle" is left out entirely when no chat mode is set.
        if (this.chatMode != null) {
            ret.addProperty("toggle", this.chatMode.toString());
        }

        return ret;
    }

    public final JsonObject limitsToJson() {
        final JsonObject limits = new JsonObject();

        // Keys are the enum names, e.g. {"MAX_LANDS":3}, matching what the constructor parses.
        this.limits.forEach(((landLimit, integer) -> limits.addProperty(landLimit.toString(), integer)));
        return limits;
    }

    @Override
    public Selection getSelection() {
        // These overrides adapt the public player interface to the typed methods of this class and
        // return the same objects.
        return this.getSelectionRef();
    }

    @Override
    @Nullable
    public Land getOwningLand() {
        return this.getOwningLandOrNull();
    }

    @Override
    public Land getLand(@NotNull String name) {
        return this.getLandByName(name);
    }

    @Override
    @Nullable
    public Invite getInvite(@NotNull Land land) {
        return this.getInviteFor(land);
    }

    @Override
    @Nullable
    public Invite getInvite(@NotNull String name) {
        return this.getInviteByName(name);
    }

    @Override
    @Nullable
    public Land getEditLand(boolean configIfFlag) {
        return this.getEditLandFor(configIfFlag);
    }

    @Override
    @Nullable
    public CombatTag getCombatTag() {
        return this.getCombatTagRef();
    }

    @Override
    @NotNull
    public Collection getLands() {
        return this.getLandSet();
    }

    @Override
    @Nullable
    public Land getEditLand() {
        return this.getEditLandOrNull();
    }

    @Override
    @NotNull
    public JsonElement toJsonElement() {
        return this.toJson();
    }

    @Nullable
    public AbstractInvite getInviteByName(@NotNull String name) {
        // The name is normalized with parseCMDName and matched ignoring case against each invite's
        // land command name.
        name = CMDTarget.parseCMDName(name);

        for (Invite invite : this.getInvites()) {
            if (invite.getLand().getCMDName().equalsIgnoreCase(name)) {
                return (AbstractInvite) invite;
            }
        }

        return null;
    }

    @Nullable
    public AbstractInvite getInviteFor(@NotNull Land land) {
        // Returns the first invite whose land equals the given land, or null.
        for (Invite invite : this.getInvites()) {
            if (invite.getLand().equals(land)) {
                return (AbstractInvite) invite;
            }
        }

        return null;
    }

    @Override
    @NotNull
    public Collection<? extends Invite> getInvites() {
        return this.invites;
    }

    @NotNull
    public Set<ClaimedLand> getLandSet() {
        return this.lands;
    }

    public ClaimedLand getLandByName(@NotNull String name) {
        // Same normalization and case-insensitive match as getInviteByName, over the held lands.
        name = CMDTarget.parseCMDName(name);

        for (ClaimedLand land : this.lands) {
            if (land.getCMDName().equalsIgnoreCase(name)) {
                return land;
            }
        }

        return null;
    }

    @NotNull
    public List<String> getLandCmdNames() {
        final List<String> list = new ArrayList<>();

        // An edit land not among the held lands is listed first, and only while it is still
        // cached, so tab completion offers it too.
        if (this.editLand != null) {
            if (!this.lands.contains(this.editLand)) {
                if (this.editLand.isCached()) {
                    list.add(this.editLand.getCMDName());
                }
            }
        }

        this.lands.forEach(land -> list.add(land.getCMDName()));
        return list;
    }

    @NotNull
    public List<String> getNationCmdNames() {
        final List<String> list = new ArrayList<>();

        // The edit land's nation is listed first when the player doesn't hold it; a held nation
        // appears only once, from the loop below.
        if (this.editLand != null) {
            final NationImpl nation = this.editLand.getNation();

            if (nation != null) {
                if (!this.nations.contains(nation)) {
                    list.add(nation.getCMDName());
                }
            }
        }

        this.nations.forEach(nation -> list.add(nation.getCMDName()));
        return list;
    }
}
