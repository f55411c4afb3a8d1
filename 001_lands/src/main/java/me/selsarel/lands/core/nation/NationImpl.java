/*
 * Models a nation as a group of claimed lands, each mapped to a role, with one land marked CAPITAL
 * that supplies the balance, owner, spawn, management rights and fallback war state. Membership
 * changes go through addLand and removeLand, which update the role map, the land's nation link and
 * the inbox, then mark the nation for saving. Potion effects are kept in one shared list that is
 * filled from JSON, trimmed to the current level's limits and applied to online members standing
 * on the nation's lands. setActive recounts trusted members and picks a new level from the levels
 * config. toJson2 writes back the fields the first constructor reads.
 */
package me.selsarel.lands.core.nation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.selsarel.lands.utils.TeleportHelper;
import me.selsarel.lands.Lands;
import me.selsarel.lands.utils.common.ColorUtil;
import me.selsarel.lands.utils.common.DatabaseType;
import me.selsarel.lands.utils.common.EventBus;
import me.selsarel.lands.utils.LandsLog;
import me.selsarel.lands.utils.chat.Messages2;
import me.selsarel.lands.utils.chat.SpyChat;
import me.selsarel.lands.utils.async.AsyncExecutors;
import me.selsarel.lands.utils.format.Formatter;
import me.selsarel.lands.utils.language.config.messages.ItemFactory;
import me.selsarel.lands.api.events.LandChatEvent;
import me.selsarel.lands.api.events.nation.edit.NationRenameEvent;
import me.selsarel.lands.api.exceptions.LandAlreadyInNationException;
import me.selsarel.lands.api.flags.type.RoleFlag;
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
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.config.settings.FlagSettings;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.core.inbox.StoredInboxMessage;
import me.selsarel.lands.data.AbstractLandsStorage;
import me.selsarel.lands.economy.EconomicTask;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.levels.structure.BaseLevel;
import me.selsarel.lands.levels.structure.NationLevel;
import me.selsarel.lands.nations.NationsModule;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NationImpl extends AbstractMemberHolder implements BalanceHolder, TaxHolder, Nation {
    /**
     * Pending land invites. findInvite and createInvite scan it by land, and addLand drops the
     * matching entry when that land joins.
     */
    protected final Collection<NationLandInvite> invites = new ArrayList<>();
    private final int nationId;
    /**
     * Member lands and their roles; the key set is the member set. The caller's map is stored as
     * is and gets the capital added to it, so later changes to it are changes to the nation.
     */
    private final Map<ClaimedLand, NationRole> landRoles;
    /**
     * Active nation potion effects. addPotionEffect keeps at most one per effect type, and
     * removeExcessEffects trims the list to what the level allows.
     */
    private final Collection<PotionEffect> effects = new ArrayList<>();
    /**
     * Set by markLevelUpdate and cleared at the start of setActive, even when dynamic levels are
     * off.
     */
    protected boolean levelUpdatePending;
    private double tax;
    /**
     * Number of distinct trusted players across all member lands. It is only recomputed in
     * setActive while dynamic levels are on; otherwise it keeps its last value, starting at 0.
     */
    private int membersAmount;

    public NationImpl(int nationId, String displayName, ClaimedLand capitalLand, long creationTime, double tax,
                      Map<ClaimedLand, NationRole> landRoles,
                      long lastChangeSave, JsonObject options, JsonArray relations, @Nullable JsonObject effects,
                      @Nullable JsonObject permissionFlags, @Nullable ItemStack icon) {
        super(options, displayName, creationTime, lastChangeSave, relations, FlagSettings.DEFAULT_FLAGS, permissionFlags, icon);
        this.tax = tax;
        this.nationId = nationId;

        // The capital goes into the given map before it is stored, replacing any other role it had
        // there, so getCapitalLand can find it from the start.
        landRoles.put(capitalLand, NationRole.CAPITAL);
        this.landRoles = landRoles;

        // Effect JSON maps a potion type name to an amplifier, the same shape effectsToJson
        // writes, so an entry such as "SPEED": 1 becomes speed at amplifier 1. Names Bukkit does
        // not recognise are skipped. Durations are not stored, and every effect is rebuilt with
        // Integer.MAX_VALUE ticks.
        if (effects != null) {
            for (var entry : effects.entrySet()) {
                PotionEffectType type = PotionEffectType.getByName(entry.getKey());
                if (type == null) continue;

                this.effects.add(new PotionEffect(type, Integer.MAX_VALUE, entry.getValue().getAsInt()));
            }
        }
    }

    /**
     * Create new nation. Use that for players that create the nation.
     *
     * @param capitalLand The capital land.
     * @param displayName The name that will be used in displays.
     */
    public NationImpl(ClaimedLand capitalLand, String displayName) {
        // A new nation gets a fresh database id, the current time, a tax rate equal to the
        // configured per-chunk upkeep, and a fresh map holding only the capital. It has no stored
        // options, relations, effects, flags or icon.
        this(Lands.getPlugin().getDatabase().nextId(1), displayName, capitalLand, System.currentTimeMillis(),
                getUpkeepPerChunk(), new HashMap<>(), 0L, null, null,
                null, null, null);

        setSaveChange();
        // The reset to 0 runs after setSaveChange, so any value that call puts in lastChangeSave
        // is overwritten.
        lastChangeSave = 0;

        addInboxMessage(new StoredInboxMessage(InboxCategory.ALL, "nation.general.created",
                new String[]{"{0}"}, new String[]{this.displayName}, false), false, null);

        // The first level calculation runs on the async executor with notify off, so creating a
        // nation announces no level change.
        AsyncExecutors.execute(() -> setActive(false));
    }

    /**
     * Reads upkeep.per-chunk from LandsConfig; getUpkeepCosts reads the same key from
     * NationsModule instead.
     */
    public static double getUpkeepPerChunk() {
        return LandsConfig.getInstance().getDouble("upkeep.per-chunk");
    }

    @Override
    public boolean modifyBalance(double amount) {
        // The balance lives on the capital, so this adds to the capital's balance and returns
        // whatever the capital's setBalance returns.
        return setBalance(getBalance() + amount);
    }

    /**
     * Add new property. If the property already exists, it
     * will be overwritten by the new one.
     *
     * @param effect Effect to add.
     */
    public void addPotionEffect(@NotNull PotionEffect effect) {
        // Effects are matched by type identity, so a new amplifier for a type already stored
        // replaces the old entry rather than adding a second one.
        PotionEffectType type = effect.getType();

        // check if there is already a property with this type stored, if there is, delete it
        PotionEffect effectStored = null;

        for (PotionEffect effect2 : effects) {
            if (effect2.getType() == type) {
                effectStored = effect2;
                break;
            }
        }

        if (effectStored != null) {
            effects.remove(effectStored);
            // On a replacement the nation is marked for saving here and again after the add below.
            setSaveChange();
        }

        // ArrayList.add always returns true, so this branch runs for every call.
        if (effects.add(effect)) {
            // apply property to already online members but only to nation members that are currently inside this nation
            AbstractLandsStorage database = Lands.getPlugin().getDatabase();

            for (PlayerLandData landPlayer : getOnlineLandPlayerSet()) {
                // get Land the player is currently on
                ClaimedLand land = database.getLandAt(landPlayer.getPlayer().getLocation());

                if (land != null && land.nation != null && land.nation.getId() == nationId) {
                    landPlayer.applyEffect(effect);
                }
            }

            setSaveChange();
        }
    }

    @Override
    public boolean addLand(@NotNull Land land, @Nullable Player source) {
        Checks.requireNonNull(land, "land");

        ClaimedLand claimedLand = (ClaimedLand) land;
        if (!landRoles.containsKey(claimedLand)) {
            // The land's nation link is set before it is entered in the role map, and it always
            // joins as a plain LAND.
            claimedLand.setNation(this);
            landRoles.put(claimedLand, NationRole.LAND);

            NationLandInvite invite = findInvite((ClaimedLand) land);

            // A pending invite from this nation is removed from both sides. After that, every
            // nation invite still held by the land is denied, since a land can only join one
            // nation.
            if (invite != null) {
                invites.remove(invite);
                claimedLand.removeInvite(invite);
            }

            claimedLand.getNationInvites().forEach(NationInvite::deny);

            addInboxMessage(new StoredInboxMessage(InboxCategory.MEMBERS, "nation.member.join",
                    new String[]{"{0}"}, new String[]{((ClaimedLand) land).getColorName()}, false), true, source);
            setSaveChange();
            return true;
        }

        return false;
    }

    @Override
    public double addTax(double tax) {
        // Goes through setTax, so a total below zero is stored as 0. For example, a tax of 5 plus
        // -8 leaves 0, and 0 is returned.
        setTax(getTax() + tax);
        return this.tax;
    }

    @Override
    public boolean canManage(@NotNull PlayerLandData land) {
        // Management rights are the capital's edit rights; the other member lands play no part
        // here.
        return getCapitalLand().canEditLand(land);
    }

    @Override
    public boolean checkRoleFlag(@NotNull PlayerLandData land, @NotNull RoleFlag roleFlag, boolean notify) {
        ClaimedLand capital = getCapitalLand();

        // The capital's owner always passes. Anyone else needs the flag on the capital. The inner
        // check runs with notify off so that only this nation-level message is sent.
        if (!capital.getOwnerUID().equals(land.getUID()) && !capital.checkRoleFlag(land, roleFlag, false)) {
            if (notify) {
                land.sendMessage("nations.general.noaccess", new String[]{"{nation}", "{flag}", "{bypass}"},
                        new String[]{getColorName(), roleFlag.getName(), roleFlag.getBypassPermission()});
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public TeleportHelper.TeleportResult getMemberResult(LandPlayer player, boolean blockForeignWorld) {
        // Teleport checks for members are handled entirely by the capital.
        return getCapitalLand().getMemberResult(player, blockForeignWorld);
    }

    /**
     * Remove excess effects.
     */
    public void removeExcessEffects() {
        // Runs in two passes. The first marks every effect the current level does not allow. The
        // second removes further effects in list order until the count fits the limit. For
        // example, with 4 effects, 1 disallowed and a limit of 2: the first pass leaves 3, the
        // second takes the first allowed effect, leaves 2 and stops.
        NationLevel level = getNationLevel();
        Collection<PotionEffect> toDeletion = new ArrayList<>();
        // amount tracks how many effects stay once everything marked in toDeletion is removed.
        int amount = effects.size();

        for (PotionEffect effect : effects) {
            if (!level.hasEffect(effect)) {
                toDeletion.add(effect);
                amount--;
            }
        }

        int limit = getEffectsAmountLimit();

        if (amount > limit) {
            // Because addPotionEffect appends, and replacing an effect moves it to the end, the
            // earliest added effects are dropped first.
            for (PotionEffect effect : effects) {
                if (amount <= limit) {
                    break;
                } else if (toDeletion.contains(effect)) {
                    continue;
                }

                toDeletion.add(effect);
                amount--;
            }
        }

        if (!toDeletion.isEmpty()) {
            removeEffects(toDeletion);
        }
    }

    @Override
    public CompletableFuture<Void> delete() {
        // Runs the player-less delete and discards its Boolean result.
        return delete(null).thenRun(() -> {
        });
    }

    @Override
    public CompletableFuture<Boolean> delete(@Nullable LandPlayer player) {
        // The capital is detached first and skipped in the loop, because removeLand throws for the
        // capital. The loop works on a copy because removeLand shrinks the key set it would
        // otherwise be iterating.
        LandsLog.logInfo("Deleting nation. Nation: " + toString());
        ClaimedLand capital = getCapitalLand();

        if (capital.nation != null && capital.nation.equals(this)) {
            capital.setNation(null);
        }

        Player source = null;
        if (player != null) {
            source = player.getPlayer();
        }

        // remove every land
        for (Land land : new ArrayList<>(getLandSet())) {
            if (land.equals(capital)) continue;
            removeLand(land, source);
        }

        super.delete();

        Lands.getPlugin().getDatabase().deleteNation(this);
        // All work is synchronous, so the future is already completed with true when it is
        // returned.
        return CompletableFuture.completedFuture(true);
    }

    public JsonObject effectsToJson() {
        JsonObject obj = new JsonObject();
        // Writes type name to amplifier, the form the first constructor parses back. Durations are
        // left out.
        effects.forEach(effekt -> obj.addProperty(effekt.getType().getName(), effekt.getAmplifier()));
        return obj;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof NationImpl)) {
            return false;
        }

        // Identity is the nation id alone, which matches hashCode.
        return this.nationId == ((NationImpl) object).getId();
    }

    @Override
    public boolean exists() {
        // True only while the database can still find a nation with this id.
        return Lands.getPlugin().getDatabase().findNationById(nationId) != null;
    }

    @Override
    public double getBalance() {
        return getCapitalLand().getBalance();
    }

    @Override
    @NotNull
    public String getBalanceDisplay() {
        return Formatter.format(getCapitalLand().getBalance());
    }

    @Override
    public float getCachedRequirement(@NotNull String key) {
        // Each key is computed once through its CachedRequirement and then served from
        // requirementCache until that entry is removed. Keys with no registered CachedRequirement
        // throw IllegalArgumentException.
        Float cache = this.requirementCache.get(key);
        if (cache != null) {
            return cache;
        }

        CachedRequirement requirement = FlagSettings.REQUIREMENTS.get(key);

        if (requirement == null) {
            throw new IllegalArgumentException("The requirement '" + key + "' isn't a CachedRequirement or doesn't exist at all.");
        } else {
            float value = requirement.retrieveValue(this);
            this.requirementCache.put(key, value);
            return value;
        }
    }

    @NotNull
    public ClaimedLand getCapitalLand() {
        // Linear scan for the CAPITAL role. It throws rather than returning null, so every method
        // that delegates to the capital depends on one being present.
        for (var entry : landRoles.entrySet()) {
            if (entry.getValue() == NationRole.CAPITAL) {
                return entry.getKey();
            }
        }

        throw new IllegalArgumentException("The capital of nation " + toString() + " does not exist.");
    }

    @Override
    public void setCapital(@NotNull Land land) {
        Checks.requireNonNull(land, "land");
        // The new capital must already be a member. Choosing the current capital does nothing;
        // otherwise the new land is promoted and the old capital becomes a plain LAND.
        if (!isMember(land)) throw new IllegalStateException("The land " + land.toString() + " is not a member of nation " + toString() + ".");

        ClaimedLand lastCapital = getCapitalLand();
        if (lastCapital.equals(land)) return;

        landRoles.put((ClaimedLand) land, NationRole.CAPITAL);
        landRoles.put(lastCapital, NationRole.LAND);
        setSaveChange();
    }

    @Override
    public int getChunksAmount() {
        // Total claimed chunks: the sum of getSize over every member land, the capital included.
        int chunks = 0;

        for (Land land : getLandSet()) {
            chunks += land.getSize();
        }

        return chunks;
    }

    /**
     * Returns the internal list itself, so changes made through it are seen by the nation but do
     * not call setSaveChange.
     */
    public Collection<PotionEffect> getEffects() {
        return effects;
    }

    @Override
    public double getEstimatedTaxRevenue(@Nullable Object data, boolean chunkBonus, boolean balancing) {
        // The tax rate only acts as a gate here: the result is built from the lands' own upkeep
        // costs. It is 0 when tax is 0, there are no lands, or upkeep is not allowed.
        if (tax == 0 || landRoles.isEmpty() || !LandsConfig.getInstance().isUpkeepAllowed(true)) return 0;

        // With no land given (null or any non-ClaimedLand), this sums the upkeep of every
        // non-capital land for which isUpkeepExempt returns true. With a land, it is that land's
        // upkeep if it is a non-capital member, and 0 otherwise.
        if (!(data instanceof ClaimedLand)) {
            double costs = 0;

            for (ClaimedLand land : getLandSet()) {
                if (!isCapital(land) && EconomicTask.isUpkeepExempt(land)) {
                    costs += land.getUpkeepCosts();
                }
            }

            return costs;
        } else {
            ClaimedLand land = (ClaimedLand) data;
            return !isMember(land) || isCapital(land) ? 0 : land.getUpkeepCosts();
        }
    }

    @Override
    public int getId() {
        return nationId;
    }

    @Nullable
    public NationLandInvite findInvite(ClaimedLand land) {
        for (NationLandInvite invite : invites) {
            if (invite.land.equals(land)) {
                return invite;
            }
        }

        return null;
    }

    @NotNull
    public Set<ClaimedLand> getLandSet() {
        // A live view of the map's keys. Removing a land while iterating over it needs a copy, as
        // delete makes.
        return landRoles.keySet();
    }

    public int getLandsAmount() {
        return landRoles.size();
    }

    public Map<ClaimedLand, NationRole> getLandRoles() {
        return landRoles;
    }

    @NotNull
    public NationLevel getNationLevel() {
        // Assumes the inherited level field always holds a NationLevel; any other type throws
        // ClassCastException.
        return (NationLevel) level;
    }

    public int getEffectsAmountLimit() {
        EffectsAmountAttribute attri = (EffectsAmountAttribute) level.getAttribute("effects_amount");
        // Falls back to one effect when the level defines no effects_amount attribute.
        return attri == null ? 1 : attri.getValue();
    }

    @Override
    public int getMembersAmount() {
        // Cached count from the last setActive, unlike getMemberCount, which counts online players
        // each time.
        return membersAmount;
    }

    @NotNull
    public Set<PlayerLandData> getOnlineLandPlayerSet() {
        // Collected into a HashSet, so a player who is online in several member lands is counted
        // once.
        Set<PlayerLandData> members = new HashSet<>();
        getLandSet().forEach(land -> members.addAll(land.getOnlineLandPlayers()));

        return members;
    }

    @Override
    @NotNull
    public ClaimedLand getCapitalClaim() {
        return getCapitalLand();
    }

    @NotNull
    public Set<Player> getOnlinePlayerSet() {
        Set<Player> players = new HashSet<>();
        getLandSet().forEach(land -> players.addAll(land.getOnlinePlayers()));

        return players;
    }

    @Override
    @NotNull
    public UUID getOwnerUID() {
        // The nation's owner is the owner of its capital.
        return getCapitalLand().getOwnerUID();
    }

    public NationRole getRole(ClaimedLand land) {
        // Lands outside the nation get VISITOR.
        return landRoles.getOrDefault(land, NationRole.VISITOR);
    }

    @NotNull
    public Collection<? extends NationInvite> getInvites() {
        return invites;
    }

    @Override
    public double getTax() {
        return tax;
    }

    @Override
    public void setTax(double value) {
        // Negative values clamp to zero. addTax
        // goes through here too, so a total that drops below zero ends up as 0.
        if (value < 0) {
            tax = 0;
            setSaveChange();
            return;
        }

        tax = value;
        setSaveChange();
    }

    @Override
    @NotNull
    public Collection<UUID> getTrustedPlayers() {
        // Union of the trusted players of every member land, deduplicated.
        Collection<UUID> trusted = new HashSet<>();

        for (ClaimedLand land : getLandSet()) {
            trusted.addAll(land.getTrustedPlayerSet());
        }

        return trusted;
    }

    @Override
    @NotNull
    public HolderType getType() {
        return HolderType.NATION;
    }

    @Override
    public double getUpkeepCosts() {
        // Per-chunk rate from the nations module times all chunks, then passed through the level's
        // upkeep attribute when there is one. For example, 0.5 per chunk over 40 chunks gives 20
        // before the attribute is applied.
        double costs = NationsModule.getInstance().getDouble("upkeep.per-chunk") * getChunksAmount();
        UpkeepAttribute attri = (UpkeepAttribute) level.getAttribute("upkeep");

        return attri == null ? costs : attri.modifyUpkeep(costs);
    }

    @Override
    @NotNull
    public Collection<ClaimedLand> getChildren() {
        // Member lands plus allied lands. A land ally is added itself, while any other ally is
        // cast to NationImpl and contributes all of its lands.
        Set<ClaimedLand> children = new HashSet<>(landRoles.keySet());

        for (AbstractMemberHolder ally : getAllies()) {
            if (ally.getType() == HolderType.LAND) {
                children.add((ClaimedLand) ally);
            } else {
                children.addAll(((NationImpl) ally).getLandSet());
            }
        }

        return children;
    }

    @Override
    public String getWarName() {
        return getWarName(null);
    }

    @Override
    public String getWarName(@Nullable PlayerData _data) {
        // Prefix from the language config chosen for the given player data, followed by the
        // colored nation name.
        return ItemFactory.getConfig(_data).getString("war.name.nation") + getColorName();
    }

    @Override
    @NotNull
    public CompletableFuture<Location> getSpawnLocation() {
        // Asks the capital for its spawn with a timeout of 0.
        return getSpawnLocationAt(0);
    }

    @Override
    public void setActive(boolean notify) {
        this.levelUpdatePending = false;

        if (!FlagSettings.dynamicLevels) {
            return;
        }

        // Trusted players of every land are pooled into one set, so a player trusted in several
        // lands counts once. The capital's players are included through the land set as well.
        Set<UUID> players = new HashSet<>(getCapitalLand().getTrustedPlayerSet());

        for (ClaimedLand land : getLandSet()) {
            players.addAll(land.getTrustedPlayerSet());
        }

        this.membersAmount = players.size();
        NationLevel newLevel = null;

        // Levels are read in config order, and the last level in the unbroken run of matches from
        // the start wins. If levels A, B and C are configured and only A and B match, B is chosen.
        // If A does not match, nothing changes.
        for (NationLevel level : Lands.getPlugin().getLevelsConfig().getLevels()) {
            if (level.matches(this)) {
                newLevel = level;
            } else {
                break;
            }
        }

        if (newLevel == null) {
            return;
        }

        // change level
        if (level.position != newLevel.position) {
            // A downgrade is skipped entirely when downgrades are disabled in the levels config.
            if (newLevel.position < level.position && Lands.getPlugin().getLevelsConfig().isDowngradeDisabled()) {
                return;
            }

            NationLevel previous = getNationLevel();
            setLevel(newLevel);

            if (notify) {
                // Upgrade or downgrade messaging is chosen by comparing the positions of the
                // previous and new levels.
                if (previous.position < newLevel.position) {
                    newLevel.notifyPlayers(this, true);
                } else {
                    level.notifyPlayers(this, false);
                }
            }
        }
    }

    @Override
    public boolean containsLand(ClaimedLand land) {
        return landRoles.containsKey(land);
    }

    @Override
    public boolean hasWarEntity(@NotNull MemberHolder _holder) {
        // A land counts as a war entity when it is in getChildren, which includes the lands of
        // allies as well as members.
        return _holder.equals(this) || (_holder instanceof ClaimedLand && getChildren().contains(_holder));
    }

    @Override
    public int hashCode() {
        return nationId;
    }

    public boolean isCapital(ClaimedLand land) {
        // Non-members fall back to LAND here, so they never count as the capital.
        return landRoles.getOrDefault(land, NationRole.LAND) == NationRole.CAPITAL;
    }

    public boolean isLevelUpdatePending() {
        return levelUpdatePending;
    }

    @Override
    public boolean isMember(@NotNull Land land) {
        return landRoles.containsKey(land);
    }

    @Override
    public boolean isTrusted(@NotNull LandPlayer land) {
        // A player is trusted when any of their lands is a member of this nation.
        for (Land child : land.getLands()) {
            if (isMember(child)) {
                return true;
            }
        }

        return false;
    }

    public boolean canEdit(@NotNull PlayerLandData data) {
        // Members, plus anyone holding the nations.admin.nation_edit permission.
        return isTrusted(data) || data.hasPermission("nations.admin.nation_edit");
    }

    @Override
    public boolean isTrusted(@NotNull UUID uuid) {
        // Matches when the UUID is trusted in any member land.
        for (ClaimedLand land : getLandSet()) {
            if (land.isTrusted(uuid)) {
                return true;
            }
        }

        return false;
    }

    public JsonArray landIdsToJson() {
        JsonArray lands = new JsonArray();
        // The capital is stored separately under "capital", so it is left out of this array.
        int capitalId = getCapitalLand().getId();

        getLandSet().forEach(id -> {
            if (id.getId() != capitalId) {
                lands.add(id.getId());
            }
        });

        return lands;
    }

    public void linkLands() {
        // The nation is registered in the database before any links are made. If the capital
        // already belongs to another nation, the whole nation is deleted and no other land is
        // linked.
        Lands.getPlugin().getDatabase().addNation(this);

        try {
            getCapitalLand().setNation(this);
        } catch (LandAlreadyInNationException nex) {
            delete();
            return;
        }

        for (ClaimedLand land : getLandSet()) {
            if (isCapital(land)) {
                continue;
            }

            try {
                // A non-capital land that is already in another nation only has its stack trace
                // printed; it stays in landRoles.
                land.setNation(this);
            } catch (LandAlreadyInNationException nex) {
                nex.printStackTrace();
            }
        }
    }

    @Override
    public void markLevelUpdate() {
        this.levelUpdatePending = true;
    }

    @Override
    public int getMemberCount() {
        // Counts currently online players across the member lands, not trusted players.
        return getOnlineLandPlayerSet().size();
    }

    /**
     * Prune effects from the nation.
     *
     * @param affected The effects to be deleted.
     */
    public void removeEffects(@NotNull Collection<PotionEffect> affected) {
        // delete effects
        for (PlayerLandData data : getOnlineLandPlayerSet()) {
            // Effects are only cleared for online players whose current area lies on a land of
            // this nation, the same players addPotionEffect applies effects to.
            if (data.currentArea == null) continue;

            NationImpl nation = data.currentArea.getLand().nation;
            if (nation == null || nation.getId() != getId()) continue;

            for (PotionEffect effect : affected) {
                data.clearEffect(effect.getType());
            }
        }

        // delete properties from storage
        effects.removeAll(affected);
        setSaveChange();
    }

    @Override
    public boolean removeLand(@NotNull Land land, @Nullable Player source) {
        Checks.requireNonNull(land, "land");
        // The capital can never be removed; make another land the capital with setCapital first.
        // Returns false when the land was not a member.
        if (getCapitalLand().equals(land)) throw new IllegalStateException("Can't remove the capital from its own nation");

        ClaimedLand claimedLand = (ClaimedLand) land;
        if (landRoles.remove(claimedLand) != null) {
            // The land's nation link is cleared only after it has actually left the role map.
            claimedLand.setNation(null);

            addInboxMessage(new StoredInboxMessage(InboxCategory.MEMBERS, "nation.member.leave",
                    new String[]{"{0}"}, new String[]{land.getColorName()}, false), true, source);
            setSaveChange();
            return true;
        }

        return false;
    }

    @Override
    public CompletableFuture<Void> save() {
        // The change-save time is recorded only after the asynchronous database save completes.
        return Lands.getPlugin().getDatabase().saveNationAsync(this).thenRun(this::setChangeSaveTime);
    }

    @NotNull
    public NationInvite createInvite(ClaimedLand land) {
        // An invite already pending for the land is returned as is. Otherwise the land must not
        // belong to any nation, or LandAlreadyInNationException is thrown.
        for (NationLandInvite invite : invites) {
            if (invite.land.equals(land)) {
                return invite;
            }
        }

        if (land.getNationField() != null) {
            throw new LandAlreadyInNationException();
        }

        return new NationLandInvite(this, land);
    }

    /**
     * Broadcast message to every online player in the nation.
     *
     * @param message   The message key. Can be translatable-key or just a message.
     * @param find      The placeholders.
     * @param replaceTo The replacements.
     */
    public void broadcast(String message, String[] find, String[] replaceTo) {
        // Sends to every distinct online member; the key is resolved per player, with find and
        // replaceTo paired by index.
        getOnlineLandPlayerSet().forEach(x -> x.sendMessage(message, find, replaceTo));
    }

    @Override
    public void sendMessage(@NotNull UUID source, @NotNull String message, LandChatEvent.MessageSource msgSource) {
        // The text is sanitized once, and the same sanitized text goes to the event and to every
        // viewer.
        final String sane = ColorUtil.sanitizeText(message);
        String name = LandsLog.getInstance().getNameCache().getName(source);

        // When EventBus.fire returns true, nothing is sent.
        if (EventBus.fire(
                        new LandChatEvent(this, source, new ArrayList<>(getOnlineLandPlayerSet()), sane, msgSource))) {
            return;
        }

        // The viewer set is taken now, before the asynchronous player lookup, so it reflects who
        // was online when the message was sent.
        Set<Player> viewers = getOnlinePlayerSet();

        AbstractLandsStorage database = Lands.getPlugin().getDatabase();

        // send message
        database.getOfflinePlayer(source).thenAccept(offlinePlayer -> {
            Land land = offlinePlayer.getEditLand();
            String[] find = {"{player}", "{nation}", "{message}", "{land}"};
            // One replacements array is reused for every viewer. Only the {land} slot is rewritten
            // per viewer, because the "none" text comes from that viewer's own language.
            String[] replacements = {name, getColorName(), sane, ""};
            String key = "nations.chat.format." + (msgSource == LandChatEvent.MessageSource.MINECRAFT
                    ? "minecraft" : "discord");

            viewers.forEach(viewer -> {
                // The sender's edit land is shown only when it belongs to this nation.
                boolean land_chat = land != null && isMember(land);
                replacements[3] = land_chat ? land.getColorName()
                        : Messages2.getMessages(viewer).getString("value.none");

                database.getPlayerOrDefault(viewer).sendMessage(key, find, replacements);
            });
        });
    }

    @Override
    public boolean setBalance(double balance) {
        // The balance is stored on the capital.
        return getCapitalLand().setBalance(balance);
    }

    @Override
    public boolean setName(LandPlayer data, @NotNull String name) {
        // The name is normalized and colorized, then stripped to a plain form. The plain form must
        // not be empty and is used for the uniqueness check, the event and storage; the colored
        // form is what gets displayed.
        final String colored = ColorUtil.colorize(normalizeName(name));
        String normal = ChatColor.stripColor(colored);

        if (normal.length() == 0) {
            throw new IllegalArgumentException("Can't set efficently empty name.");
        }

        if (ColorUtil.stripColors(colored).length() > DatabaseType.MAX_NAME_LENGTH) {
            throw new IllegalUntrustException("The nation name is too long. Max: " +
                    DatabaseType.MAX_NAME_LENGTH);
        } else if (colored.equals(getColorName())) {
            return true;
        }

        // check if name is already taken
        NationImpl other = Lands.getPlugin().getDatabase().getNationByName(normal);

        // A name held by this nation itself is not counted as taken.
        if (other != null && !other.equals(this)) {
            throw new NameAlreadyTakenException("The name " + normal + " is already taken by another nation.");
        } else if (EventBus.fire(new NationRenameEvent(this, displayName, normal, data))) {
            return false;
        }

        // The nation is removed from the database before the rename and added back afterwards, so
        // the database registers it under the new name.
        Lands.getPlugin().getDatabase().removeNation(this);

        setNames(normal, colored, true);
        Lands.getPlugin().getDatabase().addNation(this);

        return true;
    }

    @Override
    public final WarState getWarState() {
        // Falls back to the capital's war state when the nation has none of its own.
        WarState state = super.getWarState();
        if (state == null) state = getCapitalLand().getWarState();

        return state;
    }

    @Override
    public void setWarState(WarState state) {
        // Moving to a different non-null state leaves the current war first. Setting null skips
        // leaveWar but still clears the state on the nation and every land.
        if (state != null && !state.equals(getWarState())) {
            leaveWar();
        }

        this.warState = state;
        getLandSet().forEach(land -> land.setWarState(state));
    }

    @Override
    @NotNull
    public CompletableFuture<Location> getSpawnLocationAt(int timeout) {
        return getCapitalLand().getSpawnLocationAt(timeout);
    }

    @Override
    public JsonObject toJson2() {
        JsonObject obj = super.toJson2();
        // The name is stored without color codes.
        obj.addProperty("name", ColorUtil.stripColors(displayName));
        obj.addProperty("capital", getCapitalLand().getId());
        obj.addProperty("created", creationTime);
        obj.addProperty("tax", tax);
        obj.add("effects", effectsToJson());
        // The lands array is written only when there is more than the capital.
        if (landRoles.size() > 1) obj.add("lands", landIdsToJson());

        return obj;
    }

    @Override
    public String toString() {
        return "Nation{id=" + this.nationId + ",name=" + getName() + '}';
    }

    @Override
    protected void checkEffects() {
        // Hook from the base holder; delegates to removeExcessEffects.
        this.removeExcessEffects();
    }

    /**
     * Sends to the spy chat, then broadcasts the spy format with the same placeholders to the
     * given viewers.
     */
    private void sendSpyChat(SpyChat spyChat, Set<Player> viewers, String[] find, String[] replaceTo) {
        spyChat.send(viewers, find, replaceTo);
        broadcastMessage("nations.chat.format.spy", find, replaceTo, viewers);
    }

    @Override
    @NotNull
    public Collection getOnlineLandPlayers() {
        return getOnlineLandPlayerSet();
    }

    @Override
    @NotNull
    public BaseLevel getBaseLevel() {
        return getNationLevel();
    }

    @Override
    @NotNull
    public Collection getOnlinePlayers() {
        return getOnlinePlayerSet();
    }

    @Override
    @NotNull
    public Level getLevel() {
        return getNationLevel();
    }

    @Override
    @NotNull
    public Collection getLands() {
        return getLandSet();
    }

    @Override
    @NotNull
    public Land getCapital() {
        return getCapitalLand();
    }

    /**
     * priority is 0 for CAPITAL, 1 for LAND and 2 for VISITOR. displayName stays "undefined" until
     * loadDisplayNames runs.
     */
    public enum NationRole {
        CAPITAL(0),
        LAND(1),
        VISITOR(2);

        public final int priority;
        public String displayName = "undefined";

        NationRole(int priority) {
            this.priority = priority;
        }

        public static void loadDisplayNames() {
            for (NationRole role : values()) {
                // VISITOR is never loaded from config, so its displayName always stays
                // "undefined".
                if (role != VISITOR) {
                    role.displayName = ItemFactory.getConfig().getString("nation.role." + role.toString());
                }
            }
        }
    }
}
