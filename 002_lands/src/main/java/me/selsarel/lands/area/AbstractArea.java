package me.selsarel.lands.area;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.selsarel.lands.api.land.TaxHolder;
import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.blockutil.impl.Position;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Container;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.api.role.system.SystemFlagStates;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.flags.registry.FlagRegistryImpl;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.framework.util.ItemSerializer;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.invites.TrustInviteImpl;
import me.selsarel.lands.land.cache.LandHolder;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.rental.model.RentOffer;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.rental.model.RentedArea;
import me.selsarel.lands.rental.model.SellOffer;
import me.selsarel.lands.rental.model.SoldRental;
import me.selsarel.lands.role.impl.AbstractRole;
import me.selsarel.lands.role.impl.AbstractRoleHolder;
import me.selsarel.lands.roles.ParentRole;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.roles.Roles;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.util.SpawnUtil;
import me.selsarel.lands.util.UlidValue;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What every area of a land has: its roles and trusted players (from {@link AbstractRoleHolder}), its
 * natural flags, bans, pending invites, tax, spawn, description, icon and rental offer.
 * <p>
 * The stored JSON is read in {@link #loadPending()}, which the subclasses call at the end of their
 * constructor, because loading the roles calls back into the subclass.
 */
public abstract class AbstractArea extends AbstractRoleHolder implements LandHolder, Area, TaxHolder {

    protected ClaimedLand land;
    private final UlidValue ulid;
    private final int id;
    /**
     * True for an area that was made now, not read from storage.
     */
    private final boolean created;
    @Nullable
    private JsonObject pendingJson;
    private boolean loaded;
    private boolean deleted;

    protected final Set<NaturalFlag> naturalFlags = ConcurrentHashMap.newKeySet();
    protected final Set<UUID> bannedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Pending invites into this area, by receiver.
     */
    protected final Map<UUID, TrustInviteImpl> invites = new ConcurrentHashMap<>();
    private final Map<UUID, SystemFlagStates> systemFlagStates = new ConcurrentHashMap<>();

    @Nullable
    protected BlockPosition spawn;
    private float spawnYaw;
    private float spawnPitch;
    @Nullable
    protected RentalOfferBase rentalOffer;
    protected double tax;
    private double previousTax;
    private long taxChangeTime;
    @Nullable
    private String description;
    @Nullable
    private ItemStack icon;
    private long lastUserInteraction;

    protected AbstractArea(@NotNull ClaimedLand land, @NotNull UlidValue ulid, int id, @Nullable LandContainer container, @Nullable JsonObject json) {
        this.land = land;
        this.ulid = ulid;
        this.id = id;
        this.created = json == null;
        this.pendingJson = json;
    }

    /**
     * Reads the stored data given to the constructor, or sets up a new area: its roles, and the
     * natural flags of the configured defaults. Runs once.
     */
    protected final void loadPending() {
        JsonObject json = this.pendingJson;
        this.pendingJson = null;

        if (json == null) {
            this.loadFromJson(null);
            this.naturalFlags.addAll(getDefaultNaturalFlags());
            return;
        }

        this.loadFromJson(json.has("roles") ? json : null);
        FlagRegistryImpl registry = Lands.getPlugin().getFlagRegistry();

        if (json.has("flags")) {
            json.getAsJsonArray("flags").forEach(element -> {
                NaturalFlag flag = registry.getNatural(element.getAsString());
                if (flag != null) {
                    this.naturalFlags.add(flag);
                }
            });
        } else {
            this.naturalFlags.addAll(getDefaultNaturalFlags());
        }

        if (json.has("banned")) {
            json.getAsJsonArray("banned").forEach(element -> this.bannedPlayers.add(UUID.fromString(element.getAsString())));
        }

        if (json.has("invites") && json.get("invites").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("invites")) {
                try {
                    JsonObject object = element.getAsJsonObject();
                    UUID sender = UUID.fromString(object.get("sender").getAsString());
                    UUID receiver = UUID.fromString(object.get("receiver").getAsString());
                    long time = object.has("time") ? object.get("time").getAsLong() : System.currentTimeMillis();
                    boolean wholeLand = object.has("land") && object.get("land").getAsBoolean();
                    this.invites.put(receiver, new TrustInviteImpl(this, sender, receiver, time, wholeLand));
                } catch (RuntimeException e) {
                    LandsLogger.error("Skipping invalid invite of area " + this.ulid + ": " + element, e);
                }
            }
        }

        this.tax = json.has("tax") ? json.get("tax").getAsDouble() : 0D;
        this.previousTax = json.has("tax_prev") ? json.get("tax_prev").getAsDouble() : this.tax;
        this.taxChangeTime = json.has("tax_time") ? json.get("tax_time").getAsLong() : 0L;

        if (json.has("spawn") && json.get("spawn").isJsonObject()) {
            JsonObject spawnJson = json.getAsJsonObject("spawn");
            this.spawn = BlockPosition.fromJson(spawnJson);
            this.spawnYaw = spawnJson.has("yaw") ? spawnJson.get("yaw").getAsFloat() : 0F;
            this.spawnPitch = spawnJson.has("pitch") ? spawnJson.get("pitch").getAsFloat() : 0F;
        }

        if (json.has("description")) {
            this.description = json.get("description").getAsString();
        }

        if (json.has("icon")) {
            this.icon = ItemSerializer.deserialize(json.get("icon").getAsString());
        }

        if (json.has("rented") && json.get("rented").isJsonObject()) {
            this.rentalOffer = RentalOfferBase.fromJson(this, getLandContainer(), json.getAsJsonObject("rented"));
            if (this.rentalOffer != null) {
                Lands.getPlugin().getDatabase().addListener(this.rentalOffer);
            }
        }
    }

    private static Collection<NaturalFlag> getDefaultNaturalFlags() {
        Collection<NaturalFlag> defaults = new ArrayList<>();

        for (NaturalFlag flag : Lands.getPlugin().getFlagRegistry().getNaturalFlags()) {
            if (flag.getDefaultState()) {
                defaults.add(flag);
            }
        }

        return defaults;
    }

    /**
     * The stored form of the area. Subclasses add their own keys.
     */
    @Nullable
    public JsonObject toJson() {
        JsonObject json = this.toJsonObject();

        JsonArray flags = new JsonArray();
        this.naturalFlags.forEach(flag -> flags.add(flag.getName()));
        json.add("flags", flags);

        JsonArray banned = new JsonArray();
        this.bannedPlayers.forEach(uuid -> banned.add(uuid.toString()));
        json.add("banned", banned);

        JsonArray invites = new JsonArray();
        this.invites.values().forEach(invite -> invites.add(invite.toJson()));
        json.add("invites", invites);

        json.addProperty("tax", this.tax);
        json.addProperty("tax_prev", this.previousTax);
        json.addProperty("tax_time", this.taxChangeTime);

        if (this.spawn != null) {
            JsonObject spawnJson = this.spawn.toJson();
            spawnJson.addProperty("yaw", this.spawnYaw);
            spawnJson.addProperty("pitch", this.spawnPitch);
            json.add("spawn", spawnJson);
        }

        if (this.description != null) {
            json.addProperty("description", this.description);
        }

        if (this.icon != null) {
            json.addProperty("icon", ItemSerializer.serialize(this.icon));
        }

        if (this.rentalOffer != null) {
            json.add("rented", this.rentalOffer.toJson());
        }

        return json;
    }

    public boolean isCreated() {
        return created;
    }

    public void markLoaded() {
        this.loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLand(@NotNull ClaimedLand land) {
        this.land = land;
    }

    // identity

    @NotNull
    @Override
    public final UlidValue getUlid() {
        return ulid;
    }

    @NotNull
    public final UlidValue getAreaUlid() {
        return ulid;
    }

    public final int getId() {
        return id;
    }

    /**
     * The area's number within its land, e.g. for rental keys.
     */
    @NotNull
    public final Integer getAreaId() {
        return id;
    }

    @NotNull
    @Override
    public ClaimedLand getParent() {
        return land;
    }

    @NotNull
    public ClaimedLand getLand() {
        return getParent();
    }

    @NotNull
    public ClaimedLand getOwningLand() {
        return getParent();
    }

    @NotNull
    @Override
    public AbstractArea getSettings() {
        return this;
    }

    @Nullable
    public NationImpl getNation() {
        return land.getNation();
    }

    /**
     * Orders the default area first, then the other areas by name.
     */
    public static int compare(@NotNull AbstractArea a, @NotNull AbstractArea b) {
        if (a.isDefault() != b.isDefault()) {
            return a.isDefault() ? -1 : 1;
        }

        return a.getName().compareToIgnoreCase(b.getName());
    }

    // what the subclasses provide

    @Nullable
    public abstract LandContainer getLandContainer();

    public abstract AbstractLandBlock getLandBlock(Block block);

    public abstract AbstractLandBlock getLandBlock(Material type, World world, int x, int y, int z);

    public abstract boolean contains(int x, int y, int z);

    public abstract boolean isDefault();

    public abstract boolean isSetup();

    @NotNull
    public abstract String getColorName(@Nullable CommandSender sender);

    @NotNull
    @Override
    public abstract String getName();

    public abstract boolean setName(@NotNull String name);

    @Nullable
    public abstract World getWorld();

    /**
     * Called after the rental offer or the tenant changed.
     */
    protected abstract void onRentalChanged();

    /**
     * The container the area is kept in; the same as {@link #getLandContainer()}.
     */
    @Nullable
    public final LandContainer createRoleConfig() {
        return getLandContainer();
    }

    @Nullable
    public final AbstractLandBlock getAreaAt(Block block) {
        return getLandBlock(block);
    }

    @Nullable
    public Container getContainer() {
        return getLandContainer();
    }

    public boolean isCustomArea() {
        return !isDefault();
    }

    public boolean isPrimary() {
        return isDefault();
    }

    public boolean contains(@NotNull Location location) {
        World world = getWorld();
        return world != null && world.equals(location.getWorld()) && contains(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * The number of blocks the area covers: the land's claimed chunks for the default area, the
     * volume of the bounds otherwise.
     */
    public long getBlockCount() {
        if (isDefault()) {
            return (long) land.getClaimedChunkCount() * 16L * 16L;
        }

        me.selsarel.lands.api.blockworks.BoundingBox box = getBoundingBox();
        return box == null ? 0L : box.getVolume();
    }

    @Nullable
    public abstract me.selsarel.lands.api.blockworks.BoundingBox getBoundingBox();

    /**
     * Whether the other area belongs to the same land. Wilderness (null) is unrelated.
     */
    public boolean isRelatedArea(@Nullable AbstractArea other) {
        return other != null && other.getParent().equals(this.getParent());
    }

    /**
     * Whether something coming from the other area (e.g. a dispensed item or flowing water) may
     * enter this area: from this land, or from an area whose land trusts this area's owner.
     */
    public boolean acceptsFrom(@Nullable AbstractArea from) {
        if (from == null) {
            return false;
        }

        return isRelatedArea(from) || from.getParent().isTrusted(getOwnerUID());
    }

    // existence and deletion

    /**
     * Deletes the area without a player to tell.
     */
    @Override
    @NotNull
    public java.util.concurrent.CompletableFuture<Void> delete() {
        this.delete((LandPlayerBase) null);
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    public boolean exists() {
        return !deleted && land.exists();
    }

    /**
     * Removes the rental offer and every ban and invite of the area. Subclasses take the area out
     * of its land.
     *
     * @return true if the area was deleted
     */
    public boolean delete(@Nullable LandPlayerBase landPlayer) {
        this.setRentalOffer(null, false, true, false, false);
        this.bannedPlayers.clear();
        new ArrayList<>(this.invites.values()).forEach(AbstractInvite::removeInvite);
        this.deleted = true;
        this.setSaveChange();
        return true;
    }

    /**
     * Takes the rental offer off the area; the same as {@link #setRentalOffer} with the same
     * arguments.
     */
    public void deleteArea(@Nullable RentalOfferBase offer, boolean save, boolean removeSign, boolean keepTenant, boolean notify) {
        setRentalOffer(offer, save, removeSign, keepTenant, notify);
    }

    // flags

    @NotNull
    public Set<NaturalFlag> getNaturalFlags() {
        return Collections.unmodifiableSet(naturalFlags);
    }

    @NotNull
    public AbstractArea getFlags() {
        return this;
    }

    public boolean hasNaturalFlag(@NotNull NaturalFlag flag) {
        return naturalFlags.contains(flag);
    }

    public boolean hasFlag(@NotNull NaturalFlag flag) {
        return hasNaturalFlag(flag);
    }

    public void setNaturalFlag(@NotNull NaturalFlag flag) {
        if (naturalFlags.add(flag)) {
            setSaveChange();
        }
    }

    /**
     * @return the new state of the flag
     */
    public boolean toggleNaturalFlag(@NotNull NaturalFlag flag) {
        boolean enabled;

        if (naturalFlags.remove(flag)) {
            enabled = false;
        } else {
            naturalFlags.add(flag);
            enabled = true;
        }

        setSaveChange();
        return enabled;
    }

    /**
     * Toggles a natural flag, marking the change as made by a player when asked.
     */
    public boolean toggleFlag(@NotNull NaturalFlag flag, boolean userInteraction) {
        boolean state = toggleNaturalFlag(flag);

        if (userInteraction) {
            setUserInteractionChange();
        }

        return state;
    }

    /**
     * Sets a natural flag on or off; for a role flag, every role the flag's update rule accepts
     * gets it or loses it.
     */
    public void setFlag(@NotNull Flag<?> flag, boolean value) {
        if (flag instanceof NaturalFlag) {
            NaturalFlag natural = (NaturalFlag) flag;

            if (value ? naturalFlags.add(natural) : naturalFlags.remove(natural)) {
                setSaveChange();
            }
        } else if (flag instanceof RoleFlag) {
            RoleFlag roleFlag = (RoleFlag) flag;

            for (AbstractRole role : getRoles3()) {
                if (roleFlag.getUpdatePredicate().test(role)) {
                    role.setFlag(roleFlag, value);
                }
            }

            setSaveChange();
        }
    }

    /**
     * Sets one flag back to its default (as the land's resetFlag does): a natural flag to its
     * default state, a role flag in every role to that role's default from roles.yml.
     */
    public void updateFlag(@Nullable Flag<?> flag) {
        if (flag == null) {
            return;
        }

        if (flag instanceof NaturalFlag) {
            if (((NaturalFlag) flag).getDefaultState()) {
                setNaturalFlag((NaturalFlag) flag);
            } else if (naturalFlags.remove(flag)) {
                setSaveChange();
            }
        } else if (flag instanceof RoleFlag) {
            for (AbstractRole role : getRoles3()) {
                role.resetFlagToDefault((RoleFlag) flag);
            }

            setSaveChange();
        }
    }

    /**
     * Resets the natural flags and every role's flags to their defaults.
     */
    public void resetFlags() {
        naturalFlags.clear();
        naturalFlags.addAll(getDefaultNaturalFlags());

        for (AbstractRole role : getRoles3()) {
            role.resetFlagsToDefault();
        }

        setSaveChange();
    }

    /**
     * Resets the flags to the defaults, as an admin does for all lands.
     */
    public void applyAdminDefaults() {
        resetFlags();
    }

    /**
     * Resets the flags and the tax to the defaults.
     */
    public void restoreDefaults() {
        resetFlags();
        setTax(0D);
    }

    // system flag states of players

    public void setSystemFlagStates(@NotNull LandPlayer player, @NotNull SystemFlagStates states) {
        systemFlagStates.put(player.getUID(), states);

        if (player instanceof LandPlayerBase) {
            ((LandPlayerBase) player).addSystemFlagLand(land);
        }
    }

    public void removeSystemFlagStates(@NotNull UUID uuid) {
        systemFlagStates.remove(uuid);
    }

    // roles

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public Collection<TaxPayingRole> getRoles3() {
        return (Collection<TaxPayingRole>) super.getRoles3();
    }

    @NotNull
    public Collection<TaxPayingRole> getRoles() {
        return getRoles3();
    }

    @NotNull
    public TaxPayingRole getRole(@NotNull UUID uuid) {
        return (TaxPayingRole) getRoleOfPlayer(uuid);
    }

    @NotNull
    public TaxPayingRole getPlayerRole(@NotNull UUID uuid) {
        return getRole(uuid);
    }

    @Override
    public TaxPayingRole getMemberOf(UUID uuid) {
        return getRole(uuid);
    }

    @Nullable
    public TaxPayingRole getRole(@NotNull RoleType type) {
        return (TaxPayingRole) getUniqueRole(type);
    }

    @Nullable
    public TaxPayingRole getRoleOfType(@NotNull RoleType type) {
        return getRole(type);
    }

    @Nullable
    public TaxPayingRole getRoleOf(@NotNull RoleType type) {
        return getRole(type);
    }

    @Nullable
    public TaxPayingRole getRole(@NotNull UlidValue ulid) {
        return (TaxPayingRole) getRoleByUlid(ulid);
    }

    /**
     * The role with the given name, compared like command names (without spaces, colours or case).
     */
    @Nullable
    @Override
    public TaxPayingRole getRoleByName(@NotNull String name) {
        return (TaxPayingRole) getRoleByCmdName(name);
    }

    /**
     * This area's copy of a role of the land's default area.
     */
    @Nullable
    public TaxPayingRole getRoleByParent(@NotNull ParentRole parent) {
        for (TaxPayingRole role : getRoles3()) {
            if (parent.equals(role.getParent())) {
                return role;
            }
        }

        return null;
    }

    /**
     * The role players get when they are trusted without a role.
     */
    @NotNull
    public TaxPayingRole getDefaultRole() {
        return (TaxPayingRole) getEntryRole2();
    }

    @NotNull
    public TaxPayingRole getNormalRole() {
        return getDefaultRole();
    }

    public int nextPriority() {
        return nextLowerFreePriority();
    }

    public boolean isRoleEnabled(@NotNull RoleType type) {
        return Lands.getPlugin().getRolesConfig().isEnabled(type);
    }

    /**
     * Adds the role of roles.yml to the area, unless the area already has a role of that name.
     */
    public void addRole(@NotNull Roles.RoleConfig config) {
        if (isRoleNameTaken(config.getName())) {
            return;
        }

        config.createRole(this, nextFreeRoleId());
        setSaveChange();
    }

    /**
     * Gives the area the role of the nation's members, if it has none yet.
     */
    public void addRole(@NotNull NationImpl nation) {
        if (getUniqueRole(RoleType.NATION) != null) {
            return;
        }

        newRole(RoleType.NATION, nation.getName()).changeType(RoleType.NATION);
    }

    public void setNation(@NotNull NationImpl nation) {
        addRole(nation);
    }

    /**
     * Removes the nation role; its players fall back to a lower role.
     */
    public void clearNation() {
        AbstractRole role = getUniqueRole(RoleType.NATION);

        if (role != null) {
            deleteRole(role, true);
        }
    }

    @NotNull
    @Override
    public String getHolderTitle(@Nullable LandPlayerBase player) {
        return getColorName(player == null ? null : player.getPlayer());
    }

    @Override
    public RoleFlag getEditRolesFlag() {
        return Flags.SETTING_EDIT_ROLE;
    }

    @Override
    public void initRoles(boolean reset) {
        if (getUniqueRole(RoleType.VISITOR) == null) {
            newRole(RoleType.VISITOR, "Visitor").changeType(RoleType.VISITOR);
        }
    }

    // trusted players

    @NotNull
    public Set<UUID> getTrustedUUIDs() {
        return getTrustedUIDs();
    }

    /**
     * The trusted players with their roles.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public Map<UUID, TaxPayingRole> getTrustedPlayers() {
        return (Map<UUID, TaxPayingRole>) (Map<UUID, ?>) getTrustedMap();
    }

    @Override
    public void setPlayerSettings(UUID uuid, UlidValue roleUlid) {
        AbstractRole role = getRoleByUlid(roleUlid);

        if (role != null) {
            setRole2(uuid, role, false);
        }
    }

    public void setRoleCount(@NotNull UUID uuid, int priority) {
        AbstractRole role = getRoleByPriority(priority);

        if (role != null && isTrusted(uuid)) {
            setRole2(uuid, role, false);
        }
    }

    @Override
    public boolean hasRoleFlag3(UUID uuid, RoleFlag roleFlag) {
        return hasRoleFlag(uuid, roleFlag);
    }

    /**
     * Whether the player's role in this area has the flag. System flag states of the player come
     * first.
     */
    public boolean hasRoleFlag(@NotNull UUID uuid, @NotNull RoleFlag flag) {
        SystemFlagStates states = systemFlagStates.get(uuid);

        if (states != null) {
            Boolean state = states.getState(flag);

            if (state != null) {
                return state;
            }
        }

        AbstractRole role = getRoleOfPlayer(uuid);
        return role != null && role.hasFlag(flag);
    }

    public boolean hasRoleFlagWithRoles(@NotNull UUID uuid, @NotNull RoleFlag flag) {
        return hasRoleFlag(uuid, flag);
    }

    /**
     * Like {@link #hasRoleFlag(UUID, RoleFlag)}, but a player with the flag's bypass permission
     * always passes, and a refused player is told so when notify is set.
     */
    @Override
    public boolean hasRoleFlag2(LandPlayerBase player, RoleFlag flag, boolean notify) {
        return checkRoleFlag(player, flag, null, notify);
    }

    public boolean hasRoleFlag(@NotNull LandPlayerBase player, @NotNull RoleFlag flag, boolean notify) {
        return checkRoleFlag(player, flag, null, notify);
    }

    public boolean hasRoleFlag(@NotNull LandPlayerBase player, @NotNull RoleFlag flag, @Nullable Material material, boolean notify) {
        return checkRoleFlag(player, flag, material, notify);
    }

    public boolean hasFlag(@NotNull LandPlayerBase player, @NotNull RoleFlag flag, boolean notify) {
        return checkRoleFlag(player, flag, null, notify);
    }

    public boolean hasFlagAccess(@NotNull LandPlayerBase player, @NotNull RoleFlag flag, boolean notify) {
        return checkRoleFlag(player, flag, null, notify);
    }

    public boolean checkFlag(@NotNull LandPlayerBase player, @NotNull RoleFlag flag, @Nullable Material material, boolean notify) {
        return checkRoleFlag(player, flag, material, notify);
    }

    /**
     * The check behind every role flag test of a player: the bypass permission of the flag, then
     * the war's flags for an enemy in a war of the land, else the player's role in this area.
     *
     * @param material the block the action concerns, used in the denial message
     */
    public boolean checkRoleFlag(@NotNull LandPlayerBase player, @NotNull RoleFlag flag, @Nullable Material material, boolean notify) {
        String bypass = flag.getBypassPermission();

        if (bypass != null && player.hasPermission(bypass)) {
            return true;
        }

        // An enemy in a war of this land acts here by the war's flags, not by a role.
        me.selsarel.lands.api.war.War war = land.getWar();
        if (war != null && player.isInWar(war) && war.getTeam(player) != war.getTeam(land)) {
            return war.hasFlag(land, player, flag, material, notify);
        }

        if (hasRoleFlag(player.getUID(), flag)) {
            return true;
        }

        if (notify) {
            flag.sendDenied(player, this);
        }

        return false;
    }

    /**
     * Whether the player may enter: not banned, and allowed by the enter flag.
     */
    public boolean canEnter(@NotNull LandPlayer player, boolean notify) {
        UUID uuid = player.getUID();

        if (isBanned(uuid) && !(player instanceof LandPlayerBase && ((LandPlayerBase) player).hasPermission("lands.bypass.ban"))) {
            if (notify) {
                player.sendMessage("noaccess.banned", new String[]{"{land}", "{area}"}, new String[]{land.getColorName(), getColorName()});
            }

            return false;
        }

        if (player instanceof LandPlayerBase) {
            return checkRoleFlag((LandPlayerBase) player, Flags.LAND_ENTER, null, notify);
        }

        return hasRoleFlag(uuid, Flags.LAND_ENTER);
    }

    public boolean canFly(@NotNull LandPlayerBase player, boolean notify) {
        return checkRoleFlag(player, Flags.FLY, null, notify);
    }

    /**
     * Whether the attacker may hurt the victim here: both need the attack flag, and with war
     * checks, players of lands at war with each other may always fight.
     */
    public boolean canAttack(@NotNull LandPlayerBase attacker, @NotNull LandPlayerBase victim, boolean ignoreWar, boolean notify) {
        if (!ignoreWar && attacker.isInWar() && victim.isInWar()) {
            for (me.selsarel.lands.api.war.War war : attacker.getWars()) {
                if (victim.isInWar(war) && war.getTeam(attacker) != war.getTeam(victim)) {
                    return true;
                }
            }
        }

        if (!checkRoleFlag(attacker, Flags.ATTACK_PLAYER, null, notify)) {
            return false;
        }

        if (!hasRoleFlag(victim.getUID(), Flags.ATTACK_PLAYER) && !victim.hasPermission(Flags.ATTACK_PLAYER.getBypassPermission())) {
            if (notify) {
                attacker.sendMessage("noaccess.combat.victim", new String[]{"{land}"}, new String[]{land.getColorName()});
            }

            return false;
        }

        return true;
    }

    /**
     * Whether the player may change the area's settings.
     */
    @Override
    public boolean canEdit(LandPlayerBase landPlayer) {
        return landPlayer.canEditAnyLand() || hasRoleFlag(landPlayer.getUID(), Flags.SETTING_EDIT_LAND);
    }

    public boolean canManage(@Nullable Player player) {
        if (player == null) {
            return false;
        }

        return player.hasPermission("lands.admin.land_edit") || hasRoleFlag(player.getUniqueId(), Flags.SETTING_EDIT_LAND);
    }

    public boolean hasAccess(@Nullable Player player) {
        return player != null && (isTrusted(player.getUniqueId()) || player.hasPermission("lands.admin.land_edit"));
    }

    /**
     * Whether the player may give the area bounds: it has none yet and the player may assign
     * areas in the land.
     */
    public boolean canAssign(@NotNull LandPlayerBase player) {
        return !isDefault() && !isSetup() && land.hasRoleFlag2(player, Flags.AREA_ASSIGN, false);
    }

    // bans

    @NotNull
    public Set<UUID> getBannedPlayers() {
        return Collections.unmodifiableSet(bannedPlayers);
    }

    @Override
    public boolean isBanned(UUID uuid) {
        return bannedPlayers.contains(uuid);
    }

    @Override
    public boolean banPlayer(UUID uuid) {
        if (bannedPlayers.add(uuid)) {
            setSaveChange();
            return true;
        }

        return false;
    }

    @Override
    public void unbanPlayer(UUID uuid) {
        if (bannedPlayers.remove(uuid)) {
            setSaveChange();
        }
    }

    /**
     * Bans the player from the area and, if they are in it, sends them out of it.
     */
    public boolean banFromArea(@NotNull UUID uuid, @Nullable Player player) {
        boolean banned = banPlayer(uuid);

        if (player != null && contains(player.getLocation())) {
            player.teleport(player.getWorld().getSpawnLocation());
        }

        return banned;
    }

    /**
     * Untrusts the player if trusted, bans them and sends them out of the area.
     *
     * @return whether the player was trusted before
     */
    public boolean banAndEvict(@NotNull UUID uuid, @Nullable LandPlayerBase player) {
        boolean wasTrusted = isTrusted(uuid);

        if (wasTrusted) {
            untrustPlayer(uuid);
        }

        banFromArea(uuid, player == null ? Bukkit.getPlayer(uuid) : player.getPlayer());
        return wasTrusted;
    }

    // invites

    @NotNull
    @Override
    public Collection<TrustInviteImpl> getRoles2() {
        return getInvites();
    }

    @NotNull
    public Collection<TrustInviteImpl> getInvites() {
        return Collections.unmodifiableCollection(invites.values());
    }

    @Nullable
    public TrustInviteImpl getInvite(@NotNull UUID receiver) {
        return invites.get(receiver);
    }

    @Override
    public AbstractInvite getMember(UUID uuid) {
        return getInvite(uuid);
    }

    /**
     * Adds an invite into this area.
     */
    @Override
    public void setLocked(TrustInviteImpl invite, boolean saveChange) {
        invites.put(invite.getReceiver(), invite);

        if (saveChange) {
            setSaveChange();
        }
    }

    public void addInvite(@NotNull TrustInviteImpl invite, boolean saveChange) {
        setLocked(invite, saveChange);
    }

    /**
     * Drops the invite of the player.
     */
    @Override
    public void clearPlayer(UUID uuid) {
        if (invites.remove(uuid) != null) {
            setSaveChange();
        }
    }

    // tax

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        if (this.tax != tax) {
            this.tax = tax;
            setSaveChange();
        }
    }

    public double getPreviousTax() {
        return previousTax;
    }

    /**
     * When the tax was last changed, in milliseconds.
     */
    public long getTaxChangeTime() {
        return taxChangeTime;
    }

    /**
     * Records a change of the tax made now, away from the given previous value.
     */
    public void setTaxTime(double previousTax) {
        this.previousTax = previousTax;
        this.taxChangeTime = System.currentTimeMillis();
        setSaveChange();
    }

    /**
     * The tax one cycle brings in: the area's tax for each trusted player whose role pays taxes.
     *
     * @param filter    a role or a player UUID to count alone, or null for all
     * @param previous  whether to count with the tax before the last change
     * @param subAreas  for the default area, whether the land's other areas are added
     */
    @Override
    public double getEstimatedTaxRevenue(@Nullable Object filter, boolean previous, boolean subAreas) {
        double perPlayer = previous ? previousTax : tax;
        double total = 0D;

        for (Map.Entry<UUID, AbstractRole> entry : getTrustedMap().entrySet()) {
            AbstractRole role = entry.getValue();

            if (!(role instanceof TaxPayingRole) || !((TaxPayingRole) role).getTaxes()) {
                continue;
            }

            if (filter instanceof AbstractRole && !filter.equals(role)) {
                continue;
            }

            if (filter instanceof UUID && !filter.equals(entry.getKey())) {
                continue;
            }

            total += perPlayer;
        }

        if (subAreas && isDefault()) {
            for (AbstractArea area : land.getAreas()) {
                if (!area.isDefault()) {
                    total += area.getEstimatedTaxRevenue(filter, previous, false);
                }
            }
        }

        return total;
    }

    // spawn

    public boolean hasSpawn() {
        return spawn != null;
    }

    /**
     * The spawn position: the middle of the spawn block.
     */
    @Nullable
    public Position getSpawn() {
        if (spawn == null) {
            return null;
        }

        return new Position(spawn.getWorld(), spawn.x + 0.5D, spawn.y, spawn.z + 0.5D, spawnYaw, spawnPitch);
    }

    public void setSpawn(@Nullable Position position) {
        if (position == null) {
            this.spawn = null;
            this.spawnYaw = 0F;
            this.spawnPitch = 0F;
        } else {
            this.spawn = new BlockPosition(position.getWorld(), position.getBlockX(), position.getBlockY(), position.getBlockZ());
            this.spawnYaw = position.getYaw();
            this.spawnPitch = position.getPitch();
        }

        setSaveChange();
    }

    /**
     * Whether the player may teleport to the area's spawn.
     */
    @NotNull
    public SpawnUtil.SpawnStatus checkSpawnTeleport(@NotNull LandPlayerBase player) {
        if (spawn == null) {
            return SpawnUtil.SpawnStatus.NO_SPAWN_SET;
        }

        if (!canEnter(player, false)) {
            return SpawnUtil.SpawnStatus.NOT_ALLOWED_ENTER;
        }

        if (!checkRoleFlag(player, Flags.SPAWN_TELEPORT, null, false)) {
            return SpawnUtil.SpawnStatus.NOT_ALLOWED;
        }

        return SpawnUtil.SpawnStatus.SUCCESS;
    }

    // description and icon

    @NotNull
    public String getDescription(@Nullable CommandSender sender) {
        return description == null ? "" : ChatColor.translateAlternateColorCodes('&', description);
    }

    public void setDescription(@NotNull String description) {
        this.description = description;
        setSaveChange();
    }

    /**
     * The icon set for the area, or the land's icon.
     */
    @NotNull
    public ItemStack getDefaultIcon() {
        if (icon != null) {
            return icon.clone();
        }

        return land.getIcon();
    }

    public void setIcon(@Nullable ItemStack icon) {
        this.icon = icon == null ? null : icon.clone();
        setSaveChange();
    }

    /**
     * Marks a change a player made in a menu, so it is saved.
     */
    public void setUserInteractionChange() {
        this.lastUserInteraction = System.currentTimeMillis();
        setSaveChange();
    }

    // rental

    @Nullable
    public RentalOfferBase getRentalOffer() {
        return rentalOffer;
    }

    @Nullable
    public RentalOfferBase getRentalOffer2() {
        return rentalOffer;
    }

    public boolean hasRent() {
        return rentalOffer != null;
    }

    public boolean isForRent() {
        return rentalOffer != null && rentalOffer.getType() == RentalType.RENT;
    }

    public boolean isRented() {
        return rentalOffer != null && rentalOffer.getType() == RentalType.RENTED;
    }

    /**
     * Whether the area is owned through an offer: rented or sold to its tenant.
     */
    public boolean isOwnedByOffer() {
        return rentalOffer != null && (rentalOffer.getType() == RentalType.RENTED || rentalOffer.getType() == RentalType.SOLD);
    }

    /**
     * The player who rents or bought the area: the holder of the tenant role.
     */
    @Nullable
    public UUID getTenant() {
        for (Map.Entry<UUID, AbstractRole> entry : getTrustedMap().entrySet()) {
            if (entry.getValue().getType() == RoleType.TENANT) {
                return entry.getKey();
            }
        }

        return null;
    }

    public boolean isTenant(@NotNull UUID uuid) {
        return uuid.equals(getTenant());
    }

    public boolean isTenantOrOwner(@NotNull UUID uuid) {
        return isTenant(uuid) || uuid.equals(getOwnerUID());
    }

    @NotNull
    public String getTenantName() {
        UUID tenant = getTenant();
        return tenant == null ? "-" : LandsLogger.getInstance().getNameCache().getName(tenant);
    }

    /**
     * The name of the tenant if the area is owned through an offer, else of the land's owner.
     */
    @NotNull
    public String getOwnerName() {
        UUID tenant = isOwnedByOffer() ? getTenant() : null;
        return LandsLogger.getInstance().getNameCache().getName(tenant == null ? getOwnerUID() : tenant);
    }

    /**
     * Makes the player the tenant: they get the tenant role, and the previous tenant is
     * untrusted.
     *
     * @param save   whether the change is saved
     * @param notify whether the new tenant is told the terms of the offer
     */
    public void setTenant(@Nullable LandPlayerBase player, boolean save, boolean notify) {
        UUID old = getTenant();

        if (old != null && (player == null || !old.equals(player.getUID()))) {
            getTrustedMap().remove(old);
        }

        if (player != null) {
            AbstractRole tenantRole = getUniqueRole(RoleType.TENANT);

            if (tenantRole == null) {
                tenantRole = newRole(RoleType.TENANT, "Tenant");
                tenantRole.changeType(RoleType.TENANT);
            }

            getTrustedMap().put(player.getUID(), tenantRole);

            if (notify && rentalOffer != null) {
                rentalOffer.sendInfo(player);
            }
        }

        if (save) {
            setSaveChange();
        }
    }

    /**
     * Sets or removes the rental offer.
     *
     * @param offer      the new offer, or null to remove it
     * @param save       whether the change is saved
     * @param removeSign whether the sign of the old offer is removed
     * @param keepTenant whether the tenant keeps their role
     * @param notify     whether the tenant is told
     */
    public void setRentalOffer(@Nullable RentalOfferBase offer, boolean save, boolean removeSign, boolean keepTenant, boolean notify) {
        RentalOfferBase old = this.rentalOffer;
        this.rentalOffer = offer;
        // The storage lists the offers of all areas, for the offer task and the rentables menu.
        Lands.getPlugin().getDatabase().getListeners().remove(old);
        if (offer != null) {
            Lands.getPlugin().getDatabase().addListener(offer);
        }

        if (old != null && removeSign && (offer == null || !old.getWorldName().equals(offer.getWorldName()))) {
            me.selsarel.lands.rental.model.RentSign sign = old.getRental();

            if (sign != null) {
                sign.deleteData();
            }
        }

        if (!keepTenant) {
            UUID tenant = getTenant();

            if (tenant != null) {
                getTrustedMap().remove(tenant);

                if (notify) {
                    LandPlayerBase player = Lands.getPlugin().getDatabase().getPlayerData(tenant);

                    if (player != null) {
                        player.sendMessage("rent.removed", new String[]{"{land}", "{area}"}, new String[]{land.getColorName(), getColorName()});
                    }
                }
            }
        }

        if (offer != null) {
            offer.refreshRental();
        }

        onRentalChanged();

        if (save) {
            setSaveChange();
        }
    }

    /**
     * Gives the area to a new owner through an offer: the offer is set and the player becomes the
     * tenant.
     *
     * @param removeOtherOffers whether the land's other areas drop their offers to this player
     */
    public void setRentalOwner(@Nullable LandPlayerBase newOwner, @Nullable RentalOfferBase offer, boolean removeOtherOffers) {
        setRentalOffer(offer, false, false, newOwner != null, false);
        setTenant(newOwner, false, newOwner != null);

        if (removeOtherOffers && newOwner != null) {
            for (AbstractArea area : land.getAreas()) {
                if (!area.equals(this) && newOwner.getUID().equals(area.getTenant())) {
                    area.setRentalOffer(null, true, true, false, false);
                }
            }
        }

        setSaveChange();
    }

    /**
     * Puts up the offer the player made (on a rent or sell sign) in place of the area's offer. The
     * tenant, unless they made it themselves, is told when they lose the area.
     *
     * @param keepTenant whether a tenant of the area keeps their role
     */
    public void setRentalOffer(@NotNull LandPlayerBase player, @Nullable RentalOfferBase offer, boolean keepTenant) {
        setRentalOffer(offer, true, true, keepTenant, !player.getUID().equals(getTenant()));
    }

    /**
     * Lets the player take the area's rental offer: a rent offer becomes a rented area, a sell
     * offer a sold one, paid from the player's money.
     *
     * @return whether the player is now the tenant
     */
    public boolean tryRent(@NotNull LandPlayerBase player) {
        RentalOfferBase offer = this.rentalOffer;

        if (offer == null || isOwnedByOffer()) {
            return false;
        }

        if (isTrusted(player.getUID()) || isBanned(player.getUID())) {
            player.sendMessage("rent.not-allowed", new String[]{"{area}"}, new String[]{getColorName()});
            return false;
        }

        RentalOfferBase taken;
        double cost;

        if (offer instanceof RentOffer) {
            taken = ((RentOffer) offer).toFreeOffer();
            cost = ((RentOffer) offer).getCost();
        } else if (offer instanceof SellOffer) {
            taken = new SoldRental((SellOffer) offer);
            cost = ((SellOffer) offer).getCost();
        } else {
            return false;
        }

        // the money goes to the land's bank, or to its owner when rent is not paid to banks
        if (player.getPlayer() == null || !EconomyUtils.payRent(player, cost, Bukkit.getOfflinePlayer(land.getOwnerUID()), land)) {
            return false;
        }

        setRentalOwner(player, taken, true);
        return true;
    }

    /**
     * Checks, without changing anything, whether {@link #tryRemove} would end the rental: the
     * area must be rented or sold (with remove, an open offer is enough), and a player other than
     * the tenant needs edit rights unless force is set.
     *
     * @param player the player who asks; null checks the area alone
     * @return a success, or the failure tryRemove would give
     */
    @NotNull
    public LandResult<Boolean> validateRental(@Nullable LandPlayerBase player, boolean remove, boolean force) {
        if (this.rentalOffer == null || !remove && !isOwnedByOffer()) {
            return new LandResult<>(ResultType.FAILURE, "rent.not-rented", new String[]{"{area}"}, new String[]{getColorName()}, false);
        }

        if (player != null && !force && !player.getUID().equals(getTenant()) && !canEdit(player)) {
            return new LandResult<>(ResultType.FAILURE, "rent.remove.not-allowed", new String[]{"{area}"}, new String[]{getColorName()}, false);
        }

        return new LandResult<>(ResultType.SUCCESS, null, null, null, true);
    }

    /**
     * Ends the rental of the area: the tenant loses the area and, with remove, the offer is taken
     * away too; otherwise the area is offered again.
     *
     * @param player the player who asks, told about the result; null when it runs on its own
     * @return the result, whether the tenant was removed
     */
    @NotNull
    public LandResult<Boolean> tryRemove(@Nullable LandPlayerBase player, boolean remove, boolean force) {
        LandResult<Boolean> check = validateRental(player, remove, force);

        if (!check.isSuccess()) {
            return check;
        }

        RentalOfferBase offer = this.rentalOffer;
        RentalOfferBase next = null;

        if (!remove) {
            if (offer instanceof RentedArea) {
                next = ((RentedArea) offer).toAvailable();
            } else if (offer instanceof SoldRental) {
                next = ((SoldRental) offer).toSellOffer();
            }
        }

        setRentalOffer(next, true, remove, false, true);
        return new LandResult<>(ResultType.SUCCESS, "rent.remove.success", new String[]{"{area}"}, new String[]{getColorName()}, true);
    }

    /**
     * An area is saved with its land, never on its own at shutdown.
     */
    @Override
    public boolean forceSaveOnShutdown() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{land=" + land + ",ulid=" + ulid + ",id=" + id + "}";
    }

    @Override
    public int hashCode() {
        return ulid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AbstractArea && ((AbstractArea) obj).ulid.equals(ulid);
    }
}
