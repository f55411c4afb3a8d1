/*
 * Models a claimed land: its members, bank balance, title, spawn, storage inventory, permission
 * limits and boss bars, plus one container per world holding claimed chunks and placed sub-areas.
 * A default area holds the land-wide owner, roles and flags. Land-wide operations such as
 * trusting, banning, flag updates and tax estimates loop over getAreas, which lists the default
 * area first and then every container's areas. PERSISTER reads a land from a storage or Redis row,
 * and toJsonExtended writes it under the same column names. setBalance and deleteLand publish
 * their changes over Redis so other servers can mirror them. The stored nation is linked only in
 * init, at stage INIT or through load at stage ALL, because nations may not exist yet when the
 * land is built.
 */
package me.selsarel.lands.area;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.util.internal.ConcurrentSet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import me.selsarel.lands.Lands;
import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.impl.invite.LandNationInvite;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.impl.membershiprequest.BaseMemberShipRequest;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.events.ChunkDeleteEvent;
import me.selsarel.lands.api.events.LandChatEvent;
import me.selsarel.lands.api.events.LandDeleteEvent;
import me.selsarel.lands.api.events.LandRenameEvent;
import me.selsarel.lands.api.events.land.DeleteReason;
import me.selsarel.lands.api.events.land.LandConvertEvent;
import me.selsarel.lands.api.events.land.bank.LandBankBalanceChangedEvent;
import me.selsarel.lands.api.exceptions.LandAlreadyInNationException;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.framework.exceptions.IllegalUntrustException;
import me.selsarel.lands.api.framework.exceptions.NameAlreadyTakenException;
import me.selsarel.lands.api.framework.exceptions.OwnerUntrustException;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.framework.player.PlayerData;
import me.selsarel.lands.api.framework.utils.Checks;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.items.ItemType;
import me.selsarel.lands.api.land.Area;
import me.selsarel.lands.api.land.Container;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.LandArea;
import me.selsarel.lands.api.land.LandCategory;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.land.block.removalreason.LandBlockRemovalReason;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.levels.Level;
import me.selsarel.lands.api.levels.attribute.LevelAttribute;
import me.selsarel.lands.api.levels.attribute.impl.ChunksAttribute;
import me.selsarel.lands.api.levels.attribute.impl.UpkeepAttribute;
import me.selsarel.lands.api.levels.requirement.CachedRequirement;
import me.selsarel.lands.api.memberholder.HolderType;
import me.selsarel.lands.api.memberholder.MemberHolder;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.api.nation.invite.NationInvite;
import me.selsarel.lands.api.player.LandPlayer;
import me.selsarel.lands.api.player.TrustedPlayer;
import me.selsarel.lands.api.role.enums.RoleType;
import me.selsarel.lands.api.role.system.SystemFlagStates;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.area.model.ChunkAreaIndex;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.framework.format.NumberFormatter;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.event.land.LandDeleteData;
import me.selsarel.lands.data.model.Loadable;
import me.selsarel.lands.framework.cache.sync.serialization.HolderSerializer;
import me.selsarel.lands.framework.persistence.serialize.row.result.ResultRow;
import me.selsarel.lands.framework.result.types.LandResult;
import me.selsarel.lands.framework.result.types.ResultType;
import me.selsarel.lands.framework.persistence.serialize.row.result.source.LoadSource;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.framework.util.ItemSerializer;
import me.selsarel.lands.framework.util.ItemUtil;
import me.selsarel.lands.internal.display.bossbar.group.BossBarGroup;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.invites.TrustInviteImpl;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.land.cache.block.MainBlock;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.levels.AbstractLevel;
import me.selsarel.lands.levels.LandLevel;
import me.selsarel.lands.map.QueuedAction;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.roles.TaxPayingRole;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.settings.WebMap;
import me.selsarel.lands.sync.event.EventKey;
import me.selsarel.lands.sync.event.land.LandBalanceData;
import me.selsarel.lands.util.ChunkCosts;
import me.selsarel.lands.util.EconomyUtils;
import me.selsarel.lands.util.ItemUtils;
import me.selsarel.lands.util.SpawnUtil;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.visualization.ChunkVisualization;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClaimedLand extends AbstractMemberHolder implements Land {

    /**
     * Reads lands from the rows of the SQL storage (columns of the lands table) and takes in lands
     * received from other servers.
     */
    public static final HolderSerializer<ClaimedLand> PERSISTER = new HolderSerializer<ClaimedLand>() {
        @Override
        @NotNull
        public String getKey() {
            return HolderType.LAND.toString();
        }

        @Override
        public long getExpiry() {
            return 600L;
        }

        /**
         * A received land replaces the cached copy; a land that is not cached is ignored.
         */
        @Override
        public void save(@NotNull ClaimedLand land) {
            LandsDataManager dataManager = Lands.getPlugin().getDatabase();
            // The lookup uses the land's ULID, which is the same on every server; the numeric id
            // is drawn locally in load, so the cached copy's id is the one to keep.
            ClaimedLand old = dataManager.getLandByKey(land.getUlidKey());

            if (old != null) {
                // The id is this server's own: the land keeps it, and stays equal to the old copy.
                land.setId(old.getId());
                dataManager.replaceLand(old, land);
            }
        }

        @Override
        @Nullable
        public ClaimedLand load(@NotNull ResultRow record) {
            UlidValue ulid = UlidValue.parse(record.getString("ulid"));
            String typeName = record.getString("type");
            // A missing type column gives a plain LAND; an unknown name makes LandType.valueOf
            // throw IllegalArgumentException, which leaves load without a land.
            LandType type = typeName == null ? LandType.LAND : LandType.valueOf(typeName);

            String spawnText = record.getString("spawn");
            // The spawn column is first checked as text and only then read as a JSON object; a
            // null column leaves the land without a spawn.
            OfflineBlockCoordinate spawn = spawnText == null ? null : OfflineBlockCoordinate.fromJson(record.getJsonObject("spawn"));

            String categoryKey = record.getString("category");
            LandCategoryData category = categoryKey == null ? null : Lands.getPlugin().getCategoryConfig().getCategory(categoryKey);

            List<ItemStack> storage = new ArrayList<>();
            // Each storage entry is item text for ItemSerializer; JSON nulls and entries that
            // deserialize to null are dropped, so the list holds only real stacks, in stored
            // order.
            JsonArray storageJson = record.getJsonArray("storage");

            if (storageJson != null) {
                storageJson.forEach(element -> {
                    ItemStack item = element.isJsonNull() ? null : ItemSerializer.deserialize(element.getAsString());

                    if (item != null) {
                        storage.add(item);
                    }
                });
            }

            // Camps always get LevelManager.noLevel; every other type takes the land level that
            // the levels config returns for the stored level number.
            AbstractLevel level = type == LandType.CAMP ? LevelManager.noLevel : Lands.getPlugin().getLevelsConfig().getLandLevel(record.getInt("level"));
            ClaimedLand land;

            // A camp is built through its own subclass; the title column and the storage list read
            // above are passed only to the ClaimedLand constructor in the other branch.
            if (type == LandType.CAMP) {
                land = new me.selsarel.lands.camp.Camp(ulid, -1, record.getString("name"), UlidValue.parse(record.getString("world")), type, record.getString("server"),
                        record.getJsonObject("area"), spawn, record.getTimestamp("created_at"), record.getDouble("balance"), record.getString("nation"),
                        record.getJsonArray("inbox"), record.getJsonObject("members"), record.getJsonObject("limits"), record.getLong("shield"), category,
                        record.getJsonObject("stats"), record.getString("icon") == null ? null : ItemSerializer.deserialize(record.getString("icon")), null,
                        new ArrayList<>());
            } else {
                // The land is built with id -1, no listener, an empty membership-request list and
                // empty relation sets; the id is set right after.
                land = new ClaimedLand(ulid, -1, record.getString("name"), UlidValue.parse(record.getString("world")), type, record.getString("server"),
                        record.getJsonObject("area"), spawn, record.getTimestamp("created_at"), record.getDouble("balance"), record.getString("nation"),
                        record.getJsonArray("inbox"), record.getJsonObject("members"), record.getJsonObject("limits"), record.getLong("shield"), category,
                        record.getJsonObject("stats"), record.getString("title"), null, record.getString("icon") == null ? null : ItemSerializer.deserialize(record.getString("icon")),
                        storage, level, new ArrayList<>(), new HashSet<>(), new HashSet<>());
            }

            // Each load draws a fresh id from this server's counter; when the land is already
            // cached, save later gives the loaded object the cached copy's id instead.
            land.setId(Lands.getPlugin().getDatabase().nextId(LandsDataManager.TYPE_LAND));

            // Allies and enemies are only taken from rows that arrived over Redis; rows from SQL
            // storage leave both sets empty at this point.
            if (record.getSource() == LoadSource.REDIS) {
                JsonObject relations = record.getJsonObject("relations");

                if (relations != null) {
                    land.allies.addAll(AbstractMemberHolder.loadRelationSet(relations.getAsJsonArray("allies")));
                    land.enemies.addAll(AbstractMemberHolder.loadRelationSet(relations.getAsJsonArray("enemies")));
                }
            }

            return land;
        }

        @Override
        @Nullable
        public Object deserialize(@NotNull ResultRow record) {
            // Deserializing is the same as loading, so both paths build the land identically.
            return load(record);
        }
    };

    /**
     * ULID of the world the land was created in.
     */
    private final UlidValue worldUlid;
    /**
     * Nation invites addressed to this land; addNationInvite keeps out an invite equal to one
     * already listed, while updateInvite swaps an equal entry for the new object.
     */
    private final Collection<LandNationInvite> invites = new ArrayList<>();
    /**
     * One container per world, keyed by the Bukkit world UID; each holds the land's chunks and
     * placed sub-areas in that world. Unlike bossBars and serverIndexes, this is a plain HashMap.
     */
    private final HashMap<UUID, LandContainer> chunkContainers = new HashMap<>();
    /**
     * Chunk indexes of this land in worlds owned by other servers, by world ULID.
     */
    private final Map<UlidValue, ChunkAreaIndex> serverIndexes = new ConcurrentHashMap<>();
    /**
     * Keyed by ConfigUtil.toKey of the area name; holds areas not placed in a container.
     */
    private final Map<String, ClaimedArea> subAreas = new HashMap<>();
    /**
     * Online land players of this land, kept by addOnlineMember and removeOnlineMember; a
     * concurrent set, so iterating it does not fail while another thread changes it.
     */
    private final ConcurrentSet<LandPlayerBase> onlinePlayers = new ConcurrentSet<>();
    /**
     * Last known limit for each permission tag. getLimit and setLimit write it; getLimitsJson
     * stores it as the limits column and the constructor reads it back, so an offline owner keeps
     * the last value seen while online.
     */
    private final Map<String, Integer> claimLimits = new HashMap<>();
    /**
     * Chest inventory for the land's stored items, made once in the constructor and turned into
     * text by getStorageJson.
     */
    private final Inventory storage;
    /**
     * Read once when the object is built, so a later change of the war config doesn't affect a
     * land that is already loaded.
     */
    private final boolean warEnabled = Config.getInstance().isEnabled();
    /**
     * Boss bars shown to the land's online players, keyed by the id given to addBossBar or
     * broadcastBarMessage.
     */
    private final Map<String, BossBarGroup> bossBars = new ConcurrentHashMap<>();
    public boolean locked = false;
    /**
     * Members by UUID; isTrusted, getMembersAmount, getChunkLimit and toJsonMembers all read this
     * map.
     */
    public ConcurrentHashMap<UUID, LandTrustedPlayer> members;
    /**
     * While non-null, allies, enemies, war protection and upkeep come from the nation instead of
     * the land, and the land's own relation methods do nothing.
     */
    public NationImpl nation;
    /**
     * ULID of the stored nation, until the nations are loaded and link their lands.
     */
    @Nullable
    private String pendingNation;
    public long cooldown = 0;
    /**
     * Stored without a live world; getSpawn turns it into a Location only while that world is
     * loaded.
     */
    public OfflineBlockCoordinate spawn;
    public LandType landType;
    /**
     * Holds the land-wide owner, roles, flags and invites; the constructor always builds it from
     * the area JSON, so it is set for every land.
     */
    protected DefaultArea defaultArea;
    /**
     * Local to this server; equals and isSameLand compare lands by it.
     */
    private int id;
    /**
     * Milliseconds since the epoch of the last owner change on this object, 0 until setOwner
     * changes the owner; getOwnerChangeCooldownLeft reads it.
     */
    private long ownerChangedAt;
    @Nullable
    private LandCategoryData category;
    /**
     * setBalance and updateBalance round it to two decimals.
     */
    private double balance;
    /**
     * Coloured title as set by setTitleMessage or the constructor; null means getTitleMessage uses
     * the land-type message.
     */
    @Nullable
    private String title;

    /**
     * Every id change is logged with the land's old toString, which includes the previous id.
     */
    public void setId(int id) {
        LandsLogger.log("Setting land id: " + this.toString() + " to " + id + ".");
        this.id = id;
    }

    public void setLandId(int id) {
        this.setId(id);
    }

    /**
     * Builds a land from stored or received parts. The area JSON goes into the default area, and
     * the stored nation ULID waits in pendingNation until init, when nations are loaded.
     */
    public ClaimedLand(@NotNull UlidValue ulid, int id, String name, @NotNull UlidValue world, LandType landType, String server, @Nullable JsonObject areas, @Nullable OfflineBlockCoordinate spawn, Timestamp creationTime, double balance, @Nullable String nation, @Nullable JsonArray inbox, @Nullable JsonObject members, @Nullable JsonObject claim_limits, long shield, @Nullable LandCategoryData category, @Nullable JsonObject stats, @Nullable String title, @Nullable HolderListener listener, @Nullable ItemStack icon, @NotNull List<ItemStack> storage, @NotNull AbstractLevel level_def, List<BaseMemberShipRequest> requests, Set<AbstractMemberHolder> allies, Set<AbstractMemberHolder> enemies) {
        super(ulid, server, stats, name, creationTime, shield, inbox, level_def, null, listener, icon, requests, allies, enemies);

        this.id = id;
        this.worldUlid = world;
        this.pendingNation = nation;
        this.defaultArea = new DefaultArea(this, ulid, 0, areas);

        this.landType = landType;
        this.category = category;
        this.spawn = spawn;

        // Each limits entry maps a permission tag to an int; a value that isn't a number makes
        // getAsInt throw.
        if (claim_limits != null) {
            for (Map.Entry<String, JsonElement> limit : claim_limits.entrySet()) {
                this.claimLimits.put(limit.getKey(), limit.getValue().getAsInt());
            }
        }

        this.balance = balance;

        // An empty title is treated as no title, so the land keeps the default land-type title.
        if (title != null && title.length() != 0) {
            this.title = ConfigUtil.colorize(title);
        }

        // do this last
        this.members = new ConcurrentHashMap<>();

        // The storage title is the land_storage message with {land} replaced by the coloured name;
        // any NullPointerException while building it falls back to the plain title Storage.
        String name_menu;

        try {
            name_menu = Messages.getDefault().getString("land_storage").replace("{land}", getColorName());
        } catch (NullPointerException ex) {
            name_menu = "Storage";
        }

        // Bukkit chest inventories need a size that is a multiple of nine, which getInventorySize
        // supplies; the holder is null.
        this.storage = Bukkit.createInventory(null, getInventorySize(), name_menu);
        // addItem fills the inventory in order and also merges similar stacks.
        this.storage.addItem(storage.toArray(new ItemStack[0]));

        // Runs after the members map exists, so each registered LandTrustedPlayer can join it; an
        // entry without a chunks value gets 0 support claims.
        if (members != null) {
            for (Map.Entry<String, JsonElement> entry : members.entrySet()) {
                JsonElement element = entry.getValue();
                UUID uuid = UUID.fromString(entry.getKey());
                JsonObject member_json = element.getAsJsonObject();

                LandTrustedPlayer member = new LandTrustedPlayer(uuid, this, member_json.has("chunks") ? member_json.get("chunks").getAsInt() : 0);
                member.register();
            }
        }
    }

    /**
     * Creates a brand-new land with a fresh ULID, this server's name, the current time, zero
     * balance and no nation; camps start at noLevel, every other type at the default land level.
     */
    public ClaimedLand(LandType landType, int id, @NotNull LandWorldImpl world, String name, @NotNull UUID ownerUID) {
        this(UlidValue.newUlid(), id, name, world.getUlidKey(), landType, LandsLogger.getServer().getServerName(), null, null, new Timestamp(System.currentTimeMillis()), 0, null, null, null, null, 0, null, null, null, null, null, new ArrayList<>(), //
                landType == LandType.CAMP ? LevelManager.noLevel : LevelManager.defaultLandLevel, new ArrayList<>(), new HashSet<>(), new HashSet<>());

        // The creation note goes to the inbox before the owner is set, with no player credited for
        // it.
        addInboxMessage(new LandsInboxMessage(InboxCategory.ALL, "general.created", new String[] {"{0}"}, new String[] {name}, false), false, null);

        // Makes the owner the default area's owner and trusts them through addTrusted, then
        // records the owner change time.
        this.setOwner(ownerUID);
        // With war enabled, a new land starts under a war shield of the configured creation
        // duration.
        if (Config.getInstance().isEnabled()) {
            this.addWarshield(Config.getInstance().getDuration("shield.activation.shield_creation"));
        }

        // Marks the land for saving and queues an asynchronous level check, which may move it
        // above its starting level.
        this.setSaveChange();
        this.markLevelUpdate();
    }

    public ClaimedLand(LandType landType, @NotNull LandWorldImpl world, String name, @NotNull UUID ownerUID) {
        // Draws the land's id from the database counter before delegating.
        this(landType, Lands.getPlugin().getDatabase().nextId(LandsDataManager.TYPE_LAND), world, name, ownerUID);
    }

    public ClaimedLand(LandType landType, @NotNull UUID uuid, String name, @NotNull UUID ownerUID) {
        // Throws NullPointerException with the given message when the UUID isn't a world the
        // database knows.
        this(landType, Lands.getPlugin().getDatabase().nextId(LandsDataManager.TYPE_LAND), Objects.requireNonNull(Lands.getPlugin().getDatabase().getWorldByUuid(uuid), "world isn't a claim world"), name, ownerUID);
    }

    /**
     * Inside a nation, relations belong to the nation, so an ally relation is added only for a
     * land without one; otherwise the call does nothing.
     */
    @Override
    public void addAllyRelation(AbstractMemberHolder land, @Nullable LandPlayerBase player) {
        if (this.nation == null) {
            super.addAllyRelation(land, player);
        }
    }

    /**
     * Removes every land block of the given type in every container, calling each block's remove
     * with null and 0.
     */
    public final void removeBlocks(LandBlockType type, LandBlockRemovalReason reason) {
        for (LandContainer container : getContainers0()) {
            container.getLandBlocks().stream().filter(block -> block.getType() == type).forEach(block -> block.remove(null, 0));
        }
    }

    /**
     * Returns a new list, so changing it doesn't change any container.
     */
    public final Collection<AbstractLandBlock> getBlocks(LandBlockType type) {
        Collection<AbstractLandBlock> blocks = new ArrayList<>();

        for (LandContainer container : getContainers0()) {
            blocks.addAll(container.getLandBlocksOfType(type));
        }

        return blocks;
    }

    /**
     * Searches the containers in map order and returns the first main block found; null when no
     * container has one.
     */
    @Nullable
    public final MainBlock getMainBlock() {
        for (LandContainer container : getContainers0()) {
            MainBlock block = container.getMainBlock();

            if (block != null) {
                return block;
            }
        }

        return null;
    }

    public final boolean hasMainBlock() {
        return this.getMainBlock() != null;
    }

    @NotNull
    public final String getPrefixedName() {
        // Only the capital of a nation gets the capital prefix in front of its coloured name; any
        // other land shows just its coloured name.
        if (this.nation == null) {
            return this.getColorName();
        } else {
            return this.nation.isCapital(this) ? Messages.getDefault().getString("nation.capital-prefix") + " " + this.getColorName() : this.getColorName();
        }
    }

    public long getOwnerChangedAt() {
        return ownerChangedAt;
    }

    /**
     * Files an area loaded in the older way. An already known id is ignored. An area with a cuboid
     * goes into the container of the cuboid's world: its current container is kept when the worlds
     * match, otherwise it is removed from that container first and the right one is fetched or
     * created. An area without a cuboid goes into the registry of unplaced areas.
     */
    public void registerSubAreaLegacy(ClaimedArea area, boolean silent) {
        if (this.getSubAreaById(area.getId()) != null) {
            return;
        }

        Cuboid region = area.getCuboid();

        if (region != null) {
            LandContainer containerNew = null;
            LandContainer containerOld = area.getLandContainer();

            if (containerOld != null) {

                if (containerOld.getWorldInternal().getWorld().equals(region.getWorld())) {
                    containerNew = containerOld;
                } else {
                    containerOld.removeArea(area, true);
                }
            }

            if (containerNew == null) {
                containerNew = this.getChunkContainer(region.getWorld(), true);
            }

            containerNew.addArea(area, silent);
        } else {
            this.registerSubArea(area);
        }
    }

    /**
     * Modifies the balance of the land. Returns false if the balance would
     * drop below zero or couldn't be set.
     */

    @Override
    public boolean modifyBalance(double amount) {
        // Zero needs no change and counts as success. Example: balance 50 and amount -80 give -30,
        // so false is returned and 50 stays; amount -20 goes through setBalance and leaves 30.
        if (amount == 0) {
            return true;
        } else if (amount > 0) {
            return this.setBalance(this.balance + amount);
        } else {
            double newBalance = this.balance + amount;
            if (newBalance < 0) {
                return false;
            }

            return this.setBalance(newBalance);
        }
    }

    /**
     * Like modifyBalance(double); with save set, the land is also saved right away.
     */
    @Override
    public boolean modifyBalance(double amount, boolean save) {
        boolean modified = this.modifyBalance(amount);
        // Saves and publishes only when the change succeeded; saveAndPublishToRedis then writes,
        // since setBalance marked the land changed.
        if (modified && save) {
            this.saveAndPublishToRedis();
        }

        return modified;
    }

    /**
     * Like addAllyRelation: inside a nation nothing changes and false is returned.
     */
    @Override
    public boolean removeAlly(AbstractMemberHolder land, boolean isAlly, @Nullable LandPlayerBase player) {
        if (this.nation == null) {
            return super.removeAlly(land, isAlly, player);
        }

        return false;
    }

    @Override
    public void setSystemFlagStates(@NotNull LandPlayer lp, @NotNull SystemFlagStates stream) {
        // For a member, the states apply only to areas where the member isn't trusted; when they
        // are trusted everywhere there is nothing to apply and IllegalStateException is thrown. A
        // non-member gets the states in every area.
        UUID uuid = Checks.requireNonNull(lp, "player").getUID();

        if (this.isTrusted(uuid)) {
            boolean empty = true;

            for (AbstractArea value : this.getAreas()) {
                if (!value.isTrusted(uuid)) {
                    value.setSystemFlagStates(lp, stream);
                    empty = false;
                }
            }

            if (empty) {
                throw new IllegalStateException("Can't do that for a player that is trusted in all areas of this land");
            }
        } else {
            for (AbstractArea value : this.getAreas()) {
                value.setSystemFlagStates(lp, stream);
            }
        }
    }

    /**
     * Clears the player's system flag states in the default area and every placed area.
     */
    @Override
    public void removeSystemFlagStates(@NotNull UUID player) {
        for (AbstractArea value : this.getAreas()) {
            value.removeSystemFlagStates(player);
        }
    }

    /**
     * Trust invites to the whole land are held by the default area; the second argument is true
     * here.
     */
    public void registerInvite(TrustInviteImpl invite) {
        this.getBlocksManager().addInvite(invite, true);
    }

    /**
     * An invite equal to one already listed is ignored.
     */
    public void addNationInvite(LandNationInvite invite) {
        if (invites.contains(invite)) {
            return;
        }

        invites.add(invite);
    }

    /**
     * A configured maximum below 1 means no cap. Otherwise the cap never drops below the upkeep:
     * with a maximum of 1000 and an upkeep of 1500 the result is 1500.
     */
    public final double getMaxBalance() {
        double max_balance = LandsConfig.getInstance().getDouble("land.bank.max-balance");
        return max_balance < 1 ? Double.MAX_VALUE : Math.max(max_balance, this.getUpkeepCosts());
    }

    /**
     * Called when a member comes online: adds them to onlinePlayers, creates and registers their
     * LandTrustedPlayer if the map has none, refreshes it, and adds the player to every current
     * boss bar.
     */
    public void addOnlineMember(LandPlayerBase player) {
        this.onlinePlayers.add(player);
        LandTrustedPlayer trustedPlayer = this.members.get(player.getUID());
        if (trustedPlayer == null) {
            trustedPlayer = new LandTrustedPlayer(player.getUID(), this);
            trustedPlayer.register();
        }
        trustedPlayer.refresh();
        this.bossBars.values().forEach(bar -> bar.addPlayer(player.getPlayer()));
    }

    /**
     * Adds the player to every boss bar the land has now; bars made later are handled by
     * createBossBar.
     */
    public void showBossBars(LandPlayerBase player) {
        this.bossBars.values().forEach(bar -> bar.addPlayer(player.getPlayer()));
    }

    @Override
    public boolean banPlayer(@NotNull UUID uuid) {
        return this.banFromAreas(uuid, (Player) null);
    }

    /**
     * Bans the player in each area and returns true when at least one reported a new ban; every
     * area is tried even after one returns true.
     */
    public boolean banFromAreas(@NotNull UUID uuid, @Nullable Player host) {
        boolean msg = false;

        for (AbstractArea value : this.getAreas()) {
            if (value.banFromArea(uuid, host)) {
                msg = true;
            }
        }

        return msg;
    }

    public boolean canAddMember(UUID uuid) {
        // A player who is already a member can always be added again. Otherwise the member limit
        // applies: with a limit of 5, a land with 4 members says true and one with 5 says false.
        if (this.members.containsKey(uuid)) { // already exists
            return true;
        }

        return this.getMembersAmount() < this.getMaxMembers();
    }

    public boolean canEditHolder(@NotNull LandPlayerBase lp) {
        return this.canEditLand(lp);
    }

    /**
     * Both role flag checks go to the default area, so they answer for the land as a whole.
     */
    public boolean hasRoleFlag(@NotNull LandPlayerBase lp, @NotNull RoleFlag flag, boolean message) {
        return this.getBlocksManager().hasRoleFlag(lp, flag, message);
    }

    @Override
    public boolean hasFlag(UUID player, RoleFlag flag) {
        return this.getBlocksManager().hasRoleFlag(player, flag);
    }

    /**
     * Checks in a fixed order and returns the first failure: no spawn or unloaded spawn world, the
     * SPAWN_TELEPORT flag, entry into the area at the spawn, then an active fight for non-members;
     * SUCCESS when all pass.
     */
    public SpawnUtil.SpawnStatus getSpawnResult(LandPlayer landPlayer, boolean message) {
        Location spawn = this.getSpawn();

        if (spawn == null) {
            if (message) {
                ((LandPlayerBase) landPlayer).sendMessage("spawn.not-exist", new String[] {"{land}"}, new String[] {this.getColorName()});
            }

            return SpawnUtil.SpawnStatus.NO_SPAWN_SET;
        }

        // The flag is checked in the default area; the cast requires the LandPlayer to be a
        // LandPlayerBase.
        if (!this.getBlocksManager().checkFlag((LandPlayerBase) landPlayer, Flags.SPAWN_TELEPORT, null, message)) {
            return SpawnUtil.SpawnStatus.NOT_ALLOWED;
        }

        // The area at the spawn point can forbid entering even when the land flag allows
        // teleporting.
        AbstractArea area = this.getAreaAt(spawn);

        if (area != null && !area.canEnter(landPlayer, message)) {
            return SpawnUtil.SpawnStatus.NOT_ALLOWED_ENTER;
        }

        WarState warState = this.getWarState();

        // Only members may teleport to the spawn of a land whose war is in the FIGHT phase.
        if (warState != null && warState.getState() == WarStatus.FIGHT && !this.isTrusted(landPlayer)) {
            if (message) {
                ((LandPlayerBase) landPlayer).sendMessage("spawn.war", new String[] {"{land}", "{time}"}, new String[] {this.getColorName(), warState.getTimeLeftFormatted(landPlayer)});
            }

            return SpawnUtil.SpawnStatus.WAR;
        }

        return SpawnUtil.SpawnStatus.SUCCESS;
    }

    /**
     * Removes every placed sub-area whose tenant is the player; areas in the registry of unplaced
     * areas are not searched.
     */
    public void untrustFromChunks(UUID uuid) {
        for (ClaimedArea area : this.getSubAreaList()) {
            if (uuid.equals(area.getTenant())) {
                area.tryRemove((LandPlayerBase) null, false, true);
            }
        }
    }

    /**
     * Fetches or creates the container for the world; null means the world isn't a claim world and
     * gives false. The claim runs through the container with force off and cost on.
     */
    @Override
    public CompletableFuture<Boolean> claimChunk(@Nullable LandPlayer lp, @NotNull World world, int x, int z) {
        LandContainer container = this.getChunkContainer(world, true);
        return container == null ? CompletableFuture.completedFuture(false) : container.claimChunk(lp, x, z, false, true, true, null);
    }

    /**
     * Does nothing without a container in that world; otherwise every coordinate is unclaimed in
     * one scheduler task with the default reason and type. The collection is read when the task
     * runs, not when this is called.
     */
    public void removeChunks(World world, Collection<? extends ChunkCoordinate> coords) {
        LandContainer container = this.getLandContainer(world);

        if (container != null) {
            LandsLogger.getScheduler().runTask(() -> {
                coords.forEach(coord -> container.unclaimChunk(null, DeleteReason.DEFAULT, ChunkDeleteEvent.UnclaimType.DEFAULT, coord.x, coord.z, true));
            });
        }
    }

    /**
     * Like claimChunk, but force and cost come from the caller.
     */
    public CompletableFuture<Boolean> claimChunks(@Nullable LandPlayer lp, World world, int x, int z, boolean force, boolean cost, boolean autoTransfer) {
        LandContainer container = this.getChunkContainer(world, true);
        return container == null ? CompletableFuture.completedFuture(false) : container.claimChunk(lp, x, z, force, cost, true, null);
    }

    /**
     * Orders lands by when their changes were last saved.
     */
    @Override
    public int compareToSave(ChangeSaveable other) {
        return Long.compare(this.getLastChangeSave(), other.getLastChangeSave());
    }

    /**
     * A deletion started on this server, so storage is cleared and the balance paid out.
     */
    public CompletableFuture<Boolean> deleteLand(@Nullable LandPlayerBase destroyer, @NotNull DeleteReason reason, boolean event, boolean refund) {
        return this.deleteLand(destroyer, reason, event, refund, NodeType.SENDER);
    }

    /**
     * As above; with NodeType.RECEIVER (a deletion made on another server) the land is only
     * dropped here: its claims are not deleted from storage again and no balance is paid out.
     */
    public CompletableFuture<Boolean> deleteLand(@Nullable LandPlayerBase destroyer, @NotNull DeleteReason reason, boolean event, boolean refund, @NotNull NodeType node) {
        // A land the database no longer finds by name counts as already deleted, so a repeated
        // delete completes with true.
        if (!this.exists()) {
            return CompletableFuture.completedFuture(true);
        }

        if (event && EventManager.callEvent(new LandDeleteEvent(this, reason, destroyer))) { // event canceled
            return CompletableFuture.completedFuture(false);
        }

        LandsLogger.log("Deleting land. Reason: " + reason.toString() + " Land: " + this.toString());

        @Nullable Player destroyer_player = destroyer != null ? destroyer.getPlayer() : null;

        if (destroyer != null) {
            // remove queued actions
            QueuedAction action = destroyer.getCooldownTask();
            if (action != null) {
                action.stop(false);
            }
        }

        // Counted before the containers are deleted, since deleting them empties their chunk
        // lists; this count feeds the cashback below.
        int nonBorderChunks = this.countNonBorderChunks();
        // Tallies chunks flagged wasFree, which come back as claim block items at the end; camps
        // are skipped, so they get none back.
        int border_max = 0;
        Collection<CompletableFuture<Boolean>> futures = new ArrayList<>();

        for (LandContainer container : this.getContainers0()) {
            if (this.landType != LandType.CAMP) {
                for (LandChunkCoord coord : container.getChunkValues()) {
                    if (coord.isWasFree()) {
                        border_max++;
                    }
                }
            }

            // Every container is deleted, whatever the others report; the node type tells each
            // container whether this server started the deletion.
            futures.add(container.deleteContainer(destroyer, reason, ChunkDeleteEvent.UnclaimType.LAND_DELETION, event, node, true));
        }

        final int border_max2 = border_max;

        // Runs when every container future is complete. done is false as soon as one container
        // reported false; the land-level steps below then don't run and the returned future
        // completes with false.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[] {})).thenApply(v -> {
            boolean done = true;

            for (CompletableFuture<Boolean> future : futures) {
                if (!future.join()) {
                    done = false;
                    break;
                }
            }

            if (done) {
                // Order here: default area, war, nation, database entry, the online players' land
                // lists, the holder data, and finally the removal mark for the land's ULID.
                this.defaultArea.delete(destroyer);
                this.leaveWar();

                NationImpl nation = this.getNationField();
                if (nation != null) {
                    // Deleting the capital deletes the whole nation; any other land only leaves
                    // it.
                    if (nation.isCapital(this)) {
                        nation.delete((LandPlayer) null);
                    } else {
                        nation.removeLand(this, destroyer);
                    }
                }

                Lands.getPlugin().getDatabase().removeLand(this);

                for (LandPlayerBase online : new ArrayList<>(this.onlinePlayers)) {
                    online.removeTrustedLand(this);
                }

                super.delete();

                Lands.getPlugin().getDatabase().markRemoved(LandsDataManager.TYPE_LAND, this.getUlidKey());

                // Payout is the bank balance plus, for a LAND deleted by an online player with
                // refund set, the cashback for the non-border chunks counted earlier. Example:
                // balance 200 and cashback 50 pay 250.
                double balance = this.getBalance();

                if (refund && this.landType == LandType.LAND && destroyer_player != null) {
                    balance += ChunkCosts.getCashback(destroyer_player, nonBorderChunks, 0, true);
                }

                if (node == NodeType.SENDER && balance != 0 && LandsLogger.getInstance().getEconomy() != null) {
                    // The money goes to the destroyer when online, else to the owner as an offline
                    // player; nothing is paid on a receiver, without an economy, or for 0.
                    LandsLogger.getInstance().getEconomy().give(destroyer_player != null ? destroyer_player : Bukkit.getOfflinePlayer(this.getOwnerUID()), balance);
                }

                // Only the server that deleted the land removes it from storage and tells the
                // others, which drop it as RECEIVER.
                if (node == NodeType.SENDER) {
                    Lands.getPlugin().getDatabase().evictAreaAsync(this.getUlidKey(), this.getId()).thenRun(() ->
                            Lands.getPlugin().getRedis().publish(EventKey.LAND_DELETED, new LandDeleteData(this, destroyer == null ? null : destroyer.getUID(), reason, event)));
                }
            }

            // Claim blocks come back only after a full deletion, to an online destroyer with
            // refund set; the claim block item and the wasFree count go to ItemUtil.addToInventory
            // on a scheduler task.
            if (done && destroyer_player != null && refund && border_max2 != 0) {
                LandsLogger.getScheduler().runTask(() -> {
                    ItemUtil.addToInventory(destroyer_player.getInventory(), ItemUtils.createItem(ItemType.CLAIM_BLOCK, destroyer), border_max2);
                });
            }

            return done;
        });
    }

    @Override
    public CompletableFuture<Boolean> delete(@Nullable LandPlayer lp) {
        return this.delete(lp, DeleteReason.PLUGIN);
    }

    @Override
    public CompletableFuture<Boolean> delete(@Nullable LandPlayer lp, @NotNull DeleteReason reason) {
        // The API path fires LandDeleteEvent and refunds.
        return this.deleteLand((LandPlayerBase) lp, reason, true, true);
    }

    @Deprecated
    public void delete(@Nullable Player destroyer) {
        // Resolves the Bukkit player to its land player and deletes with the default reason.
        this.delete(destroyer == null ? null : Lands.getPlugin().getDatabase().getLandPlayer(destroyer), DeleteReason.DEFAULT);
    }

    @Override
    public boolean equals(Object o) {
        // Two lands are equal when their local ids match; names and ULIDs are not compared.
        if (!(o instanceof Land)) return false;
        return this.getId() == ((ClaimedLand) o).getId();
    }

    @Override
    public boolean exists() {
        // A land exists while the database finds a land under its command name; setName takes it
        // out and puts it back under the new name.
        return Lands.getPlugin().getDatabase().getLandByName(this.getCMDName()) != null;
    }

    /**
     * Pushes changed flag definitions into every area. A role flag reaches sub-areas only when it
     * applies in sub-areas, and only roles passing its update predicate get it. Natural flags are
     * set in every area. Each area is marked for saving, whether or not anything in it changed.
     */
    public void updateFlags(Collection<Flag<?>> flags) {
        for (AbstractArea area : this.getAreas()) {
            boolean defaultArea = area.isDefault();

            for (Flag<?> flag : flags) {
                if (flag instanceof RoleFlag) {
                    RoleFlag roleFlag = (RoleFlag) flag;

                    if (!defaultArea && !flag.isApplyInSubareas()) {
                        continue;
                    }

                    for (TaxPayingRole role : area.getRoles()) {
                        if (!roleFlag.getUpdatePredicate().test(role)) continue;

                        role.addFlag(roleFlag, false);
                    }
                } else if (flag instanceof NaturalFlag) {
                    area.setNaturalFlag((NaturalFlag) flag);
                }
            }

            area.setSaveChange();
        }
    }

    /**
     * Returns a new list on each call: the default area first, then each container's areas.
     * Unplaced areas in the registry are left out; getAllAreas adds them. Callers may change the
     * list freely.
     */
    public Collection<AbstractArea> getAreas() {
        Collection<AbstractArea> all = new ArrayList<>();

        if (this.defaultArea != null) {
            all.add(this.defaultArea);
        }

        this.getContainers0().forEach(container -> all.addAll(container.getAreaCollection()));

        return all;
    }

    @Override
    @NotNull
    public Collection<AbstractMemberHolder> getAllies() {
        // Inside a nation the nation's allies count for the land.
        if (this.nation == null) {
            return super.getAllies();
        } else {
            return nation.getAllies();
        }
    }

    public AbstractArea getAreaByName(@NotNull String name) {
        // Spaces and colour codes are removed first, then placed areas are matched without case;
        // the registry is searched last by config key. Example: "My Farm" is looked up as
        // "MyFarm".
        String realName = ChatColor.stripColor(name.replace(" ", ""));

        for (AbstractArea area : getAreas()) {
            if (area.getName().equalsIgnoreCase(realName)) {
                return area;
            }
        }

        return subAreas.get(ConfigUtil.toKey(realName));
    }

    @Nullable
    public AbstractArea getAreaAt(@NotNull Location loc) {
        // Throws NullPointerException when the location has no world. Without a container in that
        // world, the default area answers; otherwise the container looks up the area at the block
        // coordinates.
        LandContainer container = this.getLandContainer(Objects.requireNonNull(loc.getWorld(), "world can't be null"));

        if (container == null) {
            return this.defaultArea;
        }

        return container.getAreaAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * Placed areas are searched container by container, then the registry of unplaced areas; null
     * when no area has the id.
     */
    public ClaimedArea getSubAreaById(int id) {
        for (LandContainer container : this.getContainers0()) {
            ClaimedArea area = container.getAreaById(id);
            if (area != null) {
                return area;
            }
        }

        for (ClaimedArea area : this.getRegisteredSubAreas()) {
            if (area.getId() == id) {
                return area;
            }
        }

        return null;
    }

    public AbstractArea getDefaultAreaRaw() {
        return this.defaultArea;
    }

    /**
     * Only placed areas, collected into a new list.
     */
    public Collection<ClaimedArea> getSubAreaList() {
        Collection<ClaimedArea> areas = new ArrayList<>();
        (this.getContainers0()).forEach(c -> areas.addAll(c.getAreaCollection()));
        return areas;
    }

    @NotNull
    public Optional<Collection<ClaimedArea>> findAreas(World world, Cuboid area, boolean isOverlappingXZ) {
        // A missing container gives an empty Optional; no container is created for the search.
        LandContainer container = this.getChunkContainer(world, false);
        if (container == null) return Optional.empty();

        return container.findAreas(area, isOverlappingXZ);
    }

    /**
     * Counts placed areas only; the default area and unplaced areas are not included.
     */
    public int getSubAreaCount() {
        int count = 0;

        for (LandContainer container : this.getContainers0()) {
            count += container.getAreas().size();
        }

        return count;
    }

    /**
     * Builds on the fresh list from getAreas, so adding the unplaced areas leaves no stored
     * collection changed.
     */
    public Collection<AbstractArea> getAllAreas() {
        Collection<AbstractArea> list = this.getAreas();
        list.addAll(this.subAreas.values());
        return list;
    }

    /**
     * Example: two named areas with mainLand set give an array of three, the two area names at 0
     * and 1 and the land name at 2; pos starts at -1 because each write increments it first.
     */
    public String[] getAreaNames(boolean all, boolean mainLand) {
        Collection<? extends AbstractArea> areas = all ? this.getAllAreas() : this.getSubAreaList();

        if (!mainLand) {
            // Removes the default area from the list, so with mainLand off the land's own entry
            // never appears.
            areas.remove(this.getBlocksManager());
        }

        // one extra slot for the land name
        String[] result = new String[areas.size() + (mainLand ? 1 : 0)];

        int pos = -1;

        for (AbstractArea area : areas) {
            result[++pos] = area.getName();
        }

        if (mainLand) {
            result[++pos] = this.getName();
        }

        return result;
    }

    @Override
    public double getBalance() {
        return this.balance;
    }

    @Override
    @NotNull
    public String getBalanceDisplay() {
        return NumberFormatter.format(this.balance);
    }

    /**
     * Union of the trusted players of every area, including players trusted only in some
     * sub-areas.
     */
    public Set<UUID> getTrustedUUIDsSet() {
        Set<UUID> trusted = new HashSet<>();

        for (AbstractArea area : this.getAreas()) {
            trusted.addAll(area.getTrustedUUIDs());
        }

        return trusted;
    }

    @Override
    public float getCachedRequirement(@NotNull String requirement) {
        Float cached = this.requirementCache.get(requirement);
        if (cached != null) return cached;
        CachedRequirement cachedRequirement = LevelManager.landRequirementCache.get(requirement);
        if (cachedRequirement == null) {
            throw new IllegalArgumentException("The requirement '" + requirement + "' isn't a CachedRequirement or doesn't exist at all.");
        }

        float result = cachedRequirement.retrieveValue(this);
        this.requirementCache.put(requirement, result);
        return result;
    }

    @Nullable
    public LandCategoryData getCategory0() {
        return this.category;
    }

    /**
     * A null category removes it; either way the land is marked for saving.
     */
    public void setCategory(@Nullable LandCategoryData category) {
        this.category = category;
        this.setSaveChange();
    }

    @Override
    public Collection<me.selsarel.lands.api.blockworks.ChunkCoordinate> getChunks(@NotNull World world) {
        // Null when the land has no container in that world.
        LandContainer container = this.getLandContainer(world);
        return container == null ? null : (Collection<me.selsarel.lands.api.blockworks.ChunkCoordinate>) container.getChunkCoordinates();
    }

    @Override
    public int getChunksAmount() {
        return this.getSize();
    }

    @Nullable
    public LandContainer getLandContainer(@NotNull World world) {
        return this.getChunkContainer(world, false);
    }

    /**
     * With createIfNull set a container is built for a claim world that has none; null when the
     * world isn't known to the database.
     */
    public LandContainer getChunkContainer(World world, boolean createIfNull) {
        return this.getOrCreateContainer(world, createIfNull, false);
    }

    /**
     * Only an empty container may be removed; one that still holds areas throws
     * IllegalStateException.
     */
    public void removeContainer(LandContainer container) {
        if (container.hasAreas()) {
            throw new IllegalStateException("The container still has data");
        }

        this.chunkContainers.remove(container.getWorld().getWorld().getUID());
    }

    /**
     * Returns the mapped container for the world. With create set and none mapped, a new container
     * is built for the claim world; null when the database doesn't know the world. addDefault goes
     * to the new container.
     */
    public LandContainer getOrCreateContainer(World world, boolean create, boolean addDefault) {
        LandContainer container = this.chunkContainers.get(world.getUID());

        if (container == null && create) {
            LandWorldImpl worldData = Lands.getPlugin().getDatabase().getWorld(world);

            if (worldData == null) {
                return null;
            }

            container = new LandContainer(this, worldData, addDefault);
        }

        return container;
    }

    /**
     * Null unless the land has a container in that world and it holds the chunk at the given chunk
     * coordinates.
     */
    public LandContainer getContainerAt(@NotNull World world, int x, int z) {
        LandContainer container = this.getChunkContainer(world, false);
        return container == null || !container.hasChunk(x, z) ? null : container;
    }

    /**
     * A live view of the map values, not a copy; containers added or removed later show up in it.
     */
    @Override
    @NotNull
    public Collection<? extends Container> getContainers() {
        return this.chunkContainers.values();
    }

    public Collection<LandContainer> getContainers0() {
        return this.chunkContainers.values();
    }

    public final int getInventorySize() {
        return 45;
    }

    @NotNull
    public final Inventory getStorage() {
        return storage;
    }

    /**
     * Returns Bukkit's map of the stacks that didn't fit, keyed by their index in the argument
     * array; empty when everything fit.
     */
    @NotNull
    public HashMap<Integer, ItemStack> addItem(@NotNull ItemStack... items) {
        return this.storage.addItem(items);
    }

    /**
     * Returns Bukkit's map of the stacks that couldn't be removed in full; empty when all were
     * removed.
     */
    @NotNull
    public HashMap<Integer, ItemStack> removeItem(@NotNull ItemStack... items) {
        return this.storage.removeItem(items);
    }

    @NotNull
    public DefaultArea getBlocksManager() {
        return defaultArea;
    }

    @Override
    @NotNull
    public Collection<AbstractMemberHolder> getEnemies() {
        // Inside a nation the nation's enemies count for the land.
        if (this.nation == null) {
            return super.getEnemies();
        } else {
            return nation.getEnemies();
        }
    }

    @Override
    public double getEstimatedTaxRevenue(@Nullable Object entity, boolean onlyEnterArea, boolean includeUpkeep) {
        // A player with the owner role pays no tax, so their estimate is 0; anything other than a
        // UUID is replaced by null before the areas are asked.
        if (entity instanceof UUID) {
            if (this.isOwnerOrTrustedUUID((UUID) entity)) return 0;
        } else {
            entity = null;
        }

        double total = 0;

        // The estimate is the sum over the default area and every placed area.
        for (AbstractArea area : this.getAreas()) {
            total += area.getEstimatedTaxRevenue(entity, onlyEnterArea, includeUpkeep);
        }

        return total;
    }

    @Override
    public int getId() {
        return this.id;
    }

    /**
     * The ULID of the world the land was created in.
     */
    @NotNull
    public UlidValue getWorldUlid() {
        return this.worldUlid;
    }

    /**
     * Returns the invite of the first area in getAreas order that holds one for the player.
     */
    public TrustInviteImpl getInvite(UUID player) {
        for (AbstractArea area : this.getAreas()) {
            TrustInviteImpl invite = area.getInvite(player);

            if (invite != null) {
                return invite;
            }
        }

        return null;
    }

    public Collection<TrustInviteImpl> getInvites() {
        Collection<TrustInviteImpl> invites = new ArrayList<>();

        for (AbstractArea area : this.getAreas()) {
            invites.addAll(area.getInvites());
        }

        return invites;
    }

    @Nullable
    public Collection<TrustInviteImpl> getInvitesOf(UUID uuid) {
        Collection<TrustInviteImpl> invites = null;

        for (AbstractArea area : this.getAreas()) {
            TrustInviteImpl invite = area.getInvite(uuid);

            if (invite != null) {
                if (invites == null) {
                    invites = new ArrayList<>();
                }

                invites.add(invite);
            }
        }

        return invites;
    }

    @NotNull
    public ClaimedLand getLandInstance() {
        return this;
    }

    @Override
    @NotNull
    public LandType getLandType() {
        return this.landType;
    }

    /**
     * Compares chunk times across all containers: with lowest set the smallest time wins,
     * otherwise the largest; null when the land has no chunks.
     */
    @Nullable
    public LandChunkCoord getLowestChunk(boolean lowest) {
        LandChunkCoord compare = null;

        for (LandContainer container : this.getContainers0()) {
            Iterator<LandChunkCoord> iterator = container.getChunkValues().iterator();

            if (!iterator.hasNext()) continue;

            // The first container with chunks seeds the comparison with its first chunk; later
            // containers compare all their chunks, because their iterators aren't advanced first.
            if (compare == null) compare = iterator.next();

            while (iterator.hasNext()) {
                LandChunkCoord chunk = iterator.next();

                if (lowest) {
                    if (chunk.getTime() < compare.getTime()) {
                        compare = chunk;
                    }
                } else {
                    if (chunk.getTime() > compare.getTime()) {
                        compare = chunk;
                    }
                }
            }
        }

        return compare;
    }

    @NotNull
    public LandLevel getLevelRaw() {
        return (LandLevel) this.level;
    }

    /**
     * Admin lands have no limit. With the owner online the limit is read from their permissions
     * and cached; offline, the cached value is used, or 0 when none was seen. Example: an online
     * owner with a limit of 8 stores 8, and the same 8 is returned after they log off.
     */
    public int getLimit(String permissionTag) {
        if (this.landType == LandType.ADMIN) {
            return Integer.MAX_VALUE;
        }

        Player player = Bukkit.getPlayer(this.getOwnerUID());

        if (player != null) {
            int limit = LandsLogger.getFramework().getPermissionLimits().getLimit(player, permissionTag).getValue();
            this.claimLimits.put(permissionTag, limit);
            return limit;
        } else {
            return this.claimLimits.getOrDefault(permissionTag, 0);
        }
    }

    @Override
    public int getMaxChunks() {
        return this.getMaxChunks(true);
    }

    /**
     * Gets max chunks.
     *
     * @param extra - Include level and nation chunks.
     */

    @Deprecated
    public int getMaxChunks(boolean extra) {
        return this.getChunkLimit(extra, true);
    }

    /**
     * Sums the members' support claims, then with extra adds the level's and the nation level's
     * chunk attributes. Example: support of 10 and 5, level chunks 20 and nation chunks 15 give 50
     * with extra set and 15 without.
     */
    public int getChunkLimit(boolean extra, boolean includeMembers) {
        if (this.landType == LandType.ADMIN) { // admin lands have no chunk limit
            return Integer.MAX_VALUE;
        }

        int tmpMax = 0;

        for (LandTrustedPlayer member : this.members.values()) {
            // Without includeMembers, players holding the owner role are left out of the sum.
            if (!includeMembers && this.isOwnerOrTrustedUUID(member.uuid)) {
                continue;
            }

            tmpMax += member.getSupportClaims();
        }

        if (extra) {
            ChunksAttribute levelChunks = (ChunksAttribute) this.level.getAttribute("chunks");
            if (levelChunks != null) {
                tmpMax += levelChunks.getValue();
            }

            NationImpl nation = this.getNationField();

            if (nation != null) {
                ChunksAttribute nationValue = (ChunksAttribute) nation.getLevelInfo().getAttribute("chunks");

                if (nationValue != null) {
                    tmpMax += nationValue.getValue();
                }
            }
        }

        // A negative total, as an int overflow gives, is treated as no limit.
        return tmpMax < 0 ? Integer.MAX_VALUE : tmpMax;
    }

    @Override
    public int getMaxMembers() {
        return this.getLimit("lands.members");
    }

    @Override
    public int getMembersAmount() {
        return this.members.size();
    }

    @Nullable
    public NationImpl getNationField() {
        return this.nation;
    }

    /**
     * Joining pushes the nation into the default area and the placed areas and gives it to online
     * members; leaving removes it from online players who have no other land in it and clears it
     * from every area. The field is assigned last in both cases.
     */
    public void setNation(NationImpl nation) {
        if (nation != null) {
            // Joining is allowed when the land has no nation or is already in this one; any other
            // nation throws LandAlreadyInNationException.
            if (this.nation == null || this.nation.equals(nation)) {
                this.defaultArea.setNation(nation);

                for (AbstractArea area : this.getSubAreaList()) {
                    area.setNation(nation);
                }

                this.markLevelUpdateNation();
                this.getOnlineLandPlayers().forEach(player -> player.addNation(nation, true));
            } else {
                throw new LandAlreadyInNationException();
            }
        } else if (this.nation != null) {
            for (LandPlayerBase player : this.getOnlineLandPlayers()) {
                boolean remove = true;

                // A player keeps the nation when another of their lands, compared by id, is still
                // in it.
                for (ClaimedLand land : player.getLandSet()) {
                    if (land.getId() != this.id && this.nation.equals(land.nation)) {
                        remove = false;
                        break;
                    }
                }

                if (remove) {
                    player.removeNation(this.nation);
                }
            }

            for (AbstractArea area : this.getAreas()) {
                area.clearNation();
            }
        }

        this.nation = nation;
    }

    /**
     * The live invite list, not a copy.
     */
    @NotNull
    public Collection<? extends NationInvite> getNationInvites() {
        return this.invites;
    }

    /**
     * Returns the lowest id from 1 up that no placed or unplaced area uses; with ids 1, 2 and 4
     * taken the result is 3. After 99999 taken ids it returns 100000.
     */
    public int getFreeAreaId() {
        for (int i = 1; i < 100000; i++) {
            if (this.getSubAreaById(i) == null) {
                return i;
            }
        }

        return 100000;
    }

    /**
     * Synchronized, so two callers in this object don't compute at the same time. Role ids across
     * every area, unplaced ones included, are scanned from 1 up; with roles 1, 2 and 4 the result
     * is 3.
     */
    public synchronized int getFreeRoleId() {
        Collection<AbstractArea> areas = this.getAllAreas();
        int id = 1;

        while (true) {
            boolean exists = false;

            for (AbstractArea area : areas) {
                for (TaxPayingRole role : area.getRoles()) {
                    if (role.getRoleId() == id) {
                        exists = true;
                        break;
                    }
                }

                if (exists) break;
            }

            if (exists) {
                id++;
                continue;
            }

            break;
        }

        return id;
    }

    @Override
    @NotNull
    public Collection<LandPlayerBase> getOnlineLandPlayers() {
        // The live set of online land players, not a copy.
        return this.onlinePlayers;
    }

    @Override
    @NotNull
    public Collection<Player> getOnlinePlayers() {
        // Land players whose Bukkit player is unavailable are skipped.
        Collection<Player> players = new ArrayList<>();

        this.onlinePlayers.forEach(player -> {
            Player p = player.getPlayer();
            if (p != null) players.add(p);
        });

        return players;
    }

    @Override
    @NotNull
    public UUID getOwnerUID() {
        // The land's owner is the default area's owner.
        return this.defaultArea.getOwnerUID();
    }

    /**
     * Roles are read from the default area, so they are the land-wide roles.
     */
    public TaxPayingRole getRole(UUID player) {
        return this.defaultArea.getRole(player);
    }

    public TaxPayingRole getRoleByName(String role) {
        return this.defaultArea.getRoleByName(role);
    }

    public Collection<TaxPayingRole> getRoles() {
        return this.defaultArea.getRoles();
    }

    public Collection<ClaimedArea> getRegisteredSubAreas() {
        return subAreas.values();
    }

    @Override
    @Deprecated
    public int getSize() {
        // Counts every world, with ignore-max chunks left out.
        return this.countChunks(null, false);
    }

    /**
     * Counts claimed chunks across containers. With land.claim-limits-per-world on and a world
     * given, only that world's container counts. includeIgnoreMax reaches the containers only when
     * land.claimblock.ignore-max is also on.
     */
    public int countChunks(@Nullable World world, boolean includeIgnoreMax) {
        LandsConfig config = LandsConfig.getInstance();
        boolean perWorld = config.getBoolean("land.claim-limits-per-world");
        includeIgnoreMax = includeIgnoreMax && config.getBoolean("land.claimblock.ignore-max");
        int total = 0;

        for (LandContainer container : this.getContainers0()) {
            if (perWorld && world != null) {
                if (!container.getWorldInternal().getWorld().equals(world)) continue;
            }

            total += container.getChunkCount(includeIgnoreMax);
        }

        return total;
    }

    /**
     * Counts chunks not flagged wasFree in every container; these are the chunks that were paid
     * for.
     */
    public int countNonBorderChunks() {
        int count = 0;

        for (LandContainer container : this.getContainers0()) {
            for (LandChunkCoord chunk : container.getChunkValues()) {
                if (!chunk.isWasFree()) count++;
            }
        }

        return count;
    }

    public boolean hasSpawn() {
        // True for a stored spawn even when its world isn't loaded, unlike getSpawn.
        return this.spawn != null;
    }

    @Override
    public Location getSpawn() {
        // Null when no spawn is set or when its world isn't loaded.
        return this.spawn != null && this.spawn.getWorld() != null ? this.spawn.toLocation() : null;
    }

    /**
     * save decides whether the land is marked for saving; setSpawn always passes true.
     */
    public void setSpawn0(@Nullable Location spawn, boolean save) {
        if (spawn == null) {
            this.spawn = null;
        } else {
            this.spawn = new OfflineBlockCoordinate(spawn);
        }

        if (save) this.setSaveChange();
    }

    @Override
    public void setSpawn(@Nullable Location spawn) {
        this.setSpawn0(spawn, true);
    }

    @Nullable
    public Location getSpawnOrFallback() {
        // Without a spawn, falls back to the location of the oldest chunk; null for a land without
        // chunks.
        Location spawn = this.getSpawn();

        if (spawn != null) {
            return spawn;
        }

        LandChunkCoord lowest = this.getLowestChunk(true);
        return lowest == null ? null : lowest.getLocation();
    }

    @Override
    public Collection<? extends LandArea> getSubAreas(@NotNull World world) {
        // Null when the land has no container in that world.
        LandContainer container = this.getLandContainer(world);
        return container == null ? null : container.getAreaCollection();
    }

    /**
     * Returns the title without colours, cut to NameRules.MAX_TITLE_LENGTH. toJson stores this form.
     */
    public String getTitle() {
        if (this.title != null) {
            String cut = ConfigUtil.stripFormatting(this.title);

            if (cut.length() > NameRules.MAX_TITLE_LENGTH) {
                cut = cut.substring(0, NameRules.MAX_TITLE_LENGTH);
            }

            return cut;
        }

        return null;
    }

    @Override
    @NotNull
    public String getTitleMessage(@Nullable LandPlayer landPlayer) {
        // The title or, without one, the land-type message is filled in: %owner% with the owner's
        // cached name, %player% with the player's name (left as is without a player), %nation%
        // with the coloured nation name or the none message, and %level% with the level name.
        // Placeholders from the player are applied to a custom title only when a player is given.
        final Player player = landPlayer == null ? null : landPlayer.getPlayer();
        return StringUtils.replaceEach(this.title != null ? player == null ? this.title : LandsLogger.getInstance().applyPlaceholders(player, this.title)
                : Messages.getMessages(player).getString("land.title." + this.landType.toString()), //
                new String[] {"%owner%", "%player%", "%nation%", "%level%"}, //
                new String[] {LandsLogger.getInstance().getNameCache().getName(this.getOwnerUID()), //
                        player != null ? player.getName() : "%player%", //
                        this.nation != null ? this.nation.getColorName() : Messages.getMessages(player).getString("value.none"), //
                        this.getLevelRaw().getName() //
                        }); //
    }

    @Override
    public void setTitleMessage(@Nullable String title) {
        // &k is removed before colour codes are turned into colours; a title with no colour starts
        // in gray.
        if (title != null) {
            // remove magic formatting
            String result = ConfigUtil.colorize(title.replace("&k", ""));

            // default to gray if no color is set
            if (ChatColor.getLastColors(result).isEmpty()) {
                result = ChatColor.GRAY + result;
            }

            // Only the text without formatting counts toward the length; a too long title throws
            // before the field changes.
            if (ConfigUtil.stripFormatting(result).length() > NameRules.MAX_TITLE_LENGTH) {
                throw new IllegalArgumentException("The title is too long. Max: " + NameRules.MAX_TITLE_LENGTH);
            }

            this.title = result;
        } else {
            this.title = null;
        }

        // Clearing the title also marks the land for saving.
        this.setSaveChange();
    }

    /**
     * Counts every world without the per-world and ignore-max config settings.
     */
    public int countAllChunks() {
        int count = 0;

        for (LandContainer container : this.getContainers0()) {
            count += container.getChunkCount(false);
        }

        return count;
    }

    @NotNull
    public LandTrustedPlayer getTrustedPlayer0(@NotNull UUID uuid) {
        // A non-member gets a new, unregistered LandTrustedPlayer; the members map doesn't change.
        LandTrustedPlayer trusted = this.members.get(uuid);
        return trusted == null ? new LandTrustedPlayer(uuid, this) : trusted;
    }

    @Override
    @NotNull
    public Set<UUID> getTrustedUUIDs() {
        // The live key view of the members map.
        return this.members.keySet();
    }

    @Override
    @NotNull
    public HolderType getType() {
        return HolderType.LAND;
    }

    @Override
    public double getUpkeepCosts() {
        // Example for a land outside a nation: 2.5 per chunk and 10 chunks give 25, which the
        // level's upkeep attribute may change. Inside a nation the capital pays 0 and any other
        // land the nation tax per chunk. Any type other than LAND pays 0, as does any land when
        // upkeep is off.
        LandsConfig config = LandsConfig.getInstance();

        if (!config.isUpkeepEnabled(true)) return 0;

        if (this.landType == LandType.LAND) {
            double upkeep;
            NationImpl nation = this.getNationField();

            if (nation == null) {
                upkeep = config.getDouble("upkeep.per-chunk") * this.getSize();
                LevelAttribute levelUpkeep = this.level.getAttribute("upkeep");
                if (levelUpkeep != null) {
                    upkeep = ((UpkeepAttribute) levelUpkeep).modifyUpkeep(upkeep);
                }
            } else {
                upkeep = nation.getCapitalLand().equals(this) ? 0 : nation.getTax() * this.getSize();
            }

            return roundMoney(upkeep);
        }

        return 0;
    }

    /**
     * Lands on the same side. Without a nation: this land, its allied lands, and the member lands
     * of allied nations. In a nation: the nation's member lands, its allied lands, and the member
     * lands of its allied nations.
     */
    @NotNull
    public Collection<ClaimedLand> getMemberHolders() {
        if (this.nation == null) {
            Set<ClaimedLand> lands = new HashSet<>();
            lands.add(this);

            for (AbstractMemberHolder calc : this.getAllies()) {
                if (calc.getType() == HolderType.LAND) {
                    lands.add((ClaimedLand) calc);
                } else {
                    lands.addAll(((NationImpl) calc).getMemberLands());
                }
            }

            return lands;
        } else {
            Set<ClaimedLand> lands = new HashSet<>(this.nation.getMemberLands());

            for (AbstractMemberHolder calc : this.nation.getAllies()) {
                if (calc.getType() == HolderType.LAND) {
                    lands.add((ClaimedLand) calc);
                } else {
                    lands.addAll(((NationImpl) calc).getMemberLands());
                }
            }

            return lands;
        }
    }

    @Override
    @Deprecated
    public String getWarName() {
        return this.getWarName(null);
    }

    @Override
    public String getWarName(@Nullable PlayerData player) {
        // The name is the war.name.land prefix followed by the coloured land name; the player
        // isn't used.
        return Messages.getDefault().getString("war.name.land") + getColorName();
    }

    @Override
    @NotNull
    public CompletableFuture<Location> getSpawnAsync() {
        return this.getSpawnLocationAt(0);
    }

    /**
     * Uses the oldest chunk; null when none. The height lookup runs through the plugin scheduler's
     * runTask as executor, and the future completes with the adjusted location.
     */
    @Override
    @NotNull
    public CompletableFuture<Location> getSpawnLocationAt(int minLandDistance) {
        LandChunkCoord chunk = this.getLowestChunk(true);
        if (chunk == null) {
            return CompletableFuture.completedFuture(null);
        }

        // The highest block in the middle of the chunk, one block above it.
        Location location = chunk.getLocation();
        World world = location.getWorld();
        return CompletableFuture.supplyAsync(() -> {
            location.setY(world.getHighestBlockYAt(location.getBlockX(), location.getBlockZ()) + 1);
            return location;
        }, LandsLogger.getScheduler()::runTask);
    }

    @Override
    public Integer getWebMapBorderColor() {
        return this.getWebColor("border");
    }

    @Override
    public Integer getWebMapFillColor() {
        return this.getWebColor("land");
    }

    /**
     * Returns the new level when it changed, null otherwise; nothing happens while land levels are
     * disabled.
     */
    @Override
    @Nullable
    public AbstractLevel computeLevel(boolean canSend, boolean save) {
        AbstractLevel changed = null;

        if (LevelManager.landEnabled) {
            LandLevel old = this.getLevelRaw();
            LandLevel newLevel = old;

            // The current level no longer fits: keep-level mode leaves it, otherwise the walk goes
            // down. Example with levels 1 to 5 at 3: if 2 fits the walk stops there; if neither 2
            // nor 1 fits it still stops at 1, the lowest.
            if (!old.matches(this)) {
                if (Lands.getPlugin().getLevelsConfig().getKeepLevel()) {
                    return null;
                }

                newLevel = old.getPreviousLandLevel();

                if (newLevel == null) { // there is no lower level so return
                    return null;
                } else {
                    // loop through all lower levels until we find the best one for our current stats
                    while (!newLevel.matches(this) && newLevel.getPreviousLandLevel() != null) {
                        newLevel = newLevel.getPreviousLandLevel();
                    }
                }
            } else {
                // The level fits: climb while the next one fits too. Example at 3 where 4 fits and
                // 5 doesn't: the result is 4.
                while (newLevel.findNextLevel() != null && newLevel.findNextLevel().matches(this)) {
                    newLevel = newLevel.findNextLevel();
                }
            }

            // The announcement flag is true for an upgrade: for example, moving from position 2 to
            // 4 passes true, and moving from 4 to 2 passes false.
            if (newLevel.position != old.position) { // we found a new level to use
                // changeLevel may return null, and then there is no announcement.
                changed = this.changeLevel(newLevel, save);

                if (changed != null && canSend) {
                    changed.onLevelChange(this, old.position < newLevel.position);
                }
            }
        }

        // The nation's level is recalculated on every run that reaches here, changed or not; the
        // early returns above skip it.
        this.markLevelUpdateNation();
        return changed;
    }

    /**
     * A lower level may give fewer chunks and members, so the limits are read again.
     */
    @Override
    protected void onLevelDowngrade() {
        this.refreshLimits();
    }

    @Override
    public boolean hasWarProtection() {
        // Inside a nation only the nation's war shield counts.
        if (this.nation == null) {
            return this.hasWarshield();
        } else {
            return this.nation.hasWarshield();
        }
    }

    /**
     * True once the land has a container in any world.
     */
    public boolean hasMemberContainers() {
        return !this.chunkContainers.isEmpty();
    }

    @Override
    public boolean hasArea(@NotNull String name) {
        // Colour codes are removed first; getAreaByName then also drops spaces.
        return this.getAreaByName(ChatColor.stripColor(name)) != null;
    }

    @Override
    public boolean hasChunk(@NotNull World world, int x, int z) {
        // Looks only at an existing container; none in that world means false.
        LandContainer container = this.getChunkContainer(world, false);
        return container != null && container.hasChunk(x, z);
    }

    public boolean isSameLand(ClaimedLand land) {
        return land.getId() == this.id;
    }

    /**
     * Only lands count; a nation is never a war entity of a land here.
     */
    @Override
    public boolean hasWarEntity(@NotNull MemberHolder entity) {
        return entity instanceof ClaimedLand && getMemberHolders().contains(entity);
    }

    /**
     * An existing container for the same world wins; a second one is ignored.
     */
    public void addContainer(LandContainer container) {
        this.chunkContainers.putIfAbsent(container.getWorldInternal().getWorld().getUID(), container);
    }

    /**
     * Keyed by the area's current name; an area with the same key replaces the old entry.
     */
    public void registerSubArea(ClaimedArea area) {
        subAreas.put(ConfigUtil.toKey(area.getName()), area);
    }

    /**
     * A player counts as banned from the land only when every area bans them; one area without the
     * ban gives false.
     */
    @Override
    public boolean isBanned(UUID uuid) {
        for (AbstractArea value : this.getAreas()) {
            if (!value.isBanned(uuid)) return false;
        }

        return true;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * True when the player's role in the default area is the owner role.
     */
    public boolean isOwnerOrTrustedUUID(UUID uuid) {
        return this.defaultArea.getRole(uuid).isOwnerRole();
    }

    /**
     * Owners and players with lands.admin.land_edit may edit the land.
     */
    public boolean canEditLand(LandPlayerBase player) {
        return this.isOwnerOrTrustedUUID(player.getUID()) || player.hasPermission("lands.admin.land_edit");
    }

    @Override
    public boolean isTrusted(@NotNull LandPlayer lp) {
        return this.isTrusted(lp.getUID());
    }

    /**
     * Any member, or a player with lands.admin.land_edit.
     */
    public boolean canTrustEdit(LandPlayerBase player) {
        return this.isTrusted(player.getUID()) || player.hasPermission("lands.admin.land_edit");
    }

    @Override
    public boolean isTrusted(@NotNull UUID uuid) {
        // Membership is the members map, whatever the roles in single areas.
        return this.members.containsKey(uuid);
    }

    @Override
    public boolean isWarField() {
        return this.warEnabled;
    }

    /**
     * Does nothing outside a nation.
     */
    public void markLevelUpdateNation() {
        if (this.nation == null) return;

        this.nation.calculateLevelDefault();
    }

    /**
     * Computes the level on an asynchronous task with announcement and saving on; any error is
     * logged instead of being thrown.
     */
    public void markLevelUpdate() {
        LandsLogger.getScheduler().runTaskAsynchronously(() -> {
            try {
                this.computeLevel(true, true);
            } catch (Throwable error) {
                LandsLogger.logError("Failed to calculate level. Please check any 3rd party plugins that integrate into Lands.", error);
            }
        });
    }

    /**
     * Each member's support claims go under "chunks", the key the constructor reads back.
     */
    public JsonObject toJsonMembers() {
        JsonObject json = new JsonObject();

        members.forEach((uuid, member) -> {
            JsonObject member_json = new JsonObject();
            member_json.addProperty("chunks", member.supportClaims);

            json.add(uuid.toString(), member_json);
        });

        return json;
    }

    public int getOnlineAmount() {
        return this.onlinePlayers.size();
    }

    /**
     * Like the other relation methods, inside a nation nothing changes and false is returned.
     */
    @Override
    public boolean setEnemy(AbstractMemberHolder land, @Nullable LandPlayerBase player) {
        if (nation == null) {
            return super.setEnemy(land, player);
        }

        return false;
    }

    /**
     * Removes the bar from the map and then takes it down; an unknown id does nothing.
     */
    public void removeBossBar(String permission) {
        BossBarGroup bar = this.bossBars.remove(permission);
        if (bar == null) return;

        bar.remove();
    }

    @Override
    public void removeEnemy(AbstractMemberHolder land, boolean withNation, @Nullable LandPlayerBase player) {
        if (nation == null) {
            super.removeEnemy(land, withNation, player);
        }
    }

    public void hideBossBars(Player player) {
        this.bossBars.values().forEach(v -> v.removePlayer(player));
    }

    /**
     * Throws IllegalUntrustException for the owner, as untrustFromArea does.
     */
    public void untrustMember(UUID uuid) {
        this.untrustFromArea(uuid, false, null);
    }

    public void removeNationInvite(LandNationInvite invite) {
        this.invites.remove(invite);
    }

    /**
     * Leaves the player's membership alone; only their online entry and boss bars go.
     */
    public void removeOnlineMember(LandPlayerBase player) {
        this.onlinePlayers.remove(player);
        this.bossBars.values().forEach(v -> v.removePlayer(player.getPlayer()));
    }

    /**
     * Uses the area's current name, so it must run before a rename changes the key.
     */
    public boolean unregisterSubArea(ClaimedArea area) {
        return this.subAreas.remove(ConfigUtil.toKey(area.getName())) != null;
    }

    /**
     * Null resets the flags of every area; a flag updates just that flag in each one.
     */
    public void updateFlag(@Nullable Flag<?> flag) {
        if (flag == null) {
            this.getAreas().forEach(AbstractArea::resetFlags);
        } else {
            this.getAreas().forEach(area -> area.updateFlag(flag));
        }
    }

    @Override
    public CompletableFuture<Void> save() {
        // The change-save time is set only after the asynchronous save completes.
        return Lands.getPlugin().getDatabase().saveLandAsync(this).thenRun(this::setChangeSaveTime);
    }

    /**
     * Sends a chat message to all online players of the land.
     *
     * @param player  UUID of the player that sends the message.
     * @param message Message that has to be sent to all players of the land.
     */

    public void sendChat(@NotNull UUID player, @NotNull String message) {
        this.sendMessage(player, message, LandChatEvent.MessageSource.MINECRAFT);
    }

    @Override
    public void sendMessage(@NotNull UUID sender, @NotNull String message, LandChatEvent.MessageSource source) {
        // The text is sanitized before the event sees it; the sender's role comes from the default
        // area, with the visitor role for outsiders.
        message = ConfigUtil.sanitize(message);
        String name = LandsLogger.getInstance().getNameCache().getName(sender);
        TaxPayingRole role = this.getRoleOrVisitor(sender);

        // The event gets a copy of the online land players; cancelling it drops the message for
        // everyone.
        if (EventManager.callEvent(new LandChatEvent(this, sender, new ArrayList<>(this.getOnlineLandPlayers()), message, source))) {
            return;
        }

        Collection<Player> online = this.getOnlinePlayers();

        // send message to receivers
        String[] paths = {"{player}", "{land}", "{role}", "{message}"};
        String[] replacements = {name, this.getColorName(), role.getColorName(), message};

        LandsDataManager database = Lands.getPlugin().getDatabase();

        // Each online player gets the format for the source: MINECRAFT uses chat.format.minecraft,
        // any other source the second key.
        online.forEach(p -> database.getLandPlayer(p).sendMessage("chat.format." + (source == LandChatEvent.MessageSource.MINECRAFT ? "minecraft" : "discord"), paths, replacements));

        // send spy message
        this.sendChatMessage("chat.format.spy", paths, replacements, online);
    }

    /**
     * Takes the balance another server reported for the land. It was saved there, so it is not
     * saved again; the level is checked again.
     */
    public void updateBalance(double balance) {
        // No balance event is fired and nothing is published, so a received balance isn't sent
        // back out.
        this.balance = roundMoney(balance);
        this.markLevelUpdate();
    }

    @Override
    public boolean setBalance(double balance) {
        // An unchanged balance counts as success, with no event, save or publish.
        if (balance == this.balance) {
            return true;
        }

        // A negative value isn't stored: the balance becomes 0, false is returned, and no event,
        // save or publish happens.
        if (balance < 0) {
            this.balance = 0;
            return false;
        }

        double oldBalance = this.balance;
        // Rounded to two decimals; 12.3456 becomes 12.35.
        this.balance = roundMoney(balance);

        EventManager.callEvent(new LandBankBalanceChangedEvent(this, oldBalance, this.balance));

        this.setSaveChange();
        this.markLevelUpdate();
        // The other servers take the new balance with updateBalance.
        Lands.getPlugin().getRedis().publish(EventKey.LAND_BALANCE_CHANGED, new LandBalanceData(this));
        return true;
    }

    public void setFlag(@NotNull Flag<?> flag, boolean value) {
        this.getAreas().forEach(area -> area.setFlag(flag, value));
    }

    /**
     * Returns false when LandConvertEvent is cancelled; otherwise switches the type, owner, height
     * range and area defaults, then marks the land for saving.
     */
    public boolean convertTo(LandType landType, @Nullable LandPlayerBase player) {
        if (EventManager.callEvent(new LandConvertEvent(this, player, landType))) {
            return false;
        }

        this.landType = landType;

        if (landType == LandType.ADMIN) {
            this.setOwner(LandsDataManager.CONSOLE_UUID);
            this.getContainers0().forEach(container -> {
                // Admin lands get one fixed height range in every container; other types go back
                // to each world's own min and max.
                container.setYLevels(-64, 319);
            });

            this.getAreas().forEach(AbstractArea::applyAdminDefaults);
        } else {
            if (player == null) {
                throw new IllegalArgumentException("landPlayer can't be null if the landtype = player");
            }

            // The new owner is set first so the console no longer holds the owner role;
            // untrustFromArea throws for an owner.
            this.setOwner(player.getUID());
            this.untrustPlayer(LandsDataManager.CONSOLE_UUID);
            this.getContainers0().forEach(container -> {
                container.setYLevels(container.getWorldInternal().minY, container.getWorldInternal().maxY);
            });

            // Areas that belong to a nation keep their settings.
            this.getAreas().forEach(area -> {
                if (area.getNation() == null) {
                    area.restoreDefaults();
                }
            });
        }

        // update visualization if active
        if (player != null) {
            // A converting player with an active visualization sees each placed area again.
            for (ClaimedArea area : this.getSubAreaList()) {
                player.notifyVisualization(area);
            }
        }

        this.setSaveChange();
        return true;
    }

    /**
     * Rejects names that are empty once colour codes are stripped, names longer than
     * NameRules.maxLength, and names held by another land. The colour-only case uses
     * IllegalArgumentException; the length case uses IllegalUntrustException. A name identical to
     * the current coloured name returns true without firing LandRenameEvent.
     */
    @Override
    public boolean setName(@Nullable LandPlayer player, @NotNull String rawNewName) {
        // The name is cleaned and colourized; the colourless form is used for the emptiness check
        // and the lookups.
        String newName = ConfigUtil.colorize(cleanName(rawNewName));
        String newNameStripped = ChatColor.stripColor(newName);

        if (newNameStripped.length() == 0) {
            throw new IllegalArgumentException("Can't set efficently empty name (includes only color codes).");
        }

        if (ConfigUtil.stripFormatting(newName).length() > NameRules.maxLength) {
            throw new IllegalUntrustException("The land name is too long: " + newName);
        } else if (newName.equals(this.getColorName())) {
            return true;
        }

        // name is already taken
        ClaimedLand land = Lands.getPlugin().getDatabase().getLandByName(newNameStripped);

        if (land != null && !land.equals(this)) {
            throw new NameAlreadyTakenException("The name " + newNameStripped + " is already taken by a other land.");
        }

        // Call LandRenameEvent
        if (EventManager.callEvent(new LandRenameEvent(player, this, this.coloredName, newName))) {
            return false;
        }

        // The database lookups here go by name (see exists), so the land is taken out under its
        // old name, renamed, and loaded back at stage INIT under the new one.
        Lands.getPlugin().getDatabase().removeLand(this);
        this.setNames(newNameStripped, newName);
        this.setSaveChange();
        Lands.getPlugin().getDatabase().loadLand(this, false, false, Loadable.Stage.INIT);

        return true;
    }

    @Override
    public void setOwner(@NotNull UUID uuid) {
        // The executor is the new owner when online, else null.
        this.setOwner(uuid, Bukkit.getPlayer(uuid));
    }

    public final long getOwnerChangeCooldownLeft() {
        // 0 when the owner never changed on this object or the configured cooldown is below 1.
        // Example: cooldown 100 and 30 elapsed leave 70; 150 elapsed gives 0.
        if (this.ownerChangedAt == 0) {
            return 0;
        }

        long cooldown = LandsConfig.getInstance().getDuration("land.setowner.owner-change-cooldown");

        if (cooldown < 1) return 0;

        return Math.max(0, cooldown - TimeFormatter.elapsedSince(this.ownerChangedAt));
    }

    /**
     * Moves ownership: sub-areas, the default area, membership of the new owner, the old owner's
     * entry, the change time, an inbox note and the limits, in that order.
     */
    public void setOwner(@NotNull UUID new_owner_uuid, @Nullable Player executer) {
        UUID old_owner_uuid = this.getOwnerUID();

        // The same owner again changes nothing.
        if (old_owner_uuid.equals(new_owner_uuid)) {
            return;
        }

        // rented sub areas keep their current owner
        this.getSubAreaList().forEach(area -> {
            if (area.isRented()) {
                return;
            }
            area.setOwner(new_owner_uuid, false);
        });

        this.getBlocksManager().setOwner(new_owner_uuid, false);

        // isTrusted is false here, so no level check is queued by this call.
        this.addTrusted(new_owner_uuid, false, executer);

        // The console never stays a member after giving up ownership.
        if (old_owner_uuid.equals(LandsDataManager.CONSOLE_UUID)) {
            this.untrustPlayer(LandsDataManager.CONSOLE_UUID);
        } else {
            // Other former owners stay members; online ones are refreshed, offline ones get 0
            // support claims.
            LandTrustedPlayer member = this.getTrustedPlayer0(old_owner_uuid);

            if (Bukkit.getPlayer(old_owner_uuid) != null) {
                member.refresh();
            } else {
                member.supportClaims = 0;
            }
        }

        this.ownerChangedAt = System.currentTimeMillis();

        this.addInboxMessage(new LandsInboxMessage(InboxCategory.MEMBERS, "member.owner", new String[] {"{0}"}, new String[] {LandsLogger.getInstance().getNameCache().getName(new_owner_uuid)}, false), true, executer == null ? null : Lands.getPlugin().getDatabase().getLandPlayer(executer));
        // Limits come from the owner's permissions, so they are read again for the new owner; the
        // future isn't waited on.
        this.updateLimits();
    }

    /**
     * Applies the count to the player in every area.
     */
    public void setRoleCount(UUID uuid, int amount) {
        for (AbstractArea area : this.getAreas()) {
            area.setRoleCount(uuid, amount);
        }
    }

    public void setWarState(WarState warState) {
        // A different non-null war state first makes the land leave its current war; null just
        // clears the field.
        if (warState != null && !warState.equals(this.warState)) {
            this.leaveWar();
        }

        this.warState = warState;
    }

    public String getSpawnString() {
        // The world name of the stored spawn, as text; null without a spawn.
        return this.spawn != null ? this.spawn.getWorldName().toString() : null;
    }

    /**
     * The land as sent to other servers: the holder's data and the land's own columns, under the
     * names of the lands table.
     */
    @Override
    @NotNull
    public JsonObject toJsonExtended() {
        JsonObject json = super.toJsonExtended();

        json.addProperty("world", this.worldUlid.toString());
        json.addProperty("type", this.landType.toString());
        json.add("area", defaultArea.toJson());
        json.add("members", toJsonMembers());

        if (this.nation != null) {
            json.addProperty("nation", this.nation.getUlid().toString());
        }

        json.addProperty("balance", this.balance);

        // The title is stored without colours and cut to the maximum length, as getTitle returns
        // it.
        String titleMessage = this.getTitle();
        if (titleMessage != null) json.addProperty("title", titleMessage);

        if (this.spawn != null) json.add("spawn", this.spawn.toJsonObject());

        json.add("limits", getLimitsJson());

        if (this.category != null) {
            json.addProperty("category", this.category.getKey());
        }

        // The storage key is left out when the storage is empty.
        JsonArray storage = getStorageJson();
        if (storage != null) json.add("storage", storage);

        return json;
    }

    @Override
    public String toString() {
        return "Land{" + "id=" + this.getId() + ",name=" + this.getName() + "}";
    }

    @Override
    public boolean trustPlayer(@NotNull UUID uuid) {
        // Trusts without a player credited in the inbox.
        return trustInternal(uuid, null);
    }

    /**
     * Banned and rented areas are skipped. The player is added to the land's member map when an
     * area reported a new trust.
     */
    public boolean trustInternal(@NotNull UUID uuid, @Nullable Player trustedBy) {
        boolean msg = false;

        for (AbstractArea area : this.getAreas()) {
            if (area.isBanned(uuid)) continue;

            if (!area.isRented() && area.trustPlayer(uuid)) {
                msg = true;
            }
        }

        if (msg) {
            this.addTrusted(uuid, true, trustedBy);
        }

        return msg;
    }

    @Override
    public void unbanPlayer(@NotNull UUID uuid) {
        // Removes the ban in the default area and every placed area.
        for (AbstractArea area : this.getAreas()) {
            area.unbanPlayer(uuid);
        }
    }

    public CompletableFuture<LandChunkCoord> unclaimChunk(@Nullable LandPlayer executor, DeleteReason reason, ChunkDeleteEvent.UnclaimType type, LandChunkCoord coord, boolean refund) {
        // Completes with null when the land has no container in the chunk's world.
        LandContainer container = this.getChunkContainer(coord.getBukkitWorld(), false);

        if (container == null) {
            return CompletableFuture.completedFuture(null);
        }

        return container.unclaimChunk(executor, reason, type, coord.x, coord.z, true);
    }

    public void removeBossBars() {
        // Removing while iterating is allowed because bossBars is a ConcurrentHashMap.
        this.bossBars.keySet().forEach(this::removeBossBar);
    }

    @Override
    public boolean untrustPlayer(@NotNull UUID uuid) {
        // Untrusts as a plain removal, not a ban, with no executor.
        return untrustFromArea(uuid, false, null);
    }

    public boolean untrustFromArea(@NotNull UUID uuid, boolean ban, @Nullable Player executer) {
        // The default area's role decides, so the land's owner can't be untrusted.
        if (this.defaultArea.getRole(uuid).isOwnerRole()) {
            throw new IllegalUntrustException("Can't untrust the owner of a land.");
        }

        boolean msg = false;
        boolean untrustLand = true;

        for (AbstractArea area : this.getAreas()) {
            try {
                if (area.untrustPlayer(uuid)) {
                    msg = true;
                }
            } catch (OwnerUntrustException ex) {
                untrustLand = false;
            }
        }

        // only untrust from the land if no area refused it
        if (untrustLand) msg = removeTrusted(uuid, ban, executer) || msg;

        return msg;
    }

    /**
     * Shows a boss bar under the id to the land's online players for whom the filter holds (see
     * {@link #addBossBar}); with show false the bar is taken down instead.
     */
    public void broadcastBarMessage(String id, String input, String[] paths, Function<Player, String[]> replacements, @Nullable BarColor bar_color, double progress, Predicate<LandPlayer> filter, boolean show) {
        if (!show) {
            this.removeBossBar(id);
            return;
        }

        // A Bukkit player without land player data doesn't see the bar; for the others the
        // caller's filter decides.
        this.addBossBar(id, input, paths, replacements, bar_color, progress, player -> {
            LandPlayerBase landPlayer = Lands.getPlugin().getDatabase().getLandPlayer(player);
            return landPlayer != null && filter.test(landPlayer);
        });
    }

    /**
     * The predicate is used only when the bar is first created; later calls update just the title
     * and progress.
     */
    public void addBossBar(String permission, String input, String[] paths, Function<Player, String[]> replacements, @Nullable BarColor bar_color, double progress, Predicate<Player> predicate) {
        BossBarGroup bossBar = this.bossBars.get(permission);

        if (bossBar == null) {
            bossBar = this.createBossBar(permission, predicate);
        }

        bossBar.setTitle(input, paths, replacements, null);
        bossBar.setProgress(progress);
    }

    /**
     * An offline owner's limit is looked up asynchronously and the returned future completes after
     * it is stored; an online owner's limit is stored at once and a completed future returned.
     */
    private CompletableFuture<Void> updateLimitAsync(String permissionTag) {
        Player player = Bukkit.getPlayer(this.getOwnerUID());

        if (player == null) {
            return LandsLogger.getFramework().getPermissionLimits().getLimitAsync(this.getOwnerUID(), permissionTag).thenAccept(v -> {
                this.setLimit(permissionTag, v.getValue());
            });
        } else {
            this.setLimit(permissionTag, LandsLogger.getFramework().getPermissionLimits().getLimit(player, permissionTag).getValue());
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Refreshes the member and parts limits; the areas limit is only read in getLimit.
     */
    public CompletableFuture<Void> updateLimits() {
        return CompletableFuture.allOf(updateLimitAsync("lands.members"), updateLimitAsync("lands.parts"));
    }

    /**
     * Completes when the limits and every member's refresh are done.
     */
    public CompletableFuture<Void> refreshLimits() {
        Collection<CompletableFuture> futures = new ArrayList<>();
        futures.add(this.updateLimits());
        this.members.values().forEach(member -> futures.add(member.refreshAsync()));
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    public void setLimit(String permissionTag, int value) {
        // The land is marked for saving only when the value is new or different.
        Integer old = this.claimLimits.put(permissionTag, value);
        if (old == null || value != old) {
            this.setSaveChange();
        }
    }

    /**
     * Every cached limit becomes a number property under its permission tag.
     */
    public JsonObject getLimitsJson() {
        JsonObject json = new JsonObject();
        this.claimLimits.forEach(json::addProperty);

        return json;
    }

    /**
     * A new member gets a LandTrustedPlayer and the land is marked for saving; the console gets no
     * join note and no level check, and other players get a level check only when isTrusted is
     * set.
     */
    protected void addTrusted(UUID uuid, boolean isTrusted, @Nullable Player trustedBy) {
        LandTrustedPlayer trusted = this.members.get(uuid);

        if (trusted == null) {
            new LandTrustedPlayer(uuid, this).register();

            if (!uuid.equals(LandsDataManager.CONSOLE_UUID)) {
                this.addInboxMessage(new LandsInboxMessage(InboxCategory.MEMBERS, "member.join", new String[] {"{0}"}, new String[] {LandsLogger.getInstance().getNameCache().getName(uuid)}, false), true, trustedBy == null ? null : Lands.getPlugin().getDatabase().getLandPlayer(trustedBy));

                if (isTrusted) {
                    this.markLevelUpdate();
                }
            }
            this.setSaveChange();
        }

        // Player data loaded in memory gets the land; the last argument says whether the member is
        // new.
        LandPlayerBase player = Lands.getPlugin().getDatabase().getPlayerData(uuid);
        if (player != null) {
            player.addClaim(this, true, trusted == null);
        }
    }

    /**
     * Returns true only when a real member other than the console was removed; the leave or ban
     * note names the executor when given, and a level check and save mark follow.
     */
    protected boolean removeTrusted(@NotNull UUID uuid, boolean ban, @Nullable Player executer) {
        boolean msg = this.members.remove(uuid) != null;

        LandPlayerBase lp = Lands.getPlugin().getDatabase().getPlayerData(uuid);

        if (lp != null) {
            lp.removeTrustedLand(this);
        }

        if (msg && !uuid.equals(LandsDataManager.CONSOLE_UUID)) {
            if (!ban) {
                this.addInboxMessage(new LandsInboxMessage(InboxCategory.MEMBERS, "member.leave", new String[] {"{0}"}, new String[] {LandsLogger.getInstance().getNameCache().getName(uuid)}, false), true, executer == null ? null : Lands.getPlugin().getDatabase().getLandPlayer(executer));
            } else {
                this.addInboxMessage(new LandsInboxMessage(InboxCategory.MEMBERS, "member.ban", new String[] {"{0}"}, new String[] {LandsLogger.getInstance().getNameCache().getName(uuid)}, false), true, executer == null ? null : Lands.getPlugin().getDatabase().getLandPlayer(executer));
            }

            this.markLevelUpdate();
            this.setSaveChange();
            return true;
        }

        return false;
    }

    /**
     * Registers the bar, then adds online players who aren't standing in a rented area.
     */
    private BossBarGroup createBossBar(String permission, Predicate<Player> predicate) {
        BossBarGroup bar = BossBarGroup.create(permission, predicate);
        this.bossBars.put(permission, bar);

        this.getOnlineLandPlayers().forEach(player -> {
            Player online = player.getPlayer();
            AbstractArea area = online == null ? null : this.getAreaAt(online.getLocation());
            if (online == null || area != null && area.isRented()) return;
            bar.addPlayer(online);
        });

        return bar;
    }

    private TaxPayingRole getRoleOrVisitor(UUID player) {
        TaxPayingRole role = this.defaultArea.getRole(player);
        // A visitor gets the default area's visitor role, used for the chat {role} placeholder.
        return role.getType() == RoleType.VISITOR ? (TaxPayingRole) this.defaultArea.getVisitorRole2() : role;
    }

    /**
     * A nation's colour is used when the land is in one and the nation option is on; otherwise the
     * land's own colour when its option is on; otherwise the configured land or admin colour.
     */
    private Integer getWebColor(String type) {
        Integer color = null;
        WebMap web = Lands.getPlugin().getWebConfig();

        if (this.nation != null && web.getBoolean("map.general." + type + ".color.from-name.nation")) {
            color = this.nation.getWebMapFillColor();
        } else if (web.getBoolean("map.general." + type + ".color.from-name.land")) {
            color = super.getWebMapFillColor();
        }

        return color == null ? this.landType != LandType.ADMIN ? web.getColor("map.general." + type + ".color.land").asRGB() : web.getColor("map.general." + type + ".color.admin").asRGB() : color;
    }

    @NotNull
    public AbstractLevel getLevelPending() {
        return getLevelRaw();
    }

    @Override
    @NotNull
    public Collection getTrustedPlayers() {
        // Returns the members' UUIDs, not TrustedPlayer objects.
        return this.getTrustedUUIDs();
    }

    @Override
    @NotNull
    public Level getLevel() {
        return getLevelRaw();
    }

    @Override
    @Nullable
    public LandCategory getCategory() {
        return getCategory0();
    }

    @Override
    @NotNull
    public TrustedPlayer getTrustedPlayer(@NotNull UUID uuid) {
        return getTrustedPlayer0(uuid);
    }

    @Override
    @Nullable
    public NationImpl getNation() {
        return getNationField();
    }

    @Override
    @Nullable
    public Area getArea(@NotNull Location loc) {
        return getAreaAt(loc);
    }

    @Override
    public Area getArea(@NotNull String name) {
        return getAreaByName(name);
    }

    @Override
    @NotNull
    public Area getDefaultArea() {
        return getBlocksManager();
    }

    @Override
    @Nullable
    public LandContainer getContainer(@NotNull World world) {
        return getLandContainer(world);
    }

    // Members under the names the rest of the plugin uses.

    /**
     * The limits a land's owner gets from permissions.
     */
    public enum LandLimitType {
        MEMBERS("lands.members"),
        PARTS("lands.parts"),
        AREAS("lands.areas");

        public final String permission;

        LandLimitType(String permission) {
            this.permission = permission;
        }
    }

    /**
     * Reads the limit for the type's permission tag through getLimit.
     */
    public int getLimit(@NotNull LandLimitType type) {
        return this.getLimit(type.permission);
    }

    @NotNull
    public DefaultArea defaultArea() {
        return this.defaultArea;
    }

    public boolean isOwner(@NotNull UUID uuid) {
        // True when the player holds the owner role in the default area.
        return this.isOwnerOrTrustedUUID(uuid);
    }

    @NotNull
    public Collection<LandContainer> getWorldContainers() {
        return this.getContainers0();
    }

    @NotNull
    public Collection<LandContainer> getContainerList() {
        return this.getContainers0();
    }

    public boolean hasWorldContainers() {
        return this.hasMemberContainers();
    }

    @Nullable
    public LandContainer getWorldContainer(@NotNull World world) {
        return this.getLandContainer(world);
    }

    @Nullable
    public LandContainer getWorldLand(@NotNull World world) {
        return this.getLandContainer(world);
    }

    @Nullable
    public LandContainer getContainer(@NotNull World world, boolean create) {
        return this.getChunkContainer(world, create);
    }

    /**
     * The container of the claim world with the given ULID.
     */
    @Nullable
    public LandContainer getWorldContainer(@NotNull UlidValue worldUlid) {
        // A linear search of the containers by the claim world's ULID; null when none matches.
        for (LandContainer container : this.getContainers0()) {
            if (container.getWorldInternal().getUlidKey().equals(worldUlid)) {
                return container;
            }
        }

        return null;
    }

    public void setContainer(@NotNull LandContainer container) {
        this.registerWorldContainer(container);
    }

    /**
     * Puts a container loaded from storage or received from another server into the land.
     */
    public void registerWorldContainer(@NotNull LandContainer container) {
        // The container is pointed at this land before it is filed; addContainer keeps an existing
        // container for the same world.
        container.setLand(this);
        this.addContainer(container);
    }

    @Nullable
    public LandContainer removeWorldContainer(@NotNull World world, boolean checkAreas) {
        LandContainer container = this.chunkContainers.get(world.getUID());

        // Null when there is no container, or when checkAreas is set and the container still holds
        // areas.
        if (container == null || checkAreas && container.hasAreas()) {
            return null;
        }

        return this.chunkContainers.remove(world.getUID());
    }

    public void replaceWorldContainer(@Nullable LandContainer old, @NotNull LandContainer container) {
        if (old != null) {
            // The old container is removed only while it is still the one mapped for its world.
            this.chunkContainers.remove(old.getWorldInternal().getWorld().getUID(), old);
        }

        this.registerWorldContainer(container);
    }

    /**
     * Adds or replaces the claim index of a world held by another server.
     */
    public void addWorldContainer(@NotNull ChunkAreaIndex index) {
        this.serverIndexes.put(index.getTenant(), index);
    }

    /**
     * The claim indexes of this land in worlds held by other servers.
     */
    @NotNull
    public Collection<ChunkAreaIndex> getLevelAreaList() {
        return this.serverIndexes.values();
    }

    /**
     * Drops the container of the claim world with the given ULID.
     */
    public void removeWorld(@NotNull UlidValue worldUlid) {
        // Does nothing when the land has no container in that world.
        LandContainer container = this.getWorldContainer(worldUlid);

        if (container != null) {
            this.chunkContainers.remove(container.getWorldInternal().getWorld().getUID());
        }
    }

    @NotNull
    public UlidValue getLandUlid() {
        return this.getUlidKey();
    }

    @NotNull
    public UlidValue getUlidValue() {
        return this.getUlidKey();
    }

    @NotNull
    public UlidValue getUID() {
        return this.getUlidKey();
    }

    @NotNull
    public UlidValue getWorldUid() {
        return this.worldUlid;
    }

    @Nullable
    public World getPrimaryWorld() {
        // Null when the database doesn't know the world by this ULID.
        LandWorldImpl world = Lands.getPlugin().getDatabase().getWorldByKey(this.worldUlid);
        return world == null ? null : world.getWorld();
    }

    @Nullable
    public LandCategoryData getCategoryOrNull() {
        return this.getCategory0();
    }

    @Nullable
    public LandCategoryData getLandCategory() {
        return this.getCategory0();
    }

    public int getChunkCountNoFlags() {
        // getChunkCountNoFlags and getOwnedChunkCount count every world with ignore-max off;
        // getChunkCount, getTotalChunks and getClaimedChunkCount count all chunks without the
        // config settings.
        return this.countChunks(null, false);
    }

    public int getChunkCount() {
        return this.countAllChunks();
    }

    public int getChunkCount(boolean includeIgnoreMax) {
        return this.countChunks(null, includeIgnoreMax);
    }

    public int getTotalChunks() {
        return this.countAllChunks();
    }

    public int getClaimedChunkCount() {
        return this.countAllChunks();
    }

    public int getOwnedChunkCount() {
        return this.countChunks(null, false);
    }

    /**
     * The chunks claimed for free, with claim blocks.
     */
    public int getFreeChunks() {
        // Example: 12 chunks with 9 paid ones leave 3 free ones.
        return this.countAllChunks() - this.countNonBorderChunks();
    }

    public int getAreaCount() {
        return this.getSubAreaCount();
    }

    public int countAreas() {
        return this.getSubAreaCount();
    }

    public int nextFreeId() {
        return this.getFreeAreaId();
    }

    @NotNull
    public Collection<AbstractArea> getAreaCollection() {
        return this.getAreas();
    }

    @Nullable
    public AbstractArea getAreaByUlid(@NotNull UlidValue ulid) {
        // Unplaced areas are searched too, since getAllAreas includes them.
        for (AbstractArea area : this.getAllAreas()) {
            if (area.getUlid().equals(ulid)) {
                return area;
            }
        }

        return null;
    }

    @Nullable
    public AbstractArea getWorldData(@NotNull UlidValue areaUlid) {
        return this.getAreaByUlid(areaUlid);
    }

    @Nullable
    public AbstractArea getArea(int id) {
        // Id 0 is the default area; any other id goes through getSubAreaById.
        return id == 0 ? this.defaultArea : this.getSubAreaById(id);
    }

    /**
     * Files the area where it belongs: an area with bounds in the container of its world, an area
     * without bounds in the registry of areas that are not placed yet.
     *
     * @return whether the land's record of the area changed
     */
    public boolean registerArea(@NotNull ClaimedArea area) {
        // Example: an area that got a cuboid leaves the registry, which counts as a change, and is
        // added to its container if that doesn't hold its id yet.
        if (area.hasCuboid()) {
            boolean changed = this.unregisterSubArea(area);
            LandContainer container = area.getLandContainer();

            if (container != null && container.getAreaById(area.getId()) == null) {
                container.addArea(area, true);
                changed = true;
            }

            return changed;
        }

        // The change is decided before the put: true only when the name key was absent.
        boolean changed = !this.subAreas.containsKey(ConfigUtil.toKey(area.getName()));
        this.registerSubArea(area);
        return changed;
    }

    /**
     * Puts an area back after it was taken out, e.g. for a rename.
     */
    public void updateArea(@NotNull ClaimedArea area, boolean save) {
        // Placed areas go back into their container, the others into the registry under their
        // current name.
        LandContainer container = area.getLandContainer();

        if (container != null) {
            container.addArea(area, save);
        } else {
            this.registerSubArea(area);
        }
    }

    @NotNull
    public Set<UUID> getTrustedUids() {
        return this.getTrustedUUIDs();
    }

    @NotNull
    public Set<UUID> getMemberUUIDs() {
        return this.getTrustedUUIDs();
    }

    @NotNull
    public Set<UUID> getMemberIds() {
        return this.getTrustedUUIDs();
    }

    /**
     * The invites the areas of the land hold for the player; null when there are none.
     */
    @Nullable
    public Collection<AbstractInvite> getMembersOf(@NotNull UUID uuid) {
        // Like getInvitesOf, but typed as AbstractInvite.
        Collection<AbstractInvite> invites = null;

        for (AbstractArea area : this.getAreas()) {
            AbstractInvite invite = area.getInvite(uuid);

            if (invite != null) {
                if (invites == null) {
                    invites = new ArrayList<>();
                }

                invites.add(invite);
            }
        }

        return invites;
    }

    /**
     * Whether the player is trusted in every area of the land.
     */
    public boolean isPlayerFullyTrusted(@NotNull UUID uuid) {
        LandTrustedPlayer trusted = this.members.get(uuid);
        return trusted != null && trusted.isTrustedWholeLand();
    }

    /**
     * The player's pending invites to the land or its areas; null when there are none.
     */
    @Nullable
    public Collection<AbstractInvite> findPlayerRole(@NotNull UUID uuid) {
        Collection<TrustInviteImpl> invites = this.getInvitesOf(uuid);
        // A new list when there are invites, so callers may change it.
        return invites == null ? null : new ArrayList<>(invites);
    }

    @Nullable
    public TrustInviteImpl getInviteFor(@NotNull UUID uuid) {
        return this.getInvite(uuid);
    }

    /**
     * Trusts the receiver in the whole land on behalf of the sender.
     */
    public boolean trustMember(@NotNull UUID sender, @Nullable Object senderData, @NotNull UUID receiver, @Nullable Object receiverData) {
        // The sender is looked up as an online player, null when offline, and only credited in the
        // join note.
        return this.trustInternal(receiver, Bukkit.getPlayer(sender));
    }

    /**
     * canEdit, canAdminister, isManager and canManage all use canEditLand; hasAccess and canAccess
     * use canTrustEdit.
     */
    public boolean canEdit(@NotNull LandPlayerBase player) {
        return this.canEditLand(player);
    }

    public boolean canAdminister(@NotNull LandPlayerBase player) {
        return this.canEditLand(player);
    }

    public boolean isManager(@NotNull LandPlayerBase player) {
        return this.canEditLand(player);
    }

    @Override
    public boolean canManage(@NotNull LandPlayerBase player) {
        return this.canEditLand(player);
    }

    public boolean hasAccess(@NotNull LandPlayerBase player) {
        return this.canTrustEdit(player);
    }

    public boolean canAccess(@NotNull LandPlayerBase player) {
        return this.canTrustEdit(player);
    }

    public boolean isAvailable() {
        // Same as exists.
        return this.exists();
    }

    /**
     * Whether the player may use the land for the flag; without a flag, whether they are a member
     * or an admin.
     */
    public boolean hasPlayerFlagAccess(@NotNull LandPlayerBase player, @Nullable RoleFlag flag, boolean notify) {
        return flag == null ? this.canTrustEdit(player) : this.hasRoleFlag2(player, flag, notify);
    }

    public boolean checkPermission(@NotNull LandPlayerBase player, @NotNull RoleFlag flag, boolean notify) {
        return this.hasRoleFlag2(player, flag, notify);
    }

    public boolean checkRoleFlag(@NotNull LandPlayerBase player, @NotNull RoleFlag flag, boolean notify) {
        return this.hasRoleFlag2(player, flag, notify);
    }

    /**
     * The role flag in the land's default area; the owner always has it.
     */
    @Override
    public boolean hasRoleFlag2(@NotNull LandPlayerBase player, @NotNull RoleFlag flag, boolean notify) {
        return this.defaultArea.checkRoleFlag(player, flag, null, notify);
    }

    @NotNull
    public SpawnUtil.SpawnStatus checkSpawnAccess(@NotNull LandPlayerBase player, boolean world, boolean message) {
        // Every spawn check alias goes through getSpawnResult.
        return this.getSpawnResult(player, message);
    }

    @NotNull
    public SpawnUtil.SpawnStatus validateSpawn(@NotNull LandPlayerBase player, boolean message, boolean world) {
        return this.getSpawnResult(player, message);
    }

    @Override
    public SpawnUtil.SpawnStatus getLandPlayerInfo(LandPlayer player, boolean message, boolean world) {
        return this.getSpawnResult(player, message);
    }

    @Nullable
    public Location getSpawnLocation() {
        return this.getSpawn();
    }

    @Nullable
    public OfflineBlockCoordinate getSpawnPosition() {
        return this.spawn;
    }

    /**
     * Where players are sent in the land: the spawn, else the middle of the land's oldest chunk
     * (its height is found when teleporting); null for a land without chunks.
     */
    @Nullable
    public OfflineBlockCoordinate getTeleportCoordinate() {
        if (this.spawn != null) {
            return this.spawn;
        }

        LandChunkCoord chunk = this.getLowestChunk(true);

        if (chunk == null) {
            return null;
        }

        // The middle of the chunk in block coordinates: chunk x 3 gives 3 * 16 + 8 = 56, and chunk
        // x -1 gives -8; the y of 0 is replaced when teleporting.
        return new OfflineBlockCoordinate(LandsLogger.getServer().getServerName(), chunk.getWorldName(), (chunk.x << 4) + 8, 0.0, (chunk.z << 4) + 8);
    }

    @Nullable
    public JsonObject getSpawnJson() {
        // Null without a spawn.
        return this.spawn == null ? null : this.spawn.toJsonObject();
    }

    /**
     * The spawn, or a safe place in the land's oldest chunk when none is set.
     */
    @Override
    @NotNull
    public CompletableFuture<OfflineBlockCoordinate> getSpawnCoordinate() {
        if (this.spawn != null) {
            return CompletableFuture.completedFuture(this.spawn);
        }

        return this.getBorderCoordinate(0);
    }

    @Override
    @NotNull
    public CompletableFuture<OfflineBlockCoordinate> getBorderCoordinate(int minLandDistance) {
        // There is one candidate only: a later attempt (after no one could stand there) has none.
        if (minLandDistance > 0) {
            return CompletableFuture.completedFuture(null);
        }

        return this.getSpawnLocationAt(minLandDistance).thenApply(location -> location == null ? null : new OfflineBlockCoordinate(location));
    }

    @Nullable
    public OfflineBlockCoordinate getMainBlockCoordinate() {
        MainBlock block = this.getMainBlock();
        // Null without a main block; otherwise the block's center as a coordinate.
        return block == null ? null : new OfflineBlockCoordinate(block.getCenter().toLocation());
    }

    @Nullable
    public MainBlock getWarshieldArea() {
        return this.getMainBlock();
    }

    public boolean hasWarshield2() {
        return this.hasWarshield();
    }

    @NotNull
    public String getShieldDisplay(@Nullable PlayerData player) {
        return this.getFormattedWarshield(player);
    }

    @Nullable
    public WarState findWarState() {
        return this.getWarState();
    }

    /**
     * Gives the land's war to its online members again, e.g. after its owner joined.
     */
    public void refreshWar() {
        me.selsarel.lands.api.war.War war = this.getWar();

        if (war != null) {
            this.getOnlineLandPlayers().forEach(player -> player.addWar(war));
        }
    }

    @Nullable
    public NationImpl getNationImpl() {
        return this.getNationField();
    }

    @Nullable
    public NationImpl getNationOrNull() {
        return this.getNationField();
    }

    @Nullable
    public NationImpl getCurrentNation() {
        return this.getNationField();
    }

    @Nullable
    public NationImpl namedAreas() {
        return this.getNationField();
    }

    @Nullable
    public AbstractMemberHolder getNationHolder() {
        return this.getNationField();
    }

    public void setNation(@Nullable NationImpl nation, boolean update) {
        // update marks the land for saving after the nation change.
        this.setNation(nation);

        if (update) {
            this.setSaveChange();
        }
    }

    public void replaceNation(@NotNull NationImpl old, @NotNull NationImpl replacement) {
        // Only the field changes; areas and online players are left as they are.
        if (old.equals(this.nation)) {
            this.nation = replacement;
        }
    }

    @NotNull
    public LandLevel getLevelAreas() {
        return this.getLevelRaw();
    }

    @NotNull
    public LandLevel levelAreas() {
        return this.getLevelRaw();
    }

    @NotNull
    public CompletableFuture<AbstractLevel> updateLevel(boolean notify) {
        // Computes asynchronously with saving on; notify chooses whether the change is announced.
        return this.calculateLevelAsync(notify, true);
    }

    public double getUpkeep(boolean includeNation) {
        return this.getUpkeepCosts();
    }

    public double getMaxBankBalance() {
        return this.getMaxBalance();
    }

    /**
     * Puts money into the bank.
     */
    public boolean addBalance(double amount) {
        // Negative amounts follow modifyBalance's rule: a result below zero is refused.
        return this.modifyBalance(amount);
    }

    @NotNull
    public CompletableFuture<Void> syncLimitations() {
        return this.refreshLimits();
    }

    public boolean setLandType(@NotNull LandType type, @Nullable LandPlayerBase player) {
        return this.convertTo(type, player);
    }

    public void resetFlag(@Nullable Flag<?> flag) {
        this.updateFlag(flag);
    }

    public void addFlags(@NotNull List<Flag> flags) {
        // Copies the raw list into a typed collection for updateFlags.
        Collection<Flag<?>> all = new ArrayList<>();
        flags.forEach(all::add);
        this.updateFlags(all);
    }

    public void addInvite(@NotNull LandNationInvite invite, boolean save) {
        this.addNationInvite(invite);

        if (save) {
            this.setSaveChange();
        }
    }

    public void removeInvite(@NotNull LandNationInvite invite, boolean save) {
        this.removeNationInvite(invite);

        if (save) {
            this.setSaveChange();
        }
    }

    /**
     * Removing first replaces an equal invite with the new object instead of keeping both.
     */
    public void updateInvite(@NotNull LandNationInvite invite) {
        this.invites.remove(invite);
        this.invites.add(invite);
    }

    /**
     * Forgets what the land holds for the player apart from membership: system flag states and
     * invites.
     */
    public void clearPlayerData(@NotNull UUID uuid) {
        this.removeSystemFlagStates(uuid);
        this.getAreas().forEach(area -> area.clearPlayer(uuid));
    }

    /**
     * After chunks were claimed: the requirement cache is refreshed and the containers of the
     * world are marked for saving.
     */
    public void updateChunks(@NotNull World world, @NotNull Collection<? extends ChunkCoordinate> chunks) {
        LandContainer container = this.getLandContainer(world);

        // An empty collection leaves the container unmarked; the cache is cleared either way.
        if (container != null && !chunks.isEmpty()) {
            container.setSaveChange();
        }

        this.refreshCache();
    }

    /**
     * Adds chunks taken over from another land to the container of the world.
     */
    public void registerChunks(@NotNull World world, @NotNull List<LandChunkCoord> chunks) {
        LandContainer container = this.getChunkContainer(world, true);

        // Nothing happens when the world isn't a claim world.
        if (container == null) {
            return;
        }

        // Each chunk is recreated for this land's container at the same x and z.
        chunks.forEach(chunk -> container.addChunk(LandChunkCoord.create(container, chunk.getX(), chunk.getZ())));
        container.setSaveChange();
        this.refreshCache();
    }

    /**
     * Claims a chunk, e.g. for an importer.
     */
    @NotNull
    public CompletableFuture<Boolean> addChunk(@Nullable LandPlayer player, @NotNull World world, int x, int z, boolean initial, boolean event, @Nullable Runnable runnable) {
        LandContainer container = this.getChunkContainer(world, true);

        if (container == null) {
            return CompletableFuture.completedFuture(false);
        }

        return container.claimChunk(player, x, z, initial, event, true, runnable);
    }

    @Nullable
    public LandChunkCoord getChunkToRemove(boolean oldest) {
        return this.getLowestChunk(oldest);
    }

    /**
     * Drops cached level requirements, since the land's chunks changed.
     */
    public void refreshCache() {
        this.clearRequirementCache();
    }

    public void setUserInteractionChange() {
        this.setSaveChange();
    }

    @NotNull
    public JsonObject getMembersJson() {
        return this.toJsonMembers();
    }

    /**
     * The items of the land's storage, each as text; null if the storage is empty.
     */
    @Nullable
    public JsonArray getStorageJson() {
        JsonArray array = new JsonArray();

        // Empty slots are skipped, so the array holds only the items, in slot order.
        for (ItemStack item : this.storage.getContents()) {
            if (item != null) {
                array.add(ItemSerializer.serialize(item));
            }
        }

        return array.size() == 0 ? null : array;
    }

    @Override
    @NotNull
    public ClaimedLand getParent() {
        return this;
    }

    @Override
    @NotNull
    public Collection<ClaimedLand> getClaimedLands() {
        return java.util.Collections.singletonList(this);
    }

    @Override
    public boolean canUpgrade(@NotNull ClaimedLand land) {
        // A land can be upgraded only by itself.
        return this.equals(land);
    }

    /**
     * The members online, as the nation counts them.
     */
    @Override
    public int getMaxMembers2() {
        return this.getOnlineLandPlayers().size();
    }

    /**
     * A land received from another server takes the place of the copy loaded here: the claims, the
     * online members and the membership of its nation move over to it.
     */
    @Override
    public void takeOver(@NotNull AbstractMemberHolder sender) {
        super.takeOver(sender);

        ClaimedLand other = (ClaimedLand) sender;
        // Iterates a copy, since registering each container changes its land and this land's map.
        new ArrayList<>(other.getContainers0()).forEach(this::registerWorldContainer);
        other.getLevelAreaList().forEach(this::addWorldContainer);

        if (this.nation != null) {
            // Swaps the member in the nation so it points at the received object.
            this.nation.replaceMember(other, this);
        }

        // Each online player's land entry moves from the old object to this one.
        for (LandPlayerBase player : new ArrayList<>(other.onlinePlayers)) {
            player.replaceLand(other, this);
        }
    }

    /**
     * Saves the land if it changed, then sends it to the other servers.
     */
    @NotNull
    public CompletableFuture<Void> saveAndPublishToRedis() {
        if (this.hasSaveChange()) {
            // Publishing waits until the save completes.
            return Lands.getPlugin().getDatabase().saveLandAsync(this).thenCompose($ -> this.publishToRedis());
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    @NotNull
    public CompletableFuture<Void> syncToRedis() {
        // The land goes to Redis through PERSISTER.
        return Lands.getPlugin().getRedis().store(PERSISTER, this);
    }

    /**
     * Stage INIT links the land to its stored nation, once all holders are loaded.
     */
    public void init(boolean loadExtra, @NotNull Loadable.Stage stage) {
        // Only stage INIT with a stored nation does anything; other calls return.
        if (stage != Loadable.Stage.INIT || this.pendingNation == null) {
            return;
        }

        NationImpl stored = Lands.getPlugin().getDatabase().getNationByKey(UlidValue.parse(this.pendingNation));
        // The stored ULID is cleared before the lookup, so a later call does nothing even when no
        // nation was found.
        this.pendingNation = null;

        if (stored != null) {
            // The nation gets the land as a member and the field is set directly, without
            // setNation.
            stored.addLandMember(this);
            this.nation = stored;
        }
    }

    /**
     * Makes the land known to its online members and, for a land loaded later, links its nation.
     */
    public void load(boolean loadExtra, @NotNull Loadable.Stage stage) {
        // A land loaded at stage ALL links its nation here, because it missed the earlier INIT
        // pass.
        if (stage == Loadable.Stage.ALL) {
            this.init(loadExtra, Loadable.Stage.INIT);
        }

        // Only players with data in memory get the land; offline ones pick it up elsewhere.
        for (UUID uuid : this.getTrustedUUIDs()) {
            LandPlayerBase player = Lands.getPlugin().getDatabase().getPlayerData(uuid);

            if (player != null) {
                player.addClaim(this, true, false);
            }
        }
    }

    /**
     * Releases what the land holds while loaded: its boss bars. The online members stay, since
     * deleteLand still walks them after this, to take the land out of their lists.
     */
    public void unload() {
        this.removeBossBars();
    }

    /**
     * Whether the player has the flag in the land: the owner always has every flag; the message
     * of a refusal names the land, the flag and its bypass permission.
     */
    @Override
    @NotNull
    public LandResult<Boolean> getRoleFlagValue(@NotNull LandPlayerBase player, @NotNull RoleFlag flag) {
        // The default area's role flag decides for everyone but the owner; the refusal message is
        // not sent here.
        if (!this.getOwnerUID().equals(player.getUID()) && !this.hasRoleFlag2(player, flag, false)) {
            return new LandResult<>(ResultType.FAILURE, "general.noaccess.land", new String[]{"{land}", "{flag}", "{bypass}"},
                    new String[]{this.getColorName(), flag.getName(), flag.getBypassPermission()}, false);
        }

        return new LandResult<>(ResultType.SUCCESS, null, null, null, true);
    }

    @NotNull
    public LandResult<Boolean> checkFlag(@NotNull LandPlayerBase player, @NotNull RoleFlag flag) {
        return this.getRoleFlagValue(player, flag);
    }

    public boolean hasFlagAccess(@NotNull UUID uuid, @NotNull RoleFlag flag) {
        return this.hasFlag(uuid, flag);
    }

    /**
     * Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314 and gives 3.14.
     */
    private static double roundMoney(double value) {
        return Math.round(value * 100D) / 100D;
    }
}
