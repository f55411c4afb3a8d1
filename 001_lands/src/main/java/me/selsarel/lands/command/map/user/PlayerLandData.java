/*
 * Keeps one player's land state for the plugin: the lands they are trusted in, the nations of
 * those lands, allies, wars, invites, personal flags, cached permission limits and chat mode, plus
 * session state such as menus, selections, pending claims and effects. The constructor rebuilds
 * this state from stored JSON and the database, and toJson, serializeSettings and serializeFlags
 * write it back in the same shapes. Membership changes go through addLand and removeLand, which
 * keep wars, nations, allies and the edit land consistent with ownedLands. Mutators call
 * setSaveChange to raise a dirty flag; save clears it once the database write finishes.
 * Online-only work (effects, menus, notices) needs a live player, while loadLands, onPlayerQuit
 * and logout bracket a session.
 */
package me.selsarel.lands.command.map.user;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.war.captureflag.CaptureFlagBreakEvent;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.PlayerFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.framework.scheduling.task.Task;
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
import me.selsarel.lands.common.LandsLog;
import me.selsarel.lands.common.permission.limit.LimitManager;
import me.selsarel.lands.player.PlayerContext;
import me.selsarel.lands.common.text.Formatter;
import me.selsarel.lands.common.visualization.Visualization;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.war.captureflag.CaptureFlagBlock;
import me.selsarel.lands.role.Cooldowns;
import me.selsarel.lands.core.model.flag.FlagRegistry2;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.invite.BaseInvite;
import me.selsarel.lands.invite.OwnerInvite;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandAreaImpl;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.command.map.ClaimPermission;
import me.selsarel.lands.command.map.CombatTagImpl;
import me.selsarel.lands.command.map.MapRenderer;
import me.selsarel.lands.command.map.QueueAction;
import me.selsarel.lands.visualization.BaseVisualization;
import me.selsarel.lands.visualization.PlayerSelection;
import me.selsarel.lands.visualization.ViewVisualization;
import me.selsarel.lands.economy.EconomicTask;
import me.selsarel.lands.gui.menu.impl.area.AreaMenu;
import me.selsarel.lands.integration.economy.EconomyIntegration2;
import me.selsarel.lands.utils.DateUtils;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlayerLandData extends PlayerContext implements ChangeSaveable, LandPlayer {

    /**
     * Role level constants held as plain ints next to the string marker that serializeFlags writes
     * when the flag set equals the registry defaults.
     */
    public static final int ROLE_NONE = 0;
    public static final int ROLE_TRUSTED = 1;
    public static final int ROLE_OWNER = 2;
    public static final String DEFAULT_FLAGS = "default";

    /**
     * Every land this player is trusted in, whether as owner or not; most counts, names, wars and
     * allies are derived from this set, so changes go through addLand and removeLand.
     */
    public final ConcurrentSet<ClaimedLand> ownedLands = new ConcurrentSet<>();
    /**
     * Nations reached through trusted lands; filled by addMemberLand, which addLand calls whenever
     * a land belongs to a nation.
     */
    public final ConcurrentSet<NationImpl> memberLands = new ConcurrentSet<>();
    /**
     * Rebuilt from scratch by refreshAllies from the allies of each land in ownedLands; it is
     * cleared first, so readers can briefly see it empty.
     */
    public final ConcurrentSet<AbstractMemberHolder> allies = new ConcurrentSet<>();

    /**
     * Wars of the player's lands; removeLand drops a war only once no remaining land still fights
     * in it.
     */
    public final Set<War> wars = new HashSet<>();
    private final Collection<BaseInvite> invites;
    private final Set<PlayerFlag> flags;
    /**
     * Cached permission limits keyed by small ints: key 0 holds the support claim limit, key 1 the
     * "lands.lands" limit and key 2 the "lands.ownlands" limit; they let offline lookups answer
     * without a live player.
     */
    private final Map<Integer, Integer> limits = new HashMap<>();
    /**
     * Effect types currently tracked as applied; clearEffect removes an effect only when its type
     * is listed here.
     */
    protected final Collection<PotionEffectType> activeEffects = new ArrayList<>();
    /**
     * Public counter that nothing in this class reads or writes after it starts at zero.
     */
    public int landCount = 0;

    public boolean loaded;
    public ClaimedLand editLand;
    /**
     * Non-null while a task is queued for this player; hasPendingTask only tests for null.
     */
    public Task pendingTask = null;
    public PlayerSelection selection;
    public AbstractArea pendingTax = null;
    /**
     * Fly state; flyDelay is counted down by decrementFlyDelay and reset by resetFlyDelay.
     */
    public boolean flyAllowed = false;
    public int flyDelay = 0;
    @Nullable
    public CaptureFlagBlock captureFlag;
    /**
     * Time of the last enter message, compared by shouldShowEnterMessage against a five-unit "s"
     * window.
     */
    public long lastEnterMessage = 0L;
    @Nullable
    protected MapRenderer combatTag;

    /**
     * Running claim queue; setPendingClaim cancels the old one's task, and canChangeClaim and
     * onPlayerQuit stop it.
     */
    protected QueueAction pendingClaim;
    /**
     * Auto claim mode; null means no mode is active, and canChangeClaim treats null as free to
     * change.
     */
    private ClaimPermission autoClaimMode;
    /**
     * Created lazily by addListener and set back to null by clearListeners, so null and empty both
     * mean no listeners.
     */
    private Collection<AbstractMemberHolder> listeners = null;
    @Nullable
    private Location lastLocation;
    @Nullable
    private ChatMode chatMode;
    /**
     * Per identifier, the time sendIntroduction last sent that introduction; used to throttle
     * repeats.
     */
    private final Map<String, Long> introductionTimes = new HashMap<>();
    @Nullable
    private AreaMenu openMenu;
    /**
     * Lands holding system flag state for this player; logout asks each to drop it.
     */
    private final Set<ClaimedLand> systemFlagLands = new ConcurrentSet<>();
    /**
     * lastChangeSave and changed form the save bookkeeping: changed is the dirty flag and
     * lastChangeSave orders saves in compareToSave.
     */
    protected long lastChangeSave;
    protected boolean changed;
    /**
     * Current combat tag object; setVisualization calls remove on the old one before replacing it,
     * removeVisualization only forgets it.
     */
    @Nullable
    private CombatTagImpl visualization;

    public PlayerLandData(Player player) {
        this(player.getUniqueId());
    }

    public PlayerLandData(final UUID player) {
        this(player, null, null, new ArrayList<>(), null, null);
    }

    /**
     * Rebuilds a player from stored data; every JSON argument may be null, and null means that
     * part was not stored. Flags come first, then trusted lands from members, then invites, then
     * limits and chat mode from obj. Lands are added with check and saveSync both false, so
     * loading neither registers the player as online in those lands nor marks the record dirty.
     */
    public PlayerLandData(final UUID uuid, @Nullable JsonArray members, ClaimedLand spawnLand, Collection<BaseInvite> invites, @Nullable JsonObject obj, @Nullable JsonArray flagsArr) {
        super(uuid);

        FlagRegistry2 flagRegistry = Lands.getPlugin().getFlagRegistry();
        // A null flag array falls back to a copy of the registry defaults, so toggling later never
        // changes the shared default set.
        if (flagsArr == null) {
            this.flags = new HashSet<>(flagRegistry.getDefaultFlags());
        } else {
            this.flags = new HashSet<>();
            flagsArr.forEach(el -> {
                // Names the registry no longer knows give null and are skipped, so stale flag
                // names drop out silently.
                PlayerFlag flag = flagRegistry.getPlayer(el.getAsString());

                if (flag != null) {
                    this.flags.add(flag);
                }
            });
        }

        if (members != null) {
            // The stored spawn land becomes the edit land only if the player is still trusted
            // there; if members is null the edit land stays null whatever spawnLand is.
            this.editLand = spawnLand == null ? null : spawnLand.isTrusted(this.uuid) ? spawnLand : null;

            // Each entry is a land id; addLand sets the edit land to the first accepted land when
            // the line above left it null.
            members.forEach(el -> {
                int landId;

                try {
                    // Non-numeric entries throw NumberFormatException and are skipped, so one bad
                    // id does not stop the rest.
                    landId = el.getAsInt();
                } catch (NumberFormatException ex) {
                    return;
                }

                ClaimedLand land = Lands.getPlugin().getDatabase().getLandById(landId);

                // Lands that are gone, or that no longer trust this player, are left out of
                // ownedLands.
                if (land != null && land.isTrusted(uuid)) {
                    addLand(land, false, false);
                }
            });
        }

        this.invites = invites;

        if (obj != null) {
            // Limit keys are stored as strings, as serializeSettings writes them, and parsed back
            // to ints here; a key that is not a number throws and aborts construction.
            if (obj.has("limits")) {
                obj.getAsJsonObject("limits").entrySet().forEach(entry -> limits.put(Integer.parseInt(entry.getKey()), entry.getValue().getAsInt()));
            }

            // The chat mode is stored under "toggle"; a name that is not a ChatMode constant
            // leaves chatMode null.
            JsonElement jsonChatMode = obj.get("toggle");

            if (jsonChatMode != null) {
                try {
                    this.chatMode = ChatMode.valueOf(jsonChatMode.getAsString());
                } catch (IllegalArgumentException ex) {
                    // unknown chat mode: keep none
                }
            }
        }
    }

    /**
     * Despite its name this tests ownedLands, not memberLands: it is true when the player is
     * trusted in at least one land.
     */
    public boolean hasMemberLands() {
        return !this.ownedLands.isEmpty();
    }

    /**
     * Re-registers an online player with each of their lands and those lands' wars, lets lands the
     * player owns recompute limits, and then starts an ally refresh. Offline players get an
     * already completed future and nothing is touched. The returned future completes when the
     * async ally rebuild finishes.
     */
    public CompletableFuture<Void> refreshLandState() {
        if (!isOnline()) {
            return CompletableFuture.completedFuture(null);
        }

        for (ClaimedLand land : getOwnedLands()) {
            land.addOnlinePlayer(this);

            if (land.isOwner(uuid)) {
                land.updateLimits();
            }
        }

        for (ClaimedLand land : getOwnedLands()) {
            War war = land.getWar();

            if (war != null) {
                addWar(war);
            }
        }

        // Only the ally rebuild is asynchronous; the land and war registration above has already
        // run on the calling thread.
        return refreshAllies();
    }

    /**
     * Adds a holder once and registers this player as its inbox viewer; a second add of the same
     * holder returns before addInboxViewer, so the holder sees one registration.
     */
    public void addListener(@NotNull AbstractMemberHolder listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        } else {
            if (this.listeners.contains(listener)) {
                return;
            }
        }

        this.listeners.add(listener);
        listener.addInboxViewer(this);
    }

    public abstract void applyEffect(PotionEffect effect);

    /**
     * An owner invite replaces any earlier owner invites: each is removed from its land first, so
     * the player holds at most one owner invite through this path. The new invite is recorded on
     * both sides, this collection and the invited land, and the record is marked dirty.
     */
    public void addInvite(BaseInvite invite) {
        if (invite instanceof OwnerInvite) {
            // iterate over a copy, since removing an invite changes the collection
            new ArrayList<>(invites).forEach(onsiteInvite -> {
                if (onsiteInvite instanceof OwnerInvite) {
                    onsiteInvite.removeFromLand();
                }
            });
        }

        this.invites.add(invite);
        invite.getInvitedLand().addInvite(invite);
        setSaveChange();
    }

    @Override
    public boolean isOnline() {
        return player != null && player.isOnline();
    }

    public final boolean removeOwnedLand(@NotNull ClaimedLand land) {
        return this.ownedLands.remove(land);
    }

    public final boolean addOwnedLand(@NotNull ClaimedLand land) {
        return this.ownedLands.add(land);
    }

    /**
     * Adds a land to ownedLands and, only if it was not there yet, syncs related state. check asks
     * for live updates (online registration, ally refresh); saveSync marks the record dirty. A
     * duplicate add changes nothing and returns quietly.
     */
    public void addLand(ClaimedLand land, boolean check, boolean saveSync) {
        if (addOwnedLand(land)) {
            if (check && isOnline()) {
                land.addOnlinePlayer(this);
            }

            War war = land.getWar();

            if (war != null) {
                addWar(war);
            }

            // The first land added becomes the edit land when none is set; setEditLand also marks
            // the record dirty, even when saveSync is false.
            if (this.editLand == null) {
                setEditLand(land);
            }

            // A land without a nation refreshes allies itself when check is set and it has allies;
            // a land with a nation defers to addMemberLand, which refreshes only if the nation has
            // allies.
            NationImpl group = land.getNationField();

            if (group == null) {
                if (check && land.hasAllies()) {
                    refreshAllies();
                }
            } else {
                addMemberLand(group, check);
            }

            if (saveSync) {
                setSaveChange();
            }
        }
    }

    /**
     * Records a nation once; allies are refreshed only for a newly added nation that has allies
     * and only when check is true.
     */
    public void addMemberLand(NationImpl nation, boolean check) {
        if (this.memberLands.add(nation)) {
            if (check && nation.hasAllies()) {
                refreshAllies();
            }
        }
    }

    /**
     * Wars are a set, so repeated adds are harmless; the war learns about the player only while
     * they are online.
     */
    public void addWar(final War war) {
        this.wars.add(war);

        if (isOnline()) {
            war.addOnlinePlayer(this);
        }
    }

    public abstract boolean isAllyOf(PlayerLandData data);

    /**
     * Decides whether the auto claim mode may change. No mode means yes; in the auto claim or auto
     * unclaim mode any running claim queue is stopped and the change is allowed. Any other mode
     * sends "claim.processing" and refuses.
     */
    public boolean canChangeClaim() {
        if (autoClaimMode == null) {
            return true;
        }

        if (autoClaimMode == ClaimPermission.AUTO_CLAIM || autoClaimMode == ClaimPermission.AUTO_UNCLAIM) {
            if (pendingClaim != null) {
                pendingClaim.stop(true);
            }

            return true;
        }

        this.sendMessage("claim.processing");
        return false;
    }

    public abstract void onMenuClose();

    public void decrementFlyDelay() {
        flyDelay--;
    }

    /**
     * Removes the player from every land: lands they own are deleted with reason ADMIN, other
     * lands untrust them and drop their data. The set is copied to an array first because these
     * calls can take lands out of ownedLands during the loop. The database record is deleted only
     * when getPlayer returns null; otherwise the future is already complete.
     */
    @Override
    public CompletableFuture<Void> delete() {
        Player player = getPlayer();

        for (ClaimedLand land : ownedLands.toArray(new ClaimedLand[0])) {
            if (land.isOwner(uuid)) {
                land.delete(this, DeleteReason.ADMIN);
            } else {
                land.untrustPlayer(uuid);
                land.removePlayerData(uuid);
            }
        }

        if (player == null) {
            return Lands.getPlugin().getDatabase().deletePlayer(uuid);
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Called after a save finishes; it stamps the time used by compareToSave and clears the dirty
     * flag.
     */
    @Override
    public void setChangeSaveTime() {
        this.lastChangeSave = System.currentTimeMillis();
        this.changed = false;
    }

    /**
     * Tells every listener this player unloads and then drops the whole list, so later addListener
     * calls start a fresh list.
     */
    public void clearListeners() {
        if (this.listeners == null) {
            return;
        }

        for (AbstractMemberHolder holder : this.listeners) {
            holder.onUnload(this);
        }

        this.listeners = null;
    }

    public abstract boolean hasPermission(String perm);

    public abstract void sendUpdate(boolean showLimits, boolean showOwnedLands, boolean showMemberLands, boolean showInvites);

    /**
     * Writes the marker "default" when the flag set equals the registry defaults and a JSON array
     * of flag names otherwise; the constructor reads that array back by name.
     */
    @Nullable
    public String serializeFlags() {
        if (hasCustomFlags()) {
            JsonArray array = new JsonArray();
            flags.forEach(flag -> array.add(flag.getName()));
            return array.toString();
        } else {
            return DEFAULT_FLAGS;
        }
    }

    public ClaimedLand getLandForRole(RoleFlag flag) {
        return getLandForRoleMode(flag, LandGetMode.CONFIG, false, null, true);
    }

    /**
     * The land name is taken from args[index] only when the array is long enough; a short or null
     * array passes a null name, leaving the choice to the mode.
     */
    public ClaimedLand getLandForRoleArgs(@Nullable RoleFlag flag, LandGetMode mode, @Nullable String[] args, int index, boolean msg) {
        return getLandForRoleMode(flag, mode, false, args != null && args.length > index ? args[index] : null, msg);
    }

    public ClaimedLand getLandForRoleMode(@Nullable RoleFlag flag, LandGetMode mode, boolean fromWar, @Nullable String name, boolean msg) {
        return findLand(flag, mode, fromWar, name, true, msg);
    }

    @Nullable
    public abstract ClaimedLand findLand(@Nullable RoleFlag flag, LandGetMode mode, boolean fromWar, @Nullable String name, boolean sync, boolean msg);

    /**
     * Casts the holder from the player lookup to PermissionHolder; a holder of another type throws
     * ClassCastException.
     */
    @NotNull
    public PermissionHolder getPlayerData() {
        return (PermissionHolder) LandsLog.getLands().getPlayerLookup().getPlayerHolder(uuid);
    }

    @Nullable
    public Collection<AbstractMemberHolder> getListeners() {
        return listeners;
    }

    @Nullable
    public CombatTagImpl getCombatTag2() {
        return visualization;
    }

    /**
     * Forgets the stored tag only when it is the same one; unlike setVisualization this does not
     * call remove on it.
     */
    public void removeVisualization(@NotNull CombatTagImpl visualization) {
        if (visualization.equals(this.visualization)) {
            this.visualization = null;
        }
    }

    /**
     * Calls remove on the previous tag before storing the new one; passing null removes the
     * current one and leaves none.
     */
    public void setVisualization(@Nullable CombatTagImpl visualization) {
        if (this.visualization != null) {
            this.visualization.remove();
        }

        this.visualization = visualization;
    }

    @Nullable
    public ClaimedLand getConfiguredEditLand() {
        return findLandByMode(LandGetMode.CONFIG, true);
    }

    @Override
    public void setEditLand(Land land) {
        this.editLand = (ClaimedLand) land;
        setSaveChange();
    }

    @Nullable
    public ClaimedLand findEditLand(boolean sendError) {
        return getLandForRoleMode(null, LandGetMode.CONFIG, false, null, sendError);
    }

    public ClaimedLand findLandByMode(LandGetMode mode, boolean sendError) {
        return getLandForRoleMode(null, mode, false, null, sendError);
    }

    /**
     * Returns the first land from allowed that the player is not trusted in and whose war the
     * player takes part in; with several matches the choice follows the set's iteration order.
     * Empty inputs give null at once.
     */
    public ClaimedLand findWarLand(Set<ClaimedLand> allowed) {
        if (this.ownedLands.isEmpty() || allowed.isEmpty()) {
            return null;
        }

        for (ClaimedLand land : allowed) {
            if (!this.ownedLands.contains(land)) {
                War war = land.getWar();

                if (war != null && isInWar(war)) {
                    return land;
                }
            }
        }

        return null;
    }

    public int getFlyDelay() {
        return this.flyDelay;
    }

    /**
     * The name is normalized with parseCMDName and compared case-insensitively against each
     * invite's land command name; the first match wins.
     */
    @Nullable
    public BaseInvite getInviteByName(@NotNull String name) {
        String cmdName = CMDTarget.parseCMDName(name);

        for (Invite invite : getInvites()) {
            if (invite.getLand().getCMDName().equalsIgnoreCase(cmdName)) {
                return (BaseInvite) invite;
            }
        }

        return null;
    }

    @Nullable
    public BaseInvite getInviteForLand(@NotNull Land land) {
        for (Invite invite : getInvites()) {
            if (invite.getLand().equals(land)) {
                return (BaseInvite) invite;
            }
        }

        return null;
    }

    @Override
    @NotNull
    public Collection<? extends Invite> getInvites() {
        return this.invites;
    }

    /**
     * Builds the stored list of invited land ids with duplicates removed, so several invites from
     * one land store its id once.
     */
    public final JsonArray inviteIdsJson() {
        JsonArray jsonArray = new JsonArray();

        if (!this.invites.isEmpty()) {
            ArrayList<Integer> done = new ArrayList<>();

            getInvites().forEach(invite -> {
                if (!done.contains(((BaseInvite) invite).getLandInstance().getId())) {
                    jsonArray.add(invite.getLand().getId());
                    done.add(invite.getLand().getId());
                }
            });
        }

        return jsonArray;
    }

    public ClaimedLand getOwnedLandByName(@NotNull String name) {
        String cmdName = CMDTarget.parseCMDName(name);

        for (ClaimedLand land : this.ownedLands) {
            if (land.getCMDName().equalsIgnoreCase(cmdName)) {
                return land;
            }
        }

        return null;
    }

    @NotNull
    public Set<ClaimedLand> getOwnedLands() {
        return this.ownedLands;
    }

    /**
     * Returns command names of the trusted lands; an edit land outside ownedLands is listed first,
     * but only if it is a main land.
     */
    @NotNull
    public List<String> getOwnedLandNames() {
        List<String> list = new ArrayList<>();

        if (this.editLand != null && !this.ownedLands.contains(this.editLand)) {
            if (this.editLand.isMainLand()) {
                list.add(this.editLand.getCMDName());
            }
        }

        this.ownedLands.forEach(land -> list.add(land.getCMDName()));
        return list;
    }

    /**
     * Nation command names for completion: the edit land's nation comes first when it is not
     * already among memberLands.
     */
    @NotNull
    public List<String> getMemberLandNames() {
        List<String> list = new ArrayList<>();

        if (this.editLand != null) {
            NationImpl nation = this.editLand.getNationField();

            if (nation != null && !this.memberLands.contains(nation)) {
                list.add(nation.getCMDName());
            }
        }

        this.memberLands.forEach(group -> list.add(group.getCMDName()));
        return list;
    }

    @Nullable
    public Location getLastLocation() {
        return this.lastLocation;
    }

    public void setLastLocation(@Nullable Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    @Nullable
    public MapRenderer getCombatTagInfo() {
        return this.combatTag;
    }

    /**
     * Online, the limit is read live from the "lands.lands" permission; offline it falls back to
     * the cached key 1, which is 0 if never cached.
     */
    public int getLandLimit() {
        return player == null ? getLimit(1) : LandsLog.getLands().getLimits().getLimit(player, "lands.lands");
    }

    /**
     * Resolves a limit without blocking: online from the live permission, offline from the cache
     * when the key is present, otherwise through an async lookup by UUID.
     */
    @NotNull
    public CompletableFuture<Integer> getLandLimitAsync(int limitId, String permission) {
        if (player == null) {
            return hasLimit(limitId) ? CompletableFuture.completedFuture(getLimit(limitId)) : LandsLog.getLands().getLimits().getLimitAsync(uuid, permission);
        }

        return CompletableFuture.completedFuture(LandsLog.getLands().getLimits().getLimit(player, permission));
    }

    @Override
    public int getType() {
        return 2;
    }

    /**
     * Counts lands in ownedLands the player does not own, for example 3 trusted lands with 1 owned
     * gives 2.
     */
    public int countUntrustedLands() {
        int trusted = 0;

        for (ClaimedLand land : getOwnedLands()) {
            if (!land.isOwner(uuid)) {
                ++trusted;
            }
        }

        return trusted;
    }

    public NationImpl getMemberLandByName(String name) {
        String cmdName = CMDTarget.parseCMDName(name);

        for (NationImpl group : this.memberLands) {
            if (group.getCMDName().equalsIgnoreCase(cmdName)) {
                return group;
            }
        }

        return null;
    }

    /**
     * Nations of all trusted lands in iteration order; two lands of the same nation put that
     * nation in the list twice.
     */
    public Collection<NationImpl> getOwnedMemberLands() {
        Collection<NationImpl> list = new ArrayList<>();

        for (ClaimedLand land : getOwnedLands()) {
            if (land.nation != null) {
                list.add(land.nation);
            }
        }

        return list;
    }

    /**
     * Counts the lands the player owns, the opposite of countUntrustedLands.
     */
    public int countTrustedLands() {
        int owned = 0;

        for (ClaimedLand land : getOwnedLands()) {
            if (land.isOwner(uuid)) {
                ++owned;
            }
        }

        return owned;
    }

    @Nullable
    public ClaimedLand getMainLand() {
        for (ClaimedLand land : this.ownedLands) {
            if (land.getRole(uuid).isPrimary()) {
                return land;
            }
        }

        return null;
    }

    /**
     * Counts owned lands of one type. Only when "land.claim-limits-per-world" is on and a world is
     * given are lands in other worlds left out; with a null world every world counts.
     */
    public int countLandsOfType(@Nullable World world, LandType type) {
        int count = 0;
        boolean checkWorld = LandsConfig.getInstance().getBoolean("land.claim-limits-per-world");

        for (ClaimedLand land : getOwnedLands()) {
            if (land.getLandType() != type) {
                continue;
            }

            if (land.isOwner(getUID())) {
                if (!checkWorld || world == null || land.getWorldUid().equals(world.getUID())) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Picks a land to act on: the edit land if still trusted, else the land with a primary role,
     * else any land from the set. Returns null only when ownedLands is empty and the edit land is
     * unusable.
     */
    public ClaimedLand getDefaultLand() {
        if (this.editLand != null && this.editLand.isTrusted(uuid)) {
            return this.editLand;
        }

        if (this.ownedLands.isEmpty()) {
            return null;
        }

        for (ClaimedLand land : ownedLands) {
            if (land.getRole(this.uuid).isPrimary()) {
                return land;
            }
        }

        return this.ownedLands.iterator().next();
    }

    public QueueAction getPendingClaim() {
        return this.pendingClaim;
    }

    /**
     * Cancels the old queue's task before replacing it, so two claim queues never run side by side
     * through this setter.
     */
    public void setPendingClaim(QueueAction action) {
        if (this.pendingClaim != null) {
            this.pendingClaim.getTask().cancel();
        }

        this.pendingClaim = action;
    }

    /**
     * ALLY wins as soon as any trusted land or any nation of those lands reports it. Otherwise the
     * last land's relation is used unless it is NEUTRAL, in which case the last nation's relation
     * is returned. Example: lands give ENEMY then NEUTRAL and a nation gives ENEMY, so the land
     * loop ends on NEUTRAL and ENEMY from the nation is returned.
     */
    public Relation getRelationTo(UUID uuid) {
        Relation relation = Relation.NEUTRAL;

        for (ClaimedLand land : getOwnedLands()) {
            relation = land.getRelation(uuid);

            if (relation == Relation.ALLY) {
                return Relation.ALLY;
            }
        }

        Relation relationGroup = Relation.NEUTRAL;

        for (NationImpl group : getOwnedMemberLands()) {
            relationGroup = group.getRelation(uuid);

            if (relationGroup == Relation.ALLY) {
                return Relation.ALLY;
            }
        }

        return relation == Relation.NEUTRAL ? relationGroup : relation;
    }

    public War getWarWith(PlayerLandData data) {
        return getCommonWar(data.getWars());
    }

    /**
     * Returns the first of this player's wars that also appears in other, or null when either side
     * has none.
     */
    public War getCommonWar(Set<? extends War> other) {
        if (this.wars.isEmpty() || other.isEmpty()) {
            return null;
        }

        for (War war : this.wars) {
            if (other.contains(war)) {
                return war;
            }
        }

        return null;
    }

    public PlayerSelection getSelectionData() {
        return this.selection;
    }

    @Override
    public int getSize() {
        return this.ownedLands.size();
    }

    /**
     * Online, the live support limit is read (0 for operators) and cached under key 0 so later
     * offline lookups see it; offline, the cached key 0 is used, defaulting to 0.
     */
    @Override
    public int getSupportClaimsPerLand() {
        final Player player = getPlayer();
        final int supports;

        if (player != null) {
            supports = player.isOp() ? 0 : LandsLog.getLands().getLimits().getLimit(player, "lands.chunks.support");
            setLimit(0, supports);
        } else {
            supports = getLimit(0);
        }

        return supports;
    }

    /**
     * Scans the player's visualizations for the first of type VIEW; each is cast to
     * BaseVisualization, so another implementation throws ClassCastException.
     */
    @Nullable
    public ViewVisualization getViewVisualization() {
        for (Visualization vis : getVisualizations()) {
            if (((BaseVisualization) vis).getType() == Visualization.Type.VIEW) {
                return (ViewVisualization) vis;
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

    /**
     * Visible only while a combat tag object is set and its touch method accepts the target.
     */
    public boolean isVisibleTo(PlayerLandData target) {
        return this.visualization != null && visualization.touch(target);
    }

    /**
     * True when there is anything worth keeping: a trusted land, a pending invite or non-default
     * flags.
     */
    public boolean hasLands() {
        return !this.ownedLands.isEmpty() || !this.invites.isEmpty() || hasCustomFlags();
    }

    @Override
    public boolean hasFlag(@NotNull PlayerFlag flag) {
        return this.flags.contains(flag);
    }

    /**
     * Compares against the registry's current defaults, so a change in the registry changes this
     * result without any change to the player.
     */
    public boolean hasCustomFlags() {
        return !this.flags.equals(Lands.getPlugin().getFlagRegistry().getDefaultFlags());
    }

    @Override
    public boolean hasInvite(@NotNull String landName) {
        String cmdName = CMDTarget.parseCMDName(landName);

        for (Invite invite : getInvites()) {
            if (invite.getLand().getCMDName().equalsIgnoreCase(cmdName)) {
                return true;
            }
        }

        return false;
    }

    public boolean sharesOwnedLandWith(PlayerLandData other) {
        for (ClaimedLand land : other.ownedLands) {
            if (containsLand(land)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasLimit(int key) {
        return this.limits.containsKey(key);
    }

    /**
     * True when target is trusted in a land that fights in the common war and that this player is
     * also trusted in; wars being empty on either side short-cuts to false.
     */
    public boolean isInWarWith(PlayerLandData target, War common) {
        if (this.wars.isEmpty() || target.wars.isEmpty()) {
            return false;
        }

        for (ClaimedLand land : target.ownedLands) {
            if (common.equals(land.getWar()) && this.ownedLands.contains(land)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasListener(AbstractMemberHolder holder) {
        return this.listeners != null && this.listeners.contains(holder);
    }

    public boolean hasPendingTask() {
        return this.pendingTask != null;
    }

    public boolean containsLand(ClaimedLand land) {
        return this.ownedLands.contains(land);
    }

    public boolean hasMemberLand(NationImpl group) {
        return this.memberLands.contains(group);
    }

    public boolean containsWar(Set<? extends War> wars) {
        if (wars.isEmpty()) {
            return false;
        }

        for (War war : this.wars) {
            if (wars.contains(war)) {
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

    public JsonArray ownedLandIdsJson() {
        JsonArray jsonArray = new JsonArray();
        this.ownedLands.forEach(ll -> jsonArray.add(ll.getId()));
        return jsonArray;
    }

    /**
     * Loads stored data, then scans every land for this player's UUID in its members map and adds
     * any land not yet in ownedLands. Adds here mark the record dirty and skip online
     * registration. The land collection is copied first, and a ConcurrentModificationException is
     * logged as a warning rather than thrown, leaving a partial result.
     */
    public void loadLands() {
        Lands.getPlugin().getDatabase().loadPlayer(this);

        try {
            for (ClaimedLand land : new ArrayList<>(Lands.getPlugin().getDatabase().getAllLands())) {
                if (land.members.containsKey(uuid)) {
                    if (ownedLands.contains(land)) continue;
                    addLand(land, false, true);
                }
            }
        } catch (ConcurrentModificationException ignored) {
            LandsLog.warn("Land collection changed while loading lands. Player: " + this.toString());
        } catch (Throwable exception) {
            exception.printStackTrace();
        }

        // The view visualization starts on join only when "visualization.view.join" is enabled in
        // the config.
        if (LandsConfig.getInstance().getBoolean("visualization.view.join")) {
            ViewVisualization.startFor(this);
        }
    }

    protected abstract void onPlayerUnload();

    /**
     * Unloads session state on quit: closes the open menu, stops a claim queue with false, runs
     * the subclass unload and detaches listeners. Any throwable in these steps is logged and
     * swallowed so the quit itself goes on.
     */
    @Override
    public void onPlayerQuit() {
        super.onPlayerQuit();

        try {
            if (this.openMenu != null) {
                closeMenu();
            }

            if (this.pendingClaim != null) {
                this.pendingClaim.stop(false);
            }

            onPlayerUnload();

            clearListeners();
        } catch (Throwable exception) {
            LandsLog.getLands();
            LandsLog.warn("Error while unloading player. Player: " + this.toString());
            exception.printStackTrace();
        }
    }

    /**
     * Compares block coordinates only, so moving within a block gives false; the world is not
     * compared. With no stored location it reports movement.
     */
    public boolean hasMovedBlock(Location to) {
        Location location = getLastLocation();

        if (location == null) {
            return true;
        }

        return !(location.getBlockX() == to.getBlockX() && location.getBlockY() == to.getBlockY() && location.getBlockZ() == to.getBlockZ());
    }

    @Override
    public boolean ownsLand() {
        for (ClaimedLand land : this.ownedLands) {
            if (land.isOwner(this.uuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds allies on the database's async executor from the allies of each trusted land; a
     * failure is logged and the future completes normally with null.
     */
    public CompletableFuture<Void> refreshAllies() {
        return CompletableFuture.runAsync(() -> {
            this.allies.clear();

            for (ClaimedLand land : this.ownedLands) {
                this.allies.addAll(land.getAllies());
            }
        }, Lands.getPlugin().getDatabase().getAsyncExecutor()).exceptionally(error -> {
            LandsLog.logError("Failed to refresh ally state.", error);
            return null;
        });
    }

    /**
     * Leaves the capture flag as with a logout and drops the reference; doing nothing when there
     * is none.
     */
    public void cancelCaptureFlag() {
        if (captureFlag == null) {
            return;
        }

        captureFlag.playerLeave(this, true);
        captureFlag = null;
    }

    /**
     * Calls onUnload on the holder even when it was not in the list.
     */
    public void removeListener(@NotNull AbstractMemberHolder holder) {
        if (this.listeners == null) {
            return;
        }

        this.listeners.remove(holder);
        holder.onUnload(this);
    }

    protected abstract void removeEffect(PotionEffectType type);

    /**
     * The effect is removed from the player only if it was tracked, then it is untracked as well.
     */
    public void clearEffect(PotionEffectType type) {
        if (!this.activeEffects.contains(type)) {
            return;
        }

        removeEffect(type);
        this.activeEffects.remove(type);
    }

    /**
     * With tracked effects, schedules on the player's entity thread a call to onPlayerUnload
     * followed by clearing the tracked effect list.
     */
    public void applyPendingEffects() {
        if (this.activeEffects.isEmpty()) {
            return;
        }

        LandsLog.getScheduler().runTaskAtEntity(this.player, () -> {
            onPlayerUnload();
            activeEffects.clear();
        }, null);
    }

    public void sendVisualizationUpdate(LandAreaImpl area) {
        ViewVisualization viewVisualization = getViewVisualization();

        if (viewVisualization != null) {
            viewVisualization.registerSubArea(area);
        }
    }

    public void removeInvite(@NotNull BaseInvite invite) {
        if (this.invites.remove(invite)) {
            setSaveChange();
        }
    }

    /**
     * Undoes addLand when the land was present. If it was the edit land, the first remaining land
     * takes its place, or null when none remain. The land forgets the online player, allies are
     * refreshed when it had any, and its war is dropped only when no other trusted land fights in
     * the same war; the record is then marked dirty.
     */
    public void removeLand(ClaimedLand land) {
        if (removeOwnedLand(land)) {
            if (land.equals(this.editLand)) {
                setEditLand(getFirstOwnedLand());
            }

            land.removeOnlinePlayer(this);

            if (land.hasAllies()) {
                refreshAllies();
            }

            War war = land.getWar();

            if (war != null) {
                boolean hasWar = false;

                for (ClaimedLand landDb : this.ownedLands) {
                    if (war.equals(landDb.getWar())) {
                        hasWar = true;
                        break;
                    }
                }

                if (!hasWar) {
                    removeWar(war);
                }
            }

            setSaveChange();
        }
    }

    /**
     * Drops a nation; allies are refreshed only when the nation was present and has allies.
     */
    public void removeMemberLand(NationImpl nation) {
        if (this.memberLands.remove(nation)) {
            if (nation.hasAllies()) {
                refreshAllies();
            }
        }
    }

    public void removeWar(War war) {
        this.wars.remove(war);
    }

    @Override
    public long getLastChangeSave() {
        return this.lastChangeSave;
    }

    /**
     * Writes through the database and, once the write completes, clears the dirty flag and stamps
     * the save time; a failed write leaves the flag set.
     */
    @Override
    public CompletableFuture<Void> save() {
        return Lands.getPlugin().getDatabase().savePlayer(this).thenRun(this::setChangeSaveTime);
    }

    /**
     * Lists tax for lands the player is trusted in but does not own, and returns whether anything
     * was sent. With changesOnly, a land is shown only when one of its sub-areas gives the player
     * a tax permission, had its tax changed after the player was last seen, and now differs from
     * its previous tax. Otherwise lands with zero current tax are skipped. The header is sent
     * before the first entry; the footer, cooldown and sound come only if an entry was sent.
     */
    public boolean sendTaxNotice(Player player, boolean changesOnly) {
        final String[] placeholders = new String[]{"{land}", "{tax}", "{previous}", "{color}"};
        double totalTax = 0;

        long lastSeen = LandsLog.getLands().getPlayerLookup().getPlayerHolder(uuid).getLastSeen();
        boolean sentHeader = false;
        String type = "taxes." + (changesOnly ? "changes" : "upcoming");

        for (ClaimedLand land : getOwnedLands()) {
            if (land.isOwner(uuid)) {
                continue;
            }

            boolean hasChanged = false;

            for (AbstractArea area : land.getSubAreaList()) {
                // lastSeen is read before the loop, so only changes after the player's last visit
                // count as news.
                if (area.getRole(uuid).hasTaxPermission() && area.getTaxChangedAt() > lastSeen) {
                    if (area.getTax() != area.getPreviousTax()) {
                        hasChanged = true;
                        break;
                    }
                }
            }

            if (changesOnly && !hasChanged) {
                continue;
            }

            double currentTax = land.getEstimatedTaxRevenue(this.uuid, false, false);

            if (!changesOnly && currentTax == 0) {
                continue;
            }

            double previousTax = land.getEstimatedTaxRevenue(this.uuid, false, true);
            totalTax += currentTax;

            if (!sentHeader) {
                sentHeader = true;
                sendMessage(type + ".header");
            }

            // The arrow is red up when current tax exceeds the previous tax, green down otherwise,
            // so an unchanged tax shows green; for example 12 against 10 shows red, 10 against 10
            // shows green.
            final String[] replacements = new String[]{land.getColorName(), Formatter.format(currentTax), Formatter.format(previousTax), currentTax > previousTax ? ChatColor.RED + "\u2191" : ChatColor.GREEN + "\u2193"};
            sendMessage(type + ".entry", placeholders, replacements);
        }

        // No entries means no header was sent, so the footer and cooldown are skipped and callers
        // see false.
        if (!sentHeader) {
            return false;
        }

        sendMessage(type + ".footer", new String[]{"{total}", "{next}", "{balance}"}, new String[]{Formatter.format(totalTax), EconomicTask.describeNextRunPlain(this), Formatter.format(Lands.getPlugin().getEconomy().getBalance(player))});

        Cooldowns.saveCooldown(PlayerCooldown.TAXES_REMINDER, player);
        Lands.getPlugin().getConfiguration().playNotification(player, player.getLocation(), "notification");
        return true;
    }

    /**
     * Charges upkeep for every land where the player has the balance withdraw flag and upkeep is
     * not zero: withdraw runs for each such land whether or not it is listed. A land is listed
     * when the withdrawal failed, or for all charged lands when includeCovered is set; total and
     * count cover listed lands only. Example: upkeep 5 paid and 8 failed with includeCovered false
     * lists one land, total 8, count 1. Returns false when nothing was listed.
     */
    public boolean sendUpkeepNotice(final Player player, boolean sound, boolean includeCovered) {
        final String[] placeholders = new String[]{"{land}", "{upkeep_form}", "{covered}", "{cmd}"};
        final EconomyIntegration2 economy = Lands.getPlugin().getEconomy();

        double totalUpkeep = 0;

        boolean sentHeader = false;
        int count = 0;

        for (ClaimedLand land : getOwnedLands()) {
            if (!land.hasFlagFor(uuid, Flags.BALANCE_WITHDRAW)) {
                continue;
            }

            double upkeepCosts = land.getUpkeepCosts();

            if (upkeepCosts == 0) {
                continue;
            }

            boolean hadEnough = economy.withdraw(player, upkeepCosts, land);

            if (!hadEnough || includeCovered) {
                totalUpkeep += upkeepCosts;

                if (!sentHeader) {
                    sentHeader = true;
                    sendMessage("upkeep.header");
                }

                ++count;
                // The last placeholder is filled with a deposit command for the exact upkeep
                // amount and land name, shown alongside a green check for covered or red cross for
                // unpaid upkeep.
                final String[] replacements = new String[]{land.getColorName(), Formatter.format(upkeepCosts), hadEnough ? ChatColor.GREEN + "\u2714" : ChatColor.RED + "\u2718", "lands deposit " + upkeepCosts + " " + land.getCMDName() + " -u"};
                sendMessage("upkeep.entry", placeholders, replacements);
            }
        }

        if (!sentHeader) {
            return false;
        }

        // The footer's next-run text is built from all trusted lands, not only the listed ones.
        sendMessage("upkeep.footer", new String[]{"{total}", "{next}", "{balance}", "{lands}"}, new String[]{Formatter.format(totalUpkeep), EconomicTask.describeLandsNextRun(this, this.ownedLands), Formatter.format(Lands.getPlugin().getEconomy().getBalance(player)), String.valueOf(count)});

        Cooldowns.saveCooldown(PlayerCooldown.UPKEEP_REMINDER, player);

        if (sound) {
            Lands.getPlugin().getConfiguration().playNotification(player, player.getLocation(), "notification");
        }

        return true;
    }

    @Override
    public boolean exists() {
        return true;
    }

    /**
     * Exposes this player as the single affected UUID under the key prefix plus "self".
     */
    @Override
    public void setAffectedPlayers(@NotNull String start, @NotNull ImmutableMap.Builder<String, Collection<UUID>> map) {
        map.put(start + "self", Collections.singleton(uuid));
    }

    @Override
    public void setUserInteractionChange() {
        setSaveChange();
    }

    @Override
    public void setSaveChange() {
        this.changed = true;
    }

    @Override
    public boolean hasSaveChange() {
        return this.changed;
    }

    @Override
    @Nullable
    public ChatMode getChatMode() {
        return chatMode;
    }

    @Override
    public final void setChatMode(@Nullable ChatMode chatMode) {
        this.chatMode = chatMode;
        setSaveChange();
    }

    @Override
    public boolean forceSaveOnShutdown() {
        return false;
    }

    /**
     * Orders saveables by last save time, so ones saved longest ago sort first.
     */
    @Override
    public int compareToSave(ChangeSaveable saveable) {
        return Long.compare(getLastChangeSave(), saveable.getLastChangeSave());
    }

    public void startVisualization() {
        ViewVisualization.startFor(this);
    }

    /**
     * Clearing the mode with null is always allowed; setting one goes through canChangeClaim,
     * which can stop a running claim queue or refuse with a message.
     */
    public boolean setAutoClaimMode(ClaimPermission claimMode) {
        if (claimMode != null && !canChangeClaim()) {
            return false;
        }

        this.autoClaimMode = claimMode;
        return true;
    }

    public void setCombatTag(@Nullable MapRenderer renderer) {
        this.combatTag = renderer;
    }

    /**
     * Applies a nation's effects only when that nation is among memberLands and has any; the
     * effects are applied on the player's entity thread.
     */
    public void applyMemberEffects(NationImpl nation) {
        if (!hasMemberLand(nation)) {
            return;
        }

        Collection<PotionEffect> effects = nation.getEffects();

        if (effects.isEmpty()) {
            return;
        }

        LandsLog.getScheduler().runTaskAtEntity(player, () -> {
            for (PotionEffect effect : effects) {
                applyEffect(effect);
            }
        }, null);
    }

    /**
     * Publishes name, UUID and land counts under the prefix. lands_own is the count of owned lands
     * and lands_trusted the rest, for example 4 trusted lands with 1 owned gives lands_own 1 and
     * lands_trusted 3. Edit land variables are nested under the prefix plus "editland_".
     */
    @Override
    public void setExpressionVariables(@NotNull String start, @NotNull ImmutableMap.Builder<String, Object> map, @Nullable UUID lastPlayer) {
        int ownLands = countTrustedLands();

        map.put(start + "name", LandsLog.getLands().getPlayerLookup().getName(uuid)).put(start + "uuid", uuid).put(start + "lands_trusted", this.ownedLands.size() - ownLands).put(start + "lands_own", ownLands);

        if (this.editLand != null) {
            this.editLand.setExpressionVariables(start + "editland_", map, lastPlayer);
        }
    }

    @Override
    public Selection getSelection() {
        return getSelectionData();
    }

    public void addSystemFlagLand(ClaimedLand land) {
        this.systemFlagLands.add(land);
    }

    /**
     * Closes the menu object, then closes the player's inventory only when its top inventory is
     * still this menu's; the field keeps its value afterwards.
     */
    public void closeMenu() {
        if (this.openMenu != null) {
            this.openMenu.close();
            InventoryView openInventory = this.player.getOpenInventory();

            // only close the inventory if it still shows this menu
            if (((Object) openInventory.getTopInventory()).equals(this.openMenu.getMenu().getInventory())) {
                openInventory.close();
            }
        }
    }

    /**
     * Closes any previous menu before switching; passing null clears the menu without opening an
     * inventory.
     */
    public void openMenu(@Nullable AreaMenu menu) {
        if (this.openMenu != null) {
            this.openMenu.close();
        }

        this.openMenu = menu;

        if (this.openMenu != null) {
            this.player.openInventory(this.openMenu.getMenu().getInventory());
        }
    }

    @Nullable
    public AreaMenu getOpenMenu() {
        return this.openMenu;
    }

    @NotNull
    public Player requirePlayer() {
        return Objects.requireNonNull(getPlayer(), "player can't be null, since requested via not null.");
    }

    /**
     * Sends each introduction at most once per window: it is sent when never sent before or when
     * DateUtils reports at least 10 in unit "m" since the last send, and the send time is then
     * stored.
     */
    public void sendIntroduction(String identifier, String[] placeholders, String[] replacements) {
        if (!this.introductionTimes.containsKey(identifier) || (DateUtils.getDurationIn(this.introductionTimes.get(identifier), "m") >= 10)) {
            sendMessage("introduction." + identifier, placeholders, replacements);
            this.introductionTimes.put(identifier, System.currentTimeMillis());
        }
    }

    /**
     * Sets the delay one above the configured value, so a config of 3 becomes 4 before
     * decrementFlyDelay counts it down.
     */
    public void resetFlyDelay() {
        this.flyDelay = LandsConfig.getInstance().getInt("land.fly.disable-delay") + 1;
    }

    /**
     * Switching to a different selection first hands the old one to removeCaptureFlag with
     * setOldNull; setting the same selection again skips that call.
     */
    public void setSelection(PlayerSelection selectionData2, boolean setOldNull) {
        if (selection != null && !selection.equals(selectionData2)) {
            removeCaptureFlag(selection, setOldNull);
        }

        this.selection = selectionData2;
    }

    public final int getRentalCount() {
        return LandsLog.getLands().getLimits().getLimit(player, "lands.rentals");
    }

    public boolean canEditAnyLand() {
        return hasPermission("lands.admin.land_edit");
    }

    /**
     * Counts only trusted lands that belong to a nation, returned as [owned by this player, owned
     * by others]; for example three nation lands with one owned gives [1, 2].
     */
    public int[] countOwnedLands() {
        int ownedByOthers = 0;
        int ownedByPlayer = 0;

        UUID uuid = getUID();

        for (ClaimedLand land : getOwnedLands()) {
            if (land.nation != null) {
                if (land.getOwnerUID().equals(uuid)) {
                    ++ownedByPlayer;
                } else {
                    ++ownedByOthers;
                }
            }
        }

        return new int[]{ownedByPlayer, ownedByOthers};
    }

    /**
     * Marks the record dirty only when the key is new or its value changes; prev is unboxed for
     * the comparison, so equal values never dirty it.
     */
    public void setLimit(int key, int amount) {
        Integer prev = this.limits.put(key, amount);

        if (prev == null || prev != amount) {
            setSaveChange();
        }
    }

    /**
     * Shows an enter message only when the player has the enter messages flag, at least 5 "s"
     * units have passed since lastEnterMessage, and no claim queue is active.
     */
    public boolean shouldShowEnterMessage() {
        if (!hasFlag(Flags.ENTER_MESSAGES)) {
            return false;
        }

        if (DateUtils.getDurationIn(this.lastEnterMessage, "s") >= 5) {
            return this.pendingClaim == null || !this.pendingClaim.isActive();
        } else {
            return false;
        }
    }

    public abstract void reset();

    /**
     * Stores trusted land ids under "lands", deduplicated invite land ids under "invites", the
     * edit land's name under "edit" when set, and the settings object under "vs".
     */
    public JsonObject toJson() {
        final JsonObject obj = new JsonObject();

        final JsonArray ownedLands = new JsonArray();
        this.ownedLands.forEach(ll -> ownedLands.add(ll.getId()));

        obj.add("lands", ownedLands);

        obj.add("invites", inviteIdsJson());

        if (this.editLand != null) {
            obj.addProperty("edit", this.editLand.getName());
        }

        obj.add("vs", serializeSettings());
        return obj;
    }

    @Override
    @Nullable
    public Land getEditLand(boolean sendMessage) {
        return findEditLand(sendMessage);
    }

    @Override
    public Land getLand(@NotNull String name) {
        return getOwnedLandByName(name);
    }

    @Override
    @NotNull
    public Collection getLands() {
        return getOwnedLands();
    }

    @Override
    @Nullable
    public Invite getInvite(@NotNull String landName) {
        return getInviteByName(landName);
    }

    @Override
    @Nullable
    public Invite getInvite(@NotNull Land land) {
        return getInviteForLand(land);
    }

    @Override
    @Nullable
    public Land getOwningLand() {
        return getMainLand();
    }

    @Override
    @Nullable
    public CombatTag getCombatTag() {
        return getCombatTag2();
    }

    @Override
    @Nullable
    public Land getEditLand() {
        return getConfiguredEditLand();
    }

    @Override
    public String toString() {
        return "Player{" + "uuid=" + getUID() + ",name=" + LandsLog.getLands().getPlayerLookup().getName(this.uuid) + '}';
    }

    @Override
    public boolean toggleFlag(@NotNull PlayerFlag flag) {
        Objects.requireNonNull(flag, "flag can't be null");

        if (hasFlag(flag)) {
            this.flags.remove(flag);
            setSaveChange();
            return false;
        } else {
            this.flags.add(flag);
            setSaveChange();
            return true;
        }
    }

    public abstract String getDisplayName();

    /**
     * Detaches the player from lands and system flag states, and from wars only when getPlayer
     * still returns a player. A sole defender logging out breaks the capture flag with reason
     * DEFENDER_LOGOUT; anyone else just leaves it. Failures in the war part are logged so the
     * loaded flag is still updated.
     */
    public void logout(boolean logout) {
        for (ClaimedLand area : getOwnedLands()) {
            area.removeOnlinePlayer(this);
        }

        // systemFlagLands itself is not cleared here, so the same lands are asked again on a later
        // logout.
        for (ClaimedLand area : this.systemFlagLands) {
            area.removeSystemFlagStates(this.uuid);
        }

        try {
            Player player = getPlayer();

            if (player != null) {
                for (War war : this.wars) {
                    war.removeOnlinePlayer(this, logout);
                }
            }

            if (this.captureFlag != null) {
                if (this.captureFlag.isDefender(player) && this.captureFlag.getDefenders().size() == 1) {
                    //this player is the only defender. deactivate capture flag
                    this.captureFlag.breakCaptureFlag(this, true, true, false, CaptureFlagBreakEvent.BreakReason.DEFENDER_LOGOUT);
                } else {
                    this.captureFlag.playerLeave(this, logout);
                }
            }
        } catch (Throwable exception) {
            LandsLog.warn("Failed to unload player from wars. Player: " + this.toString());
            exception.printStackTrace();
        }

        // loaded is reset only while the database still counts this player as loaded.
        if (Lands.getPlugin().getDatabase().isPlayerLoaded(this.uuid)) {
            this.loaded = false;
        }
    }

    /**
     * Builds the "vs" settings object. When online it first refreshes cached limits 1 and 2 from
     * live permissions, which can mark the record dirty during serialization. Limits are written
     * with string keys and chatMode under "toggle", the format the constructor reads back.
     */
    public JsonObject serializeSettings() {
        final JsonObject obj = new JsonObject();

        if (player != null) {
            LimitManager limits = LandsLog.getLands().getLimits();

            setLimit(1, limits.getLimit(player, "lands.lands"));
            setLimit(2, limits.getLimit(player, "lands.ownlands"));
        }

        final JsonObject limits = new JsonObject();
        this.limits.forEach((key, value) -> limits.addProperty(String.valueOf(key), value));
        obj.add("limits", limits);

        if (this.chatMode != null) {
            obj.addProperty("toggle", this.chatMode.toString());
        }

        return obj;
    }

    /**
     * Returns any element from the set by iteration order, or null when empty; removeLand uses it
     * to pick a new edit land.
     */
    private ClaimedLand getFirstOwnedLand() {
        return ownedLands.isEmpty() ? null : ownedLands.iterator().next();
    }

    /**
     * Missing keys give 0, so an uncached limit reads as zero rather than unknown.
     */
    private int getLimit(int key) {
        return this.limits.getOrDefault(key, 0);
    }
}
