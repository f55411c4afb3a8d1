/*
 * Models a nation: a group of claimed lands held in one role map, with exactly one land marked
 * CAPITAL and the rest LAND, along with land invites, membership requests, potion effects, a tax
 * value and a nation level. Balance, ownership, spawn, war state fallback and permission checks
 * are all delegated to the capital land, which is found by scanning the role map. The nested
 * PERSISTER rebuilds instances from database or Redis rows, and toJsonExtended writes the matching
 * keys back. Mutations call setSaveChange, and saveAndPublishToRedis later persists flagged
 * instances and pushes them to Redis.
 */
package me.selsarel.lands.impl.nation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.data.model.Loadable;
import me.selsarel.lands.Lands;
import me.selsarel.lands.bedrock.sync.land.SubLandClaimant;
import me.selsarel.lands.sync.event.EventKey;
import me.selsarel.lands.data.event.nation.NationPlayerData;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.message.Message;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.levels.AbstractLevel;
import me.selsarel.lands.levels.structure.NationLevel;
import me.selsarel.lands.settings.nation.NationConfig;
import me.selsarel.lands.framework.cache.sync.serialization.HolderSerializer;
import me.selsarel.lands.framework.persistence.serialize.row.result.ResultRow;
import me.selsarel.lands.framework.persistence.serialize.row.result.source.LoadSource;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.database.sql.SqlDatabase.DatabaseException;
import me.selsarel.lands.impl.holder.StatsListener;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.impl.invite.LandNationInvite;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.memberholder.AbstractMemberHolder.HolderListener;
import me.selsarel.lands.impl.membershiprequest.BaseMemberShipRequest;
import me.selsarel.lands.impl.membershiprequest.LandMemberShipRequestImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.economy.EconomyTask;
import me.selsarel.lands.util.SpawnUtil;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.events.LandChatEvent;
import me.selsarel.lands.api.events.nation.edit.NationRenameEvent;
import me.selsarel.lands.api.exceptions.LandAlreadyInNationException;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.framework.exceptions.IllegalUntrustException;
import me.selsarel.lands.api.framework.exceptions.NameAlreadyTakenException;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.holders.BalanceHolder;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.TaxHolder;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.levels.attribute.impl.EffectsAmountAttribute;
import me.selsarel.lands.api.levels.attribute.impl.UpkeepAttribute;
import me.selsarel.lands.api.levels.requirement.CachedRequirement;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.api.nation.invite.NationInvite;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.war.WarState;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NationImpl extends AbstractMemberHolder implements BalanceHolder, TaxHolder, Nation {

    /**
     * Serializer registered under the NATION holder key; load turns a stored row into a
     * NationImpl, and save swaps a freshly received instance into the data manager's cache.
     */
    public static final HolderSerializer<NationImpl> PERSISTER = new HolderSerializer() {
        // Only replaces a nation that is already cached under the same ulid; an unknown nation is
        // ignored rather than added.
        public void save(@NotNull NationImpl nation) {
            final LandsDataManager dataManager = Lands.getPlugin().getDatabase();
            final NationImpl old = dataManager.getNationByKey(nation.getUlid());
            if (old == null)
                return;

            dataManager.replaceNation(old, nation);
        }

        @Override
        public long getExpiry() {
            return 600L;
        }

        @Override
        public @NotNull String getKey() {
            return HolderType.NATION.toString();
        }

        @Nullable
        public NationImpl load(@NotNull ResultRow record) {
            final LandsDataManager dataManager = Lands.getPlugin().getDatabase();

            // The capital must already be loaded as a land. If it is missing and was not recently
            // removed, the row is treated as broken and a DatabaseException is raised; if it was
            // removed, null is returned so the nation is skipped.
            final UlidValue capitalUid = UlidValue.parse(record.getString("capital"));
            final ClaimedLand capital = dataManager.getLandByKey(capitalUid);
            if (capital == null) {
                if (!dataManager.isRecentlyRemoved(1, capitalUid))
                    throw new DatabaseException();

                return null;
            }

            final UlidValue ulid = UlidValue.parse(record.getString("ulid"));
            final String name = record.getString("name");
            final Timestamp createdAt = record.getTimestamp("created_at");
            final double tax = record.getDouble("taxes");
            final JsonArray inbox = record.getJsonArray("inbox");
            final JsonObject effects = record.getJsonObject("effects");
            final JsonObject stats = record.getJsonObject("stats");
            final long shield = record.getLong("shield");
            final String server = record.getString("server");

            // Only Redis rows carry lands, requests, level, relations, invites and offers; rows
            // from the database start with defaults and get those parts filled in by other loading
            // stages. Lands that cannot be found are silently skipped.
            final Map<ClaimedLand, NationRole> members = new HashMap<>();
            if (record.getSource() == LoadSource.REDIS) {
                record.getJsonArray("lands").forEach(el -> {
                    ClaimedLand land = dataManager.getLandByKey(UlidValue.parse(el.getAsString()));
                    if (land == null)
                        return;

                    members.put(land, NationRole.LAND);
                });
            }

            final List<BaseMemberShipRequest> requests = new ArrayList<>();
            if (record.getSource() == LoadSource.REDIS) {
                record.getJsonArray("membershipRequests").forEach(el -> {
                    final JsonObject sObject = el.getAsJsonObject();
                    ClaimedLand land = dataManager.getLandByKey(UlidValue.parse(sObject.get("land").getAsString()));
                    if (land == null)
                        return;

                    requests.add(new LandMemberShipRequestImpl(land, new Timestamp(sObject.get("time").getAsLong())));
                });
            }

            final NationLevel level;
            final Set<AbstractMemberHolder> allies, enemies;
            if (record.getSource() == LoadSource.REDIS) {
                level = Lands.getPlugin().getLevelsConfig().getNationLevel(record.getInt("level"));

                final JsonObject relations = record.getJsonObject("relations");
                allies = AbstractMemberHolder.loadRelationSet(relations.getAsJsonArray("allies"));
                enemies = AbstractMemberHolder.loadRelationSet(relations.getAsJsonArray("enemies"));
            } else {
                level = LevelManager.defaultNationLevel;
                allies = new HashSet<>();
                enemies = new HashSet<>();
            }

            // The id is -1 for loaded instances, and the constructor adds the capital to the
            // members map with the CAPITAL role, so the stored "lands" array only lists the
            // non-capital members.
            final NationImpl nation = new NationImpl(ulid, -1, server, name, capital,
                    createdAt, tax, members, shield, stats, inbox, effects,
                    null, null, null, requests, level, allies, enemies);


            // Invites and offers need a reference to the new nation, so they are attached after
            // construction; addInvite is passed false so loading does not flag the nation for
            // saving.
            if (record.getSource() == LoadSource.REDIS) {
                record.getJsonArray("invites").forEach(el -> nation.addInvite(LandNationInvite.loadFromReceiver(nation, el.getAsJsonObject()), false));

                final JsonObject relations = record.getJsonObject("relations");
                AbstractMemberHolder.loadOffers(relations.getAsJsonArray("offersReceived"), nation, true).forEach(nation::addOfferReceived);
                AbstractMemberHolder.loadOffers(relations.getAsJsonArray("offersSent"), nation, false).forEach(nation::putRelation);
            }

            return nation;
        }

        @Nullable
        @Override
        public Object deserialize(@NotNull ResultRow record) {
            return load(record);
        }

        @Override
        public void save(@NotNull Object o) {
            save((NationImpl) o);
        }
    };

    /**
     * Keyed by the receiving land's UID, so each land has at most one pending invite from this
     * nation.
     */
    protected final Map<UlidValue, LandNationInvite> invites = new HashMap<>();
    private final Collection<PotionEffect> effects = new ArrayList<>();

    /**
     * Role per member land; the map passed to the constructor is used directly and must be
     * mutable. Holds the capital too, so an empty map only occurs after every member has been
     * removed during deletion.
     */
    private final Map<ClaimedLand, NationRole> members;
    /**
     * Numeric id taken from the database sequence for new nations and -1 for nations rebuilt by
     * PERSISTER.
     */
    private final int nationId;
    /**
     * Set by markChanged and reset at the start of computeLevel.
     */
    protected boolean changed;
    /**
     * Cached count of distinct trusted players across member lands, refreshed only by
     * recalculateMembers.
     */
    private int membersAmount;
    private double tax;

    /**
     * Re-keys a member under a new land instance while keeping its role; does nothing if the old
     * land is not a member.
     */
    public final void replaceMember(ClaimedLand old, ClaimedLand _new) {
        final NationRole role = members.remove(old);
        if (role != null)
            members.put(_new, role);
    }

    /**
     * Absorbs another instance of this nation and repoints every object that referenced it (member
     * lands, the receiving lands of this instance's invites, online players and sub-land
     * claimants) to this one. The sender must be a NationImpl or the cast fails.
     */
    @Override
    public final void takeOver(@NotNull AbstractMemberHolder sender) {
        super.takeOver(sender);

        final NationImpl other = (NationImpl) sender;

        //point everything that referenced the other instance to this one
        for (ClaimedLand land : other.getMemberLands())
            land.replaceNation(other, this);

        for (LandNationInvite invite : getInvites())
            invite.getReceiverLand().updateInvite(invite);

        for (LandPlayerBase player : getOnlineMembers())
            player.replaceNation(other, this);

        linkNation(other, this);
    }

    /**
     * Reassigns sub-land claimants from the first nation to the second; deleteInternal passes null
     * as the second argument and syncToRedis passes the same instance twice.
     */
    private static void linkNation(@NotNull NationImpl land, @Nullable NationImpl nation) {
        SubLandClaimant.reassign(land, nation);
    }

    /**
     * Each entry of the effects JSON maps a potion type name to an amplifier. Unknown type names
     * are skipped, and every effect gets Integer.MAX_VALUE as its duration, so it lasts while
     * applied.
     */
    public NationImpl(UlidValue ulid, int id, String server, String name, ClaimedLand capital, Timestamp creationDate, double taxes, Map<ClaimedLand, NationRole> lands, long shield, JsonObject stats, JsonArray messages, @Nullable JsonObject effects, @Nullable JsonObject relations, HolderListener listener, @Nullable ItemStack icon, List<BaseMemberShipRequest> requests, NationLevel level, Set<AbstractMemberHolder> allies, Set<AbstractMemberHolder> enemies) {
        super(ulid, server, stats, name, creationDate, shield, messages, level, relations, listener, icon, requests, allies, enemies);

        this.tax = taxes;
        this.nationId = id;

        // Overwrites any role already in the map for the capital, so the capital always ends up as
        // CAPITAL.
        lands.put(capital, NationRole.CAPITAL);
        this.members = lands;

        if (effects != null) {
            for (Map.Entry<String, JsonElement> entry : effects.entrySet()) {
                final PotionEffectType type = PotionEffectType.getByName(entry.getKey());
                if (type == null)
                    continue;

                this.effects.add(new PotionEffect(type, Integer.MAX_VALUE, entry.getValue().getAsInt()));
            }
        }
    }

    /**
     * Adds the land as a plain member without touching its own nation field, sending messages or
     * flagging a save; an existing member keeps its current role.
     */
    public final void addLandMember(@NotNull ClaimedLand land) {
        if (!members.containsKey(land))
            members.put(land, NationRole.LAND);
    }

    private JsonArray invitesToJson() {
        final JsonArray array = new JsonArray();
        for (LandNationInvite invite : getInvites())
            array.add(invite.toJson());

        return array;
    }

    /**
     * Creates a brand-new nation: a fresh ulid and database id, the current server and time, and
     * an initial tax equal to the configured "upkeep.per-chunk" value. It then posts a creation
     * inbox message and marks a save once the asynchronous level calculation has finished.
     */
    public NationImpl(ClaimedLand capital, String name) {
        this(UlidValue.newUlid(), Lands.getPlugin().getDatabase().nextId(1), LandsLogger.getPlatform().getServerName(), name, capital, new Timestamp(System.currentTimeMillis()), getUpkeepPerChunk(), new HashMap<>(), 0, null, null, null, null, null, null, new ArrayList<>(), LevelManager.defaultNationLevel, new HashSet<>(), new HashSet<>());
        addInboxMessage(new LandsInboxMessage(InboxCategory.ALL, "nation.general.created", new String[]{"{0}"}, new String[]{coloredName}, false), false, null);
        calculateLevelAsync(false, false).thenRun(this::setSaveChange);
    }

    public static double getUpkeepPerChunk() {
        return LandsConfig.getInstance().getDouble("upkeep.per-chunk");
    }

    /**
     * Map.put returns the invite previously stored for that land, so putting the same invite again
     * leaves the save flag untouched, while a new or different invite flags a save when setChange
     * is true.
     */
    public void addInvite(LandNationInvite invite, boolean setChange) {
        if (!invite.equals(invites.put(invite.getReceiverLand().getUID(), invite)) && setChange)
            setSaveChange();
    }

    /**
     * A nation has no balance of its own; money is added to or taken from the capital land's
     * balance.
     */
    @Override
    public boolean modifyBalance(double amount, boolean add) {
        return getCapitalLand().modifyBalance(amount, add);
    }

    @Override
    public boolean modifyBalance(double amount) {
        return modifyBalance(amount, true);
    }

    /**
     * Keeps at most one effect per type. The first active effect of the same type is dropped
     * before the new one is added, and the new effect is applied right away to online members
     * standing inside land that belongs to this nation.
     */
    public void addEffect(@NotNull PotionEffect effect) {
        final PotionEffectType type = effect.getType();
        PotionEffect toRemove = null;
        for (PotionEffect active : effects) {
            if (active.getType() == type) {
                toRemove = active;
                break;
            }
        }

        if (toRemove != null) {
            effects.remove(toRemove);
            setSaveChange();
        }

        // The effects collection is an ArrayList, so add always returns true and this branch
        // always runs.
        if (effects.add(effect)) {
            final LandsDataManager dataManager = Lands.getPlugin().getDatabase();

            for (LandPlayerBase player : getOnlineMembers()) {
                ClaimedLand land = dataManager.getLandAt(player.getPlayer().getLocation());
                if (land == null)
                    continue;

                final NationImpl nation = land.getNationImpl();
                if (nation == null || !nation.equals(this))
                    //not an area of this nation
                    continue;

                // Applying the effect is scheduled on the player's entity task instead of being
                // run on the calling thread.
                LandsLogger.getScheduler().runTaskAtEntity(player.getPlayer(), () -> player.applyEffect(effect), null);
            }

            setSaveChange();
        }
    }

    public final void removeInvite(@NotNull UlidValue land, boolean setChange) {
        if (invites.remove(land) != null && setChange)
            setSaveChange();
    }

    /**
     * Joins a land as a plain member. The land's own nation field is set before it enters the map,
     * then this nation's invite to it is revoked, every other nation invite the land holds is
     * denied, and its membership requests here are dropped. Returns false without changes when the
     * land is already a member.
     */
    @Override
    public boolean addLand(@NotNull Land land, @Nullable LandPlayer sender) {
        Checks.requireNonNull(land, "land");

        final ClaimedLand _land = (ClaimedLand) land;
        if (!members.containsKey(_land)) {
            _land.setNation(this, true);
            members.put(_land, NationRole.LAND);

            //revoke invite
            LandNationInvite invite = getInvite(_land);
            if (invite != null)
                invite.revoke();

            //get rid of all existing invites
            _land.getNationInvites().forEach(i -> i.deny());
            removeInvitesOf(_land);

            addInboxMessage(new LandsInboxMessage(InboxCategory.MEMBERS, "nation.member.join", new String[]{"{0}"}, new String[]{_land.getColorName()}, false), true, sender);
            setSaveChange();
            return true;
        }

        return false;
    }

    /**
     * Goes through setTax, so negative results are clamped: with tax 5 and amount -10 the sum is
     * -5, tax becomes 0, and 0 is returned.
     */
    public double addTax(double amount) {
        setTax(getTax() + amount);
        return tax;
    }

    @Override
    public boolean canManage(@NotNull LandPlayerBase player) {
        return getCapitalLand().isManager(player);
    }

    @Override
    public boolean hasRoleFlag2(@NotNull LandPlayerBase player, @NotNull RoleFlag flag, boolean send) {
        LandResult<Boolean> value = getRoleFlagValue(player, flag);

        if (!value.getValue()) {
            if (send)
                value.send(player);

            return false;
        }

        return true;
    }

    @Override
    public LandResult getRoleFlagValue(@NotNull LandPlayerBase player, @NotNull RoleFlag flag) {
        // The capital's owner always passes; anyone else needs the flag in the capital land, which
        // is checked without sending a message there so only the nation-level failure is reported.
        ClaimedLand capitalLand = getCapitalLand();

        if (!capitalLand.getOwnerUID().equals(player.getUID())
                && !capitalLand.hasRoleFlag2(player, flag, false)) {
            return new LandResult(ResultType.FAILURE, "nations.general.noaccess", new String[]{
                    "{nation}",
                    "{flag}",
                    "{bypass}"
            }, new String[]{
                    getColorName(),
                    flag.getName(),
                    flag.getBypassPermission()
            }, false);
        }

        return new LandResult(ResultType.SUCCESS, null, null, null, true);
    }

    @Override
    public SpawnUtil.SpawnStatus getLandPlayerInfo(LandPlayer player, boolean isSpy, boolean async) {
        return getCapitalLand().getLandPlayerInfo(player, isSpy, async);
    }

    /**
     * Remove effects the level doesn't allow and all extra effects over the limit of 'effects_amount'
     */
    public void trimEffects() {
        // Effects not allowed by the level are marked first; then, walking in insertion order, the
        // oldest remaining effects are marked until the count fits the limit. Example: effects A,
        // B, C, the level allows A and B, and the limit is 1. C is marked (amount 2), then A
        // (amount 1), so only B is kept.
        final NationLevel level = getLevelInfo2();
        final Collection<PotionEffect> toRemove = new ArrayList<>();
        int amount = effects.size();

        for (PotionEffect effect : effects) {
            if (!level.hasEffect(effect)) {
                toRemove.add(effect);
                amount--;
            }
        }

        int limit = this.getEffectsAmount();
        if (amount > limit) {
            Iterator<PotionEffect> iterator = effects.iterator();
            while (iterator.hasNext() && amount > limit) {
                PotionEffect effect = iterator.next();

                if (toRemove.contains(effect))
                    continue;

                toRemove.add(effect);
                amount--;
            }
        }

        if (!toRemove.isEmpty())
            removeEffects(toRemove);
    }

    /**
     * Deletes with no sender and discards the boolean result.
     */
    @Override
    public CompletableFuture<Void> delete() {
        return delete(null).thenRun(() -> {
        });
    }

    @Override
    public CompletableFuture<Boolean> delete(@Nullable LandPlayer sender) {
        return deleteInternal(sender, NodeType.SENDER);
    }

    /**
     * Despite what it touches, this removes membership requests made by the land, not invites;
     * pending invites are left in place.
     */
    public final void removeInvitesOf(@NotNull ClaimedLand land) {
        membershipRequests.removeIf(request -> ((LandMemberShipRequestImpl) request).getLandData().equals(land));
    }

    /**
     * True whenever the land's nation equals this one, for any member land and not only the
     * capital.
     */
    public final boolean isCapitalOf(@NotNull ClaimedLand land) {
        return this.equals(land.getNationImpl());
    }

    /**
     * Tears the nation down: detaches the capital, removes every member without the capital guard
     * and without flagging saves, drops it from the data manager and sorting task, and unlinks
     * sub-land claimants. Only when the node type is SENDER is a deletion event published to Redis
     * after the async eviction finishes.
     */
    @NotNull
    public final CompletableFuture<Boolean> deleteInternal(@Nullable LandPlayer sender, @NotNull NodeType type) {
        LandsLogger.debug("Deleting nation. Nation: " + toString());

        final ClaimedLand capital = getCapitalLand();
        if (isCapitalOf(capital)) {
            capital.setNation((NationImpl) null, true);
        }

        // The members are copied first because removeMember removes from the live map that
        // getMemberLands returns.
        final List<Land> members = new ArrayList<>(getMemberLands());
        for (Land land : members) {
            removeMember(land, (LandPlayerBase) sender, false);
        }

        super.delete();

        final Lands plugin = Lands.getPlugin();
        final LandsDataManager dataManager = plugin.getDatabase();
        dataManager.removeNation(this);

        // A failure in the sorting task is logged and does not stop the rest of the deletion.
        try {
            plugin.getSortingTask().remove(this);
        } catch (Throwable e) {
            LandsLogger.error("Failed to remove nation from sorting task", e);
        }

        linkNation(this, null);

        return dataManager.evictNationAsync(this).thenApply(n -> {
            if (type == NodeType.SENDER)
                plugin.getRedis().publish(EventKey.NATION_DELETED, new NationPlayerData(this, sender == null ? null : sender.getUID()));

            return true;
        });
    }

    /**
     * Written in the same name-to-amplifier layout that the constructor reads back.
     */
    public JsonObject effectsToJson() {
        final JsonObject object = new JsonObject();
        effects.forEach(pe -> object.addProperty(pe.getType().getName(), pe.getAmplifier()));

        return object;
    }

    /**
     * Identity is based only on the ulid, so two instances of the same nation loaded separately
     * compare equal; takeOver and PERSISTER.save rely on this.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof NationImpl))
            return false;

        return this.ulid.equals(((NationImpl) object).getUlid());
    }

    @Override
    public boolean exists() {
        return Lands.getPlugin().getDatabase().getNationByKey(ulid) != null;
    }

    @Override
    public double getBalance() {
        return getCapitalLand().getBalance();
    }

    @Override
    public @NotNull String getBalanceDisplay() {
        return NumberFormatter.format(getCapitalLand().getBalance());
    }

    /**
     * Values are memoized in requirementCache by name. A name that is not registered as a nation
     * CachedRequirement throws IllegalArgumentException instead of returning a default.
     */
    @Override
    public float getCachedRequirement(@NotNull String name) {
        final Float b = requirementCache.get(name);
        if (b != null)
            return b;

        final CachedRequirement requirement = LevelManager.nationRequirementCache.get(name);
        if (requirement == null) {
            throw new IllegalArgumentException("The requirement '" + name + "' isn't a CachedRequirement or doesn't exist at all.");
        }

        float val = requirement.retrieveValue(this);
        requirementCache.put(name, val);
        return val;
    }

    /**
     * Linear scan of the role map; throws if no land holds CAPITAL, which occurs once
     * deleteInternal has emptied the map. If several entries held CAPITAL, HashMap iteration order
     * would decide which one is returned.
     */
    @NotNull
    public ClaimedLand getCapitalLand() {
        for (Map.Entry<ClaimedLand, NationRole> entry : members.entrySet()) {
            if (entry.getValue() == NationRole.CAPITAL) {
                return entry.getKey();
            }
        }

        throw new IllegalArgumentException("The capital of nation " + this.toString() + " does not exist.");
    }

    /**
     * Promotes a member and demotes the old capital in one step, so exactly one CAPITAL remains.
     * Non-members throw IllegalStateException, and choosing the current capital changes nothing.
     */
    @Override
    public void setCapital(@NotNull Land land) {
        Checks.requireNonNull(land, "land");

        if (!isMember(land)) {
            throw new IllegalStateException("The land " + land.toString() + " is not a member of nation " + this.toString() + ".");
        }

        ClaimedLand currentCapital = getCapitalLand();
        if (currentCapital.equals(land)) {
            return;
        }

        members.put((ClaimedLand) land, NationRole.CAPITAL);
        members.put(currentCapital, NationRole.LAND);
        setSaveChange();
    }

    @Override
    public int getChunksAmount() {
        return countChunks(true);
    }

    /**
     * The flag is passed on unchanged to each land's chunk count and the results are summed.
     */
    public int countChunks(boolean member) {
        int amount = 0;

        for (ClaimedLand _land : getMemberLands()) {
            amount += _land.getChunkCount(member);
        }

        return amount;
    }

    public Collection<PotionEffect> getEffects() {
        return this.effects;
    }

    /**
     * Returns 0 when tax is 0, there are no members, or upkeep is disabled; apart from that check,
     * the tax value is not used. For a land argument the result is that land's upkeep if it is a
     * non-capital member, and otherwise the upkeep of non-capital members for which
     * EconomyTask.isInNopayPeriod returns true is summed.
     */
    @Override
    public double getEstimatedTaxRevenue(@Nullable Object object, boolean checkMembersOnly, boolean includeInactive) {
        if (tax == 0 || members.isEmpty()) {
            return 0;
        }

        final LandsConfig config = LandsConfig.getInstance();
        if (!config.isUpkeepEnabled(true)) {
            return 0;
        }

        if (object instanceof ClaimedLand) {
            final ClaimedLand land = (ClaimedLand) object;
            return isMember(land) && !isCapital(land) ? land.getUpkeepCosts() : 0;
        } else {
            double cost = 0;

            for (ClaimedLand land : getMemberLands()) {
                if (!isCapital(land) && EconomyTask.isInNopayPeriod(land))
                    cost += land.getUpkeepCosts();
            }

            return cost;
        }
    }

    @Override
    @Deprecated
    public int getId() {
        return this.nationId;
    }

    /**
     * Live view of the invite map; changes to the map show through it.
     */
    public final Collection<LandNationInvite> getInvites() {
        return invites.values();
    }

    @Nullable
    public LandNationInvite getInvite(ClaimedLand land) {
        return invites.get(land.getUID());
    }

    /**
     * Returns the live key set of the role map, so removing from it removes members; callers that
     * change membership while looping must copy it first.
     */
    @NotNull
    public Set<ClaimedLand> getMemberLands() {
        return members.keySet();
    }

    public int getMemberCount() {
        return members.size();
    }

    public Map<ClaimedLand, NationRole> getMemberRoles() {
        return members;
    }

    @NotNull
    public NationLevel getLevelInfo2() {
        return (NationLevel) level;
    }

    /**
     * Uses a limit of 1 when the level has no "effects_amount" attribute.
     */
    public int getEffectsAmount() {
        final EffectsAmountAttribute attribute = (EffectsAmountAttribute) level.getAttribute("effects_amount");
        return attribute == null ? 1 : attribute.getValue();
    }

    @Override
    public int getMembersAmount() {
        return membersAmount;
    }

    @NotNull
    public Set<LandPlayerBase> getOnlineMembers() {
        Set<LandPlayerBase> players = new HashSet<>();
        getMemberLands().forEach(l -> players.addAll(l.getOnlineLandPlayers()));
        return players;
    }

    @Override
    @NotNull
    public Collection<ClaimedLand> getClaimedLands() {
        return getMemberLands();
    }

    @Override
    @NotNull
    public ClaimedLand getParent() {
        return getCapitalLand();
    }

    @NotNull
    public Set<Player> getOnlinePlayerSet() {
        Set<Player> players = new HashSet<>();
        getMemberLands().forEach(l -> players.addAll(l.getOnlinePlayers()));
        return players;
    }

    @Override
    @NotNull
    public UUID getOwnerUID() {
        return getCapitalLand().getOwnerUID();
    }

    /**
     * Lands outside the nation get VISITOR instead of null.
     */
    public NationRole getRole(ClaimedLand land) {
        return members.getOrDefault(land, NationRole.VISITOR);
    }

    @Override
    public double getTax() {
        return tax;
    }

    /**
     * Negative values are stored as 0; every call flags a save, even if the value is unchanged.
     */
    @Override
    public void setTax(double tax) {
        if (tax < 0) {
            this.tax = 0;
            setSaveChange();
            return;
        }

        this.tax = tax;
        setSaveChange();
    }

    @Override
    @NotNull
    public Collection<UUID> getTrustedPlayers() {
        final Set<UUID> trusted = new HashSet<>();
        getMemberLands().forEach(l -> trusted.addAll(l.getTrustedUids()));
        return trusted;
    }

    @Override
    @NotNull
    public HolderType getType() {
        return HolderType.NATION;
    }

    @Override
    public double getUpkeepCosts() {
        return getUpkeep(true);
    }

    /**
     * Example: a per-chunk cost of 2.0 over 50 chunks gives 100, which the level's "upkeep"
     * attribute may then adjust; without that attribute 100 is returned.
     */
    public double getUpkeep(boolean inactive) {
        double cost = NationConfig.getInstance().getDouble("upkeep.per-chunk") * countChunks(inactive);

        UpkeepAttribute attribute = (UpkeepAttribute) level.getAttribute("upkeep");
        return attribute == null ? cost : attribute.modifyUpkeep(cost);
    }

    /**
     * Combines the nation's own lands with its allies. A land ally is added directly, and any
     * other ally is treated as a nation whose member lands are added; the set removes duplicates.
     */
    @Override
    public @NotNull Collection<ClaimedLand> getAllianceLands() {
        final Set<ClaimedLand> lands = new HashSet<>(members.keySet());
        for (AbstractMemberHolder holder : getAllies()) {
            if (holder.getType() == HolderType.LAND) {
                lands.add((ClaimedLand) holder);
            } else {
                lands.addAll(((NationImpl) holder).getMemberLands());
            }
        }

        return lands;
    }

    @Override
    public String getWarName() {
        return getWarName(null);
    }

    @Override
    public String getWarName(@Nullable PlayerData account) {
        return Messages.getMessages(account).getString("war.name.nation") + getColorName();
    }

    @Override
    @NotNull
    public CompletableFuture<OfflineBlockCoordinate> getSpawnCoordinate() {
        return getBorderCoordinate(0);
    }

    /**
     * Counts distinct trusted UUIDs over all member lands. Example: the capital trusts a and b and
     * another land trusts b and c, giving 3. The capital is also in the member set, so seeding
     * with it only adds a duplicate that the set absorbs.
     */
    private void recalculateMembers() {
        final Set<UUID> members = new HashSet<>(getCapitalLand().getTrustedUids());
        for (ClaimedLand land : this.getMemberLands()) {
            members.addAll(land.getTrustedUids());
        }
        membersAmount = members.size();
    }

    /**
     * Clears the changed flag and returns null when nation levels are disabled, no level matches,
     * the level is unchanged, or a downgrade is blocked by keep-level. Otherwise it returns what
     * changeLevel returns.
     */
    @Override
    public AbstractLevel computeLevel(boolean notify, boolean executedByScheduler) {
        changed = false;
        if (!LevelManager.nationEnabled)
            return null;

        AbstractLevel newLevel = null;

        // The member count is refreshed before levels are matched, so level checks see the current
        // count.
        recalculateMembers();

        /*
         * Go over the levels until one doesn't match and take the level before it.
         * Levels have to be sorted by position.
         */
        NationLevel best = null;
        for (NationLevel level : Lands.getPlugin().getLevelsConfig().getNationLevels()) {
            if (!level.matches(this)) {
                break;
            } else {
                best = level;
            }
        }

        if (best == null)
            return null;

        // Example: the current level has position 3 and best has position 2. With keep-level
        // enabled nothing changes; without it the nation moves down, and onLevelChange receives
        // false.
        if (level.position != best.position) {
            if (best.position < level.position && Lands.getPlugin().getLevelsConfig().getKeepLevel()) {
                return null;
            }

            AbstractLevel oldLevel = level;
            newLevel = changeLevel(best, executedByScheduler);

            if (newLevel != null && notify) {
                newLevel.onLevelChange(this, oldLevel.position < newLevel.position);
            }
        }

        return newLevel;
    }

    @Override
    public boolean canUpgrade(ClaimedLand land) {
        return members.containsKey(land);
    }

    /**
     * True for the nation itself or for a land inside its alliance lands; other nations, including
     * allied ones, return false.
     */
    @Override
    public boolean hasWarEntity(@NotNull MemberHolder holder) {
        return holder.equals(this) || holder instanceof ClaimedLand && getAllianceLands().contains(holder);
    }

    /**
     * Defaults to LAND, so a non-member is never reported as a capital.
     */
    public boolean isCapital(ClaimedLand land) {
        return members.getOrDefault(land, NationRole.LAND) == NationRole.CAPITAL;
    }

    public boolean isChanged() {
        return this.changed;
    }

    @Override
    public boolean isMember(@NotNull Land land) {
        return this.members.containsKey(land);
    }

    /**
     * A player counts as trusted when any of their lands is a member of this nation.
     */
    @Override
    public boolean isTrusted(@NotNull LandPlayer landPlayer) {
        for (Land _land : landPlayer.getLands()) {
            if (isMember(_land)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Non-members pass only with the "nations.admin.nation_edit" permission.
     */
    public boolean canEdit(@NotNull LandPlayerBase player) {
        return isTrusted(player) || player.hasPermission("nations.admin.nation_edit");
    }

    @Override
    public boolean isTrusted(@NotNull UUID player) {
        for (ClaimedLand land : getMemberLands())
            if (land.isTrusted(player))
                return true;

        return false;
    }

    /**
     * The capital is left out because it is stored separately under "capital", and on load the
     * constructor adds it back with the CAPITAL role.
     */
    public JsonArray membersToJson() {
        final JsonArray ja = new JsonArray();
        final ClaimedLand capital = getCapitalLand();

        getMemberLands().forEach(key -> {
            if (key.equals(capital)) {
                return;
            }

            ja.add(key.getUID().toString());
        });
        return ja;
    }

    /**
     * When members are included, the capital's nation field is set first. If the capital already
     * belongs to another nation, this nation is deleted and no further members are processed.
     * Failures for other members are printed and skipped, and the cached member count is refreshed
     * at the end.
     */
    @Override
    public final void setLines(boolean update, @NotNull StatsListener.Update settings) {
        super.setLines(update, settings);

        if (settings.includesMembers()) {
            try {
                getCapitalLand().setNation(this, update);
            } catch (LandAlreadyInNationException e) {
                delete();
                return;
            }

            for (ClaimedLand member : getMemberLands()) {
                if (!isCapital(member)) {
                    try {
                        member.setNation(this, update);
                    } catch (LandAlreadyInNationException e) {
                        e.printStackTrace();
                    }
                }
            }

            recalculateMembers();
        }
    }

    public final void markChanged() {
        this.changed = true;
    }

    /**
     * Returns the number of distinct online players across member lands.
     */
    @Override
    public int getMaxMembers2() {
        return getOnlineMembers().size();
    }

    /**
     * Online members without a task handle are skipped. For the rest, removal is scheduled on
     * their entity task only when their current land belongs to this nation; the effects are then
     * taken out of this nation's collection by equality and a save is flagged.
     */
    public void removeEffects(@NotNull Collection<PotionEffect> effects) {
        for (LandPlayerBase player : getOnlineMembers()) {
            if (player.taskHandle == null)
                continue;

            final ClaimedLand land = player.taskHandle.getLand();
            if (isCapitalOf(land))
                LandsLogger.getScheduler().runTaskAtEntity(player.getPlayer(), () -> {
                    for (PotionEffect effect : effects)
                        player.removeEffect(effect.getType());
                }, null);
        }

        this.effects.removeAll(effects);
        setSaveChange();
    }

    @Override
    public boolean removeLand(@NotNull Land land, @Nullable LandPlayer sender) {
        return removeMember(land, sender, true);
    }

    /**
     * With change true the capital cannot be removed; deleteInternal passes false so it can remove
     * every land. The leave inbox message is posted before the land's nation field is cleared, and
     * a land that was not a member returns false with no side effects.
     */
    protected final boolean removeMember(@NotNull Land land, @Nullable LandPlayer sender, boolean change) {
        Checks.requireNonNull(land, "land");

        if (change) {
            ClaimedLand capLand = getCapitalLand();
            if (capLand.equals(land)) {
                throw new IllegalStateException("Can't remove the capital from its own nation");
            }
        }

        final ClaimedLand _land = (ClaimedLand) land;
        if (members.remove(_land) != null) {
            addInboxMessage(new LandsInboxMessage(InboxCategory.MEMBERS, "nation.member.leave", new String[]{"{0}"}, new String[]{land.getColorName()}, false), true, sender);
            _land.setNation((NationImpl) null, true);
            setSaveChange();
            return true;
        }

        return false;
    }

    /**
     * The change-save time is updated only after the asynchronous database save completes.
     */
    @Override
    public CompletableFuture<Void> save() {
        return Lands.getPlugin().getDatabase().saveNationAsync(this).thenRun(this::updateChangeSaveTime);
    }

    /**
     * An existing invite for the land is returned before the land's nation is checked. A new
     * invite is registered on both the land and this nation, and each marks a save.
     */
    @NotNull
    public NationInvite createInvite(ClaimedLand settings) {
        final LandNationInvite oldInvite = getInvite(settings);
        if (oldInvite != null)
            return oldInvite;

        if (settings.getNationImpl() != null)
            throw new LandAlreadyInNationException();

        final LandNationInvite invite = new LandNationInvite(this, settings);
        settings.addInvite(invite, true);
        this.addInvite(invite, true);

        return invite;
    }

    public void broadcast(String path, String[] placeholders, String[] values) {
        getOnlineMembers().forEach(player -> player.sendMessage(path, placeholders, values));
    }

    /**
     * The chat event receives a copy of the online members. When callEvent returns true, nothing
     * is sent. The recipient set is then captured and reused after the sender's player data loads
     * asynchronously.
     */
    @Override
    public void sendMessage(@NotNull UUID sender, @NotNull String message, LandChatEvent.MessageSource source) {
        final String formatted = ConfigUtil.formatMessage(message);

        final String senderName = LandsLogger.getCore().getNameCache().getName(sender);

        if (EventManager.callEvent(new LandChatEvent(this, sender, new ArrayList<>(getOnlineMembers()), formatted, source)))
            return;

        final Set<LandPlayerBase> players = getOnlineMembers();

        //get land chat settings and display message
        Lands.getPlugin().getDatabase().getPlayerAsync(sender).thenAccept(pd -> {
            Land chatLand = pd.getEditLand();
            Player inviting = Bukkit.getPlayer(sender);

            // The values array is shared between recipients; only the land slot is rewritten per
            // recipient, because "value.none" comes from each recipient's own message set. Each
            // send happens inside the loop, so every recipient sees its own value.
            String[] keys = new String[]{"{player}", "{player_display}", "{nation}", "{message}", "{land}"};
            String[] values = new String[]{senderName, inviting == null ? senderName : inviting.getDisplayName(), getColorName(), formatted, ""};

            // Uses the "minecraft" format for in-game messages and the "discord" format for any
            // other source.
            String key = "nations.chat.format." + (source == LandChatEvent.MessageSource.MINECRAFT ? "minecraft" : "discord");
            players.forEach(player -> {
                values[4] = chatLand != null && isMember(chatLand) ? chatLand.getColorName() : Messages.getMessages(player).getString("value.none");
                player.sendMessage(key, keys, values);
            });

            // admins listening with /lands admin chatspy who are not members get the spy copy
            sendChatMessage("nations.chat.format.spy", keys, values, getOnlinePlayerSet());
        });
    }

    @Override
    public boolean setBalance(double balance) {
        return this.getCapitalLand().setBalance(balance);
    }

    /**
     * Validation runs in this order: the stripped name must not be empty, the formatted length
     * must fit NameRules.maxLength, an identical colored name returns true at once, and another
     * nation with the same plain name throws. A vetoed rename event returns false with nothing
     * changed.
     */
    @Override
    public boolean setName(LandPlayer sender, @NotNull String name) {
        checkCached();

        String processedColor = ConfigUtil.colorize(cleanName(name));
        String noColor = ChatColor.stripColor(processedColor);
        if (noColor.length() == 0)
            throw new IllegalArgumentException("Can't set efficently empty name.");

        if (ConfigUtil.stripFormatting(processedColor).length() > NameRules.maxLength)
            throw new IllegalUntrustException("The nation name is too long. Max: " + NameRules.maxLength);

        if (processedColor.equals(getColorName()))
            return true;

        final NationImpl nation = Lands.getPlugin().getDatabase().getNationByName(noColor);
        if (nation != null && !nation.equals(this))
            throw new NameAlreadyTakenException("The name " + noColor + " is already taken by another nation.");

        if (EventManager.callEvent(new NationRenameEvent(this, coloredName, noColor, sender)))
            return false;

        //drop the cached entry under the old name before caching it again
        Lands.getPlugin().getDatabase().removeNation(this);

        this.setNames(noColor, processedColor);
        // Re-registers the nation in the data manager under its new name after the old entry was
        // dropped.
        Lands.getPlugin().getDatabase().loadNation(this, false, false, Loadable.Stage.ALL);

        setSaveChange();
        return true;
    }

    /**
     * Falls back to the capital's war state when the nation has none of its own.
     */
    @Override
    public final WarState getWarState() {
        WarState state = super.getWarState();
        return state == null ? getCapitalLand().getWarState() : state;
    }

    /**
     * Every member land joins the same war as the nation.
     */
    @Override
    public void joinWar(@NotNull WarState state) {
        super.joinWar(state);
        getMemberLands().forEach(land -> land.joinWar(state));
    }

    @Override
    @NotNull
    public CompletableFuture<OfflineBlockCoordinate> getBorderCoordinate(int attempt) {
        return getCapitalLand().getBorderCoordinate(attempt);
    }

    /**
     * Sub-land claimants are relinked to this instance only after the Redis store completes.
     */
    @Override
    public @NotNull CompletableFuture<Void> syncToRedis() {
        return Lands.getPlugin().getRedis().store(PERSISTER, this)
                .thenRun(() -> linkNation(this, this));
    }

    /**
     * Does nothing unless a save was flagged; otherwise the database save has to finish before the
     * Redis sync starts.
     */
    @Override
    public @NotNull CompletableFuture<Void> saveAndPublishToRedis() {
        if (this.hasSaveChange()) {
            return Lands.getPlugin().getDatabase().saveNationsAsync(this)
                    .thenCompose($ -> syncToRedis());
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Adds the keys that PERSISTER.load reads back: "capital", "taxes", "effects", "lands" and
     * "invites".
     */
    @Override
    public @NotNull JsonObject toJsonExtended() {
        final JsonObject json = super.toJsonExtended();
        json.addProperty("capital", getCapitalLand().getUID().toString());
        json.addProperty("taxes", tax);
        json.add("effects", effectsToJson());
        json.add("lands", membersToJson());
        json.add("invites", invitesToJson());

        return json;
    }

    @Override
    public String toString() {
        return "Nation{ulid=" + ulid.toString() + ",name=" + getName() + "}";
    }

    @Override
    protected void onLevelDowngrade() {
        trimEffects();
    }

    private void sendSpyMessage(Message spy, Set<Player> spies, String[] keys, String[] values) {
        spy.send(spies, keys, values);
        sendChatMessage("nations.chat.format.spy", keys, values, spies);
    }

    /**
     * Rank orders the roles from 0 for the capital to 2 for a visitor; VISITOR is the role given
     * to lands outside the nation.
     */
    public enum NationRole {
        CAPITAL(0),
        LAND(1),
        VISITOR(2);

        public final int rank;
        public String displayName = "undefined";

        NationRole(int rank) {
            this.rank = rank;
        }

        /**
         * VISITOR is skipped and keeps "undefined"; the other names are read from the default
         * messages using the role's enum name, so this must run after messages are loaded.
         */
        public static void loadDisplayNames() {
            for (NationRole role : values())
                if (role != VISITOR)
                    role.displayName = Messages.getDefault().getString("nation.role." + role.toString());
        }

    }

    @Override
    @NotNull
    public AbstractLevel getLevelInfo() {
        return getLevelInfo2();
    }

    @Override
    @NotNull
    public Collection getOnlinePlayers() {
        return getOnlinePlayerSet();
    }

    @Override
    @NotNull
    public Collection getOnlineLandPlayers() {
        return getOnlineMembers();
    }

    @Override
    @NotNull
    public Level getLevel() {
        return getLevelInfo2();
    }

    @NotNull
    public JsonElement serialize() {
        return toJsonExtended();
    }

    @Override
    @NotNull
    public Collection getLands() {
        return getMemberLands();
    }

    @Override
    @NotNull
    public Land getCapital() {
        return getCapitalLand();
    }
}
