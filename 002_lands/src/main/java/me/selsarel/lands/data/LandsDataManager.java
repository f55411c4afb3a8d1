/*
 * Keeps the plugin's in-memory registry of claim worlds, lands, nations, wars, online players and
 * cooldowns, and moves that data between memory and a storage backend whose reads, writes and
 * deletes are left abstract for subclasses. Lands and nations are each indexed by name key,
 * numeric id and ULID, plus one holder map shared by both, and the load, remove and replace
 * methods keep those maps in step. loadInitialData fills the maps at startup in a fixed order;
 * saveAndClose writes them back at shutdown; migrate copies them into another instance and saves
 * through it. Permission checks for flight, damage and flags route a location to its LandWorldImpl
 * and area. Most asynchronous saves run on the executor that getExecutor returns.
 */
package me.selsarel.lands.data;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.EventUtils.DatabaseType;
import me.selsarel.lands.util.KeyValuePair;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.signs.HologramEntry;
import me.selsarel.lands.signs.LeaderboardSign;
import me.selsarel.lands.data.model.Loadable.Stage;
import me.selsarel.lands.data.model.Sync;
import me.selsarel.lands.sync.data.relation.RelationSnapshot;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.invites.AbstractInvite;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.api.land.rental.RentalType;
import me.selsarel.lands.area.model.ChunkAreaIndex;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.area.model.UnknownTenant;
import me.selsarel.lands.impl.blockcoord.Cuboid;
import me.selsarel.lands.impl.blockcoord.WorldBlockCoord;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.flags.registry.FlagRegistryImpl;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.impl.inbox.LandsInboxMessage;
import me.selsarel.lands.impl.blockcoord.chunk.ChunkInfo;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.map.CombatTagImpl;
import me.selsarel.lands.map.SpawnType;
import me.selsarel.lands.player.ConsoleLandPlayer;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.data.model.player.impl.NpcLandPlayer;
import me.selsarel.lands.player.OfflineLandPlayer;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.player.SavedLandPlayer;
import me.selsarel.lands.visualization.ChunkVisualization;
import me.selsarel.lands.war.ActiveWar;
import me.selsarel.lands.war.declaration.AbstractWar;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;
import me.selsarel.lands.data.database.LegacySqlDatabase;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.framework.database.AbstractDatabase;
import me.selsarel.lands.framework.database.cache.ExpiringCache;
import me.selsarel.lands.framework.database.handler.Handler;
import me.selsarel.lands.core.messages.Messages;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.framework.player.LandPlayerData;
import me.selsarel.lands.core.network.ServerFilter;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.EventManager;
import me.selsarel.lands.core.utils.version.PluginVersion;
import me.selsarel.lands.framework.util.TimeFormatter;
import me.selsarel.lands.listeners.PlayerProtectionListener;
import me.selsarel.lands.sync.event.EventKey;
import me.selsarel.lands.data.event.war.DeclarationSentEvent;
import me.selsarel.lands.data.event.war.WarData;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.settings.nation.NationConfig;
import me.selsarel.lands.tasks.backup.BackupTask;
import me.selsarel.lands.landview.LandViewTask;
import me.selsarel.lands.tasks.land.SaveTask;
import me.selsarel.lands.sorting.SortingContextBase;
import me.selsarel.lands.util.SpawnUtil;
import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.api.events.player.database.PlayerDataLoadedEvent;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.inbox.InboxCategory;
import me.selsarel.lands.api.blockworks.ChunkCoordinate;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.nation.Nation;
import me.selsarel.lands.api.player.OfflinePlayer;
import me.selsarel.lands.api.player.PlayerCooldown;
import me.selsarel.lands.api.relations.Relation;
import me.selsarel.lands.api.sorting.Sorting;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.captureflag.CaptureFlag;
import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.api.war.enums.WarTeam;
import me.selsarel.lands.api.war.storage.WarHandler;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns every cache below; concrete subclasses only supply storage-specific loading, saving and
 * deleting, the area indexes and the executor returned by getExecutor.
 */
public abstract class LandsDataManager extends AbstractDatabase implements LandsDatabase {

    /** The name of the core's channel that carries this server's name to the other servers. */
    public static final String SERVER_CHANNEL = "server";

    /**
     * Keys pass through ConfigUtil.normalizeKey in setSetting, getSetting and removeSetting, so
     * all three must be used for a key to match. The shown code stores "version", "version_prev"
     * and reads and removes "prevflags" here.
     */
    protected final HashMap<String, Object> settings = new HashMap<>();
    /**
     * Keyed by the Bukkit world UUID so a Location or World resolves directly; addWorld and
     * removeWorld update this map and worldsByKey together. Plain HashMap, unlike the player and
     * land maps.
     */
    protected final HashMap<UUID, LandWorldImpl> worldsByUid = new HashMap<>();
    /**
     * The same LandWorldImpl objects as worldsByUid, keyed by the world's ULID for lookups from
     * stored records.
     */
    protected final Map<UlidValue, LandWorldImpl> worldsByKey = new HashMap<>();
    /**
     * Cache of players whose data is loaded; addPlayer and removePlayer also flip the player's
     * online field when they change an entry.
     */
    protected final ConcurrentHashMap<UUID, OnlineLandPlayer> playersByUuid = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<UlidValue, War> warsByKey = new ConcurrentHashMap<>();
    /**
     * Two-thread pool that migrate uses to run migrateData and that getAsyncExecutor hands out;
     * the save methods instead use the executor from getExecutor, and several async methods use
     * the common pool.
     */
    protected final Executor asyncExecutor = Executors.newFixedThreadPool(2);
    /**
     * One set per type 0 to 4, all created in the constructor; addHandler and isInStage fetch the
     * set without a null check, so any other type throws a NullPointerException.
     */
    protected final Map<Integer, Set<Object>> handlersByType = new HashMap<>();
    protected final Logger logger;
    /**
     * getLands and getNations return the values of the name maps, so a land or nation counts as
     * registered only while it sits under its name key; removeLand and removeNation touch the id,
     * key and holder maps only when this removal succeeds.
     */
    private final ConcurrentHashMap<String, ClaimedLand> landsByName = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, ClaimedLand> landsById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UlidValue, ClaimedLand> landsByKey = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, NationImpl> nationsByName = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, NationImpl> nationsById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UlidValue, NationImpl> nationsByKey = new ConcurrentHashMap<>();
    /**
     * Lands and nations together, keyed by ULID; getHolder, getHolders and parseWarParties read
     * from here.
     */
    private final ConcurrentHashMap<UlidValue, AbstractMemberHolder> holdersByKey = new ConcurrentHashMap<>();
    /**
     * Per player, each active cooldown mapped to the System.currentTimeMillis value at which
     * setCooldown started it.
     */
    private final ConcurrentHashMap<UUID, Map<PlayerCooldown, Long>> cooldowns = new ConcurrentHashMap<>();
    /**
     * Last issued id per TYPE_LAND or TYPE_NATION; nextId, setLastId and updateIdCounter write it.
     */
    private final Map<Integer, Integer> idCounters = new HashMap<>();
    private final long startTime = System.currentTimeMillis();
    /**
     * Holds the results of getOfflinePlayerAsync, including placeholder objects for unknown UUIDs,
     * so repeat lookups skip the database until the entry expires.
     */
    private final ExpiringCache<UUID, OfflinePlayer> offlinePlayerCache = new ExpiringCache<>(Lands.getPlugin(), 120);

    /**
     * Holds rental offers of every type; getRentalOffers filters out the ones already rented or
     * sold.
     */
    private final List<RentalOfferBase> registeredListeners = new ArrayList<>();
    protected LandPlayerBase npcPlayer;
    protected LandPlayerBase consolePlayer;

    /**
     * Size above which a non-fast shutdown passes lands, nations, players and containers through
     * SaveTask.filterForShutdown before saving.
     */
    private static final int batchSize = 1000;
    /**
     * The owner of lands no player owns: admin lands, and holders without an owner role.
     */
    public static final UUID CONSOLE_UUID = new UUID(0L, 0L);
    /**
     * Type codes for idCounters; updateIdCounter treats any type other than TYPE_NATION as lands.
     */
    public static final int TYPE_LAND = 0;
    public static final int TYPE_NATION = 1;

    /**
     * Stored and returned as is; nothing in this class calls into it.
     */
    protected SaveTask dataListener;

    public LandPlayerBase getConsolePlayer() {
        return consolePlayer;
    }

    /**
     * Builds the shared objects every lookup may need before any data is loaded: the handler sets
     * and the NPC and console players.
     */
    public LandsDataManager() {
        super(Lands.getPlugin());
        this.logger = Lands.getPlugin().getLogger();

        // The bound is inclusive, so five sets are created for types 0, 1, 2, 3 and 4.
        for (int i = 0; i <= 4; i++) {
            handlersByType.put(i, new HashSet<>());
        }

        // init fake npc player
        try {
            // Failure only logs, so the manager still starts but npcPlayer stays null.
            npcPlayer = new NpcLandPlayer(super.server, "Steve");
        } catch (Throwable error) {
            LandsLogger.error("Failed to init NPC player object.", error);
        }

        // A fresh random UUID each start, not CONSOLE_UUID; getSenderPlayer returns this object
        // for every sender that is not a Player.
        consolePlayer = new ConsoleLandPlayer(UUID.randomUUID(), "Console");
    }

    public void setSetting(String key, Object value) {
        settings.put(ConfigUtil.normalizeKey(key), value);
    }

    /**
     * Scans every land and counts those whose isOwner accepts the UUID, so the cost grows with the
     * number of lands; an unknown UUID gives 0.
     */
    public int countMemberLands(UUID uuid) {
        int amount = 0;

        for (ClaimedLand land : getLands()) {
            if (land.isOwner(uuid)) {
                amount++;
            }
        }

        return amount;
    }

    @Override
    protected Handler getHandler() {
        return null;
    }

    public void addHandler(int type, @NotNull Object initiator) {
        handlersByType.get(type).add(initiator);
    }

    public void addListener(RentalOfferBase base) {
        registeredListeners.add(base);
    }

    /**
     * The key comes from a cast, so a War whose getULID returns another type throws
     * ClassCastException here.
     */
    public void addWar(@NotNull War war) {
        warsByKey.put((UlidValue) war.getULID(), war);
    }

    /**
     * Worlds without claim data allow everything; outside any area the world-wide role flag
     * setting decides; inside an area the area checks the player's role.
     */
    public boolean hasRoleFlag(UUID uuid, Location location, RoleFlag flag) {
        LandWorldImpl world = getWorld(location.getWorld());
        if (world == null) {
            return true;
        }

        AbstractArea area = world.getRegionAt(location);
        return area == null ? world.isRoleFlagSet(flag) : area.hasRoleFlag(uuid, flag);
    }

    /**
     * Unmanaged worlds pass; otherwise the world does the area lookup and optional denial message
     * itself.
     */
    public boolean checkRoleFlag(LandPlayerBase base, Location loc, @Nullable Material block, RoleFlag flag, boolean msg) {
        LandWorldImpl world = getWorld(loc.getWorld());
        return world == null || world.hasRoleFlagAt(base, loc, block, flag, msg);
    }

    @Nullable
    @Override
    public AreaFilter findPlayerData(UUID uuid) {
        return getPlayerData(uuid);
    }

    /**
     * Checks run in a fixed order: unmanaged world, area rules, war, the always-allow setting,
     * world flag or bypass permission, then denial.
     */
    public boolean canFly(LandPlayerBase base, Location loc, boolean msg) {
        LandWorldImpl world = getWorld(loc.getWorld());
        if (world == null) {
            // Outside claim worlds flight is allowed unless LandViewTask.onlyClaimWorld is set, in
            // which case only the wilderness bypass permission allows it.
            return !LandViewTask.onlyClaimWorld || base.hasPermission(Flags.FLY.getBypassPermissionWilderness());
        }

        AbstractArea area = world.getRegionAt(loc);
        if (area != null) {
            return area.canFly(base, msg);
        }

        // Tested before isAlwaysAllowInWilderness, so a player in a war is refused flight in the
        // wilderness even when flight there is otherwise always allowed.
        if (base.isInWar()) { // player in war and in wilderness
            if (base.hasPermission(Flags.FLY.getBypassPermissionWilderness())) {
                return true;
            }

            if (msg) {
                base.sendMessage("wars.noaccess.wilderness", new String[]{"{flag}", "{bypass}"}, new String[]{Flags.FLY.getName(), Flags.FLY.getBypassPermissionWilderness()});
            }

            return false;
        }

        if (Flags.FLY.isAlwaysAllowInWilderness()) { // always allow in wilderness?
            return true;
        }

        if (world.isRoleFlagSet(Flags.FLY) || base.hasPermission(Flags.FLY.getBypassPermissionWilderness())) { // world allows flight or player has bypassperm
            return true;
        }

        if (msg) {
            Flags.FLY.sendDenied(base, null);
        }

        return false;
    }

    /**
     * Returns true whenever the world is unmanaged, the two players are the same, either carries
     * "NPC" metadata, or they share a land; only otherwise does the world's canAttack decide.
     */
    public boolean canDamage(Player damager, Player target, Location loc, boolean forceCanDamage, boolean msg) {
        LandWorldImpl world = getWorld(loc.getWorld());
        if (world == null) {
            return true;
        } else {
            if (damager.equals(target)) { // player can always damage himself
                return true;
            }

            // Entities marked with "NPC" metadata bypass the land checks entirely and may always
            // be hit or hit others.
            if (!damager.hasMetadata("NPC") && !target.hasMetadata("NPC")) {
                LandPlayerBase base = getLandPlayer(damager);
                LandPlayerBase targetLP = getLandPlayer(target);

                // Shared land wins before canAttack, so members of a common land can always damage
                // each other.
                if (base.hasSharedLand(targetLP)) {
                    return true;
                } else {
                    if (world.canAttack(base, damager, targetLP, target, loc, msg)) {
                        // A combat tag is started only for a forced damage check and only when the
                        // default duration is not 0.
                        if (forceCanDamage && CombatTagImpl.defaultDuration != 0) { // enter combat
                            new CombatTagImpl(null, base, targetLP, CombatTagImpl.defaultDuration, true);
                        }

                        return true;
                    }

                    return false;
                }
            }

            return true;
        }
    }

    /**
     * An entry expires once the time elapsed since its start reaches its cooldown's getTime. Keys
     * to drop are gathered into arrays sized to each map and removed after the iteration, where
     * the first null slot ends each removal loop; players whose maps end up empty are removed too.
     */
    public void clearExpiredCooldowns() {
        UUID[] playerToRemove = new UUID[cooldowns.size()];
        int a = 0;

        for (Map.Entry<UUID, Map<PlayerCooldown, Long>> entry : cooldowns.entrySet()) {
            // This local shadows the cooldowns field; the last loop uses this.cooldowns to reach
            // the outer map.
            Map<PlayerCooldown, Long> cooldowns = entry.getValue();
            PlayerCooldown[] cooldownToRemove = new PlayerCooldown[cooldowns.size()];
            int cx = 0;

            for (Map.Entry<PlayerCooldown, Long> e : cooldowns.entrySet()) {
                if (TimeFormatter.elapsedSince(e.getValue()) >= e.getKey().getTime()) {
                    cooldownToRemove[cx] = e.getKey();

                    if (cx < cooldownToRemove.length - 1) {
                        cx++;
                    }
                }
            }

            for (PlayerCooldown cd : cooldownToRemove) {
                if (cd == null) {
                    break;
                }

                cooldowns.remove(cd);
            }

            if (cooldowns.isEmpty()) {
                playerToRemove[a] = entry.getKey();

                if (a < playerToRemove.length - 1) {
                    a++;
                }
            }
        }

        for (UUID k : playerToRemove) {
            if (k == null) {
                break;
            }

            this.cooldowns.remove(k);
        }
    }

    @Nullable
    public final War getWar(@NotNull UlidValue id) {
        return warsByKey.get(id);
    }

    /**
     * Saves lands, world containers, nations, wars, online players, the server cache, the player
     * cache and leaderboards in that order, all inside one try, so a failure skips the later
     * saves. beforeDbShutdown, flushCache and onStorageClosed still run afterwards.
     */
    private void saveAndClose(boolean fast, @Nullable Runnable beforeDbShutdown) {
        logger.info("Closing storage.");
        super.closeStorage();

        long time = System.nanoTime();

        // save areas
        try {
            // lands
            LandsLogger.info("Saving lands...");
            Collection<ClaimedLand> toSave = getLands();

            if (!toSave.isEmpty()) {
                // In slow mode, collections of more than 1000 entries go through SaveTask.filterForShutdown
                // before saving. Fast mode saves them in one call.
                if (!fast && toSave.size() > LandsDataManager.batchSize) {
                    toSave = SaveTask.filterForShutdown(toSave);
                }

                saveLands(toSave.toArray(new ClaimedLand[0]));
                // Lands are unloaded only after their save call has returned.
                getLands().forEach(ClaimedLand::unload);
            }

            // worlds
            LandsLogger.info("Saving containers...");
            // Each world record is written before its containers, passing the same fast flag for
            // the batch threshold.
            getWorlds().forEach((world) -> saveWorld(world, fast));

            // nations
            LandsLogger.info("Saving nations...");
            if (NationConfig.getInstance().isEnabled()) {
                Collection<NationImpl> nations = getNations();

                if (!nations.isEmpty()) {
                    if (!fast && nations.size() > LandsDataManager.batchSize) {
                        nations = SaveTask.filterForShutdown(nations);
                    }

                    saveNations(nations.toArray(new NationImpl[0]));
                }
            }

            // Every capture flag is unloaded even when the war feature is disabled and no wars are
            // saved below.
            getWars().forEach(war -> war.getCaptureFlags().forEach(CaptureFlag::atUnload));

            // save wars
            if (Config.getInstance().isEnabled()) {
                LandsLogger.info("Saving wars...");

                // save all declarations
                saveDeclarations(getDeclarations().toArray(new UnilateralWarDeclaration[0]));
                saveWars(getWars().toArray(new War[0]));
            }

            // save players
            LandsLogger.info("Saving players...");
            // Each online player with cached data is unloaded and loses its combat tag; players
            // with data are saved in one batch, the rest are evicted from storage.
            Collection<LandPlayerBase> save = new ArrayList<>();

            for (Player player : Bukkit.getOnlinePlayers()) {
                LandPlayerBase base = getPlayerData(player.getUniqueId());
                if (base == null) {
                    continue;
                }

                base.unloadFromLands(false);
                base.setCombatTag(null);

                if (base.hasData()) {
                    save.add(base);
                } else {
                    evictPlayer(base.getUID());
                }
            }

            if (!save.isEmpty()) {
                if (!fast && save.size() > LandsDataManager.batchSize) {
                    save = SaveTask.filterForShutdown(save);
                }

                savePlayerList(save);
            }

            if (ServerFilter.isCacheEnabled()) {
                LandsLogger.info("Saving server cache...");
                saveCache(false);
            }

            // save player cache
            LandsLogger.info("Saving player cache...");
            savePlayerCache();

            LandsLogger.info("Saving leaderboards...");
            saveLeaderboards();
        } catch (Throwable e) {
            LandsLogger.error("Failed to save all", e);
        }

        // Runs even when the saves above failed; migrateData uses it to write relations and
        // players into the target storage before the data source is flushed.
        if (beforeDbShutdown != null) {
            try {
                beforeDbShutdown.run();
            } catch (Throwable e) {
                LandsLogger.error("Failed to run before db shutdown", e);
            }
        }

        try {
            flushCache();
        } catch (Throwable e) {
            logError("Error while closing data source.", e);
        }

        // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000,000 ns logs "Took
        // 2500 ms.".
        logger.info("Took " + ((System.nanoTime() - time) / 1000000) + " ms.");

        onStorageClosed();
    }

    @Override
    public void closeStorage() {
        // Only LegacySqlDatabase instances close in fast mode, which skips the batch chunking.
        saveAndClose(this instanceof LegacySqlDatabase, null);
    }

    /**
     * Refuses when the plugin's current database has the same class as the target. Otherwise
     * connects the target, loads its stored names, renames clashing local lands and nations,
     * copies every map across, gathers player data and writes it all through the target on
     * asyncExecutor.
     */
    public final void migrate(LandsDataManager newDatabase, CommandSender sender) {
        if (Lands.getPlugin().getDatabase().getClass().equals(newDatabase.getClass())) {
            Messages.getInstance().send(sender, ChatColor.RED + "Your current database is already the same type: " + Lands.getPlugin().getDatabase().getSettings().toString());
            return;
        }

        Messages.getInstance().send(sender, ChatColor.RED + "Migrating to " + newDatabase.getSettings().toString() + ".");
        Messages.getInstance().send(sender, ChatColor.GRAY + "Connecting to the database..." + (newDatabase.getSettings() == DatabaseType.MYSQL ? " Please make sure that your credentials are set correctly in the config and the database exists." : ""));

        try {
            // initialize the new database
            newDatabase.connect();
        } catch (Throwable error) {
            error.printStackTrace();
            Messages.getInstance().send(sender, ChatColor.RED + " Failed to initialize new database. Please check your server console for more details. Credentials invalid?");
            return;
        }

        // Only the target's name maps are filled from its storage, which is enough for its
        // makeUniqueName and isNameAvailable to see names it already holds.
        newDatabase.getLandsForLoad().forEach(land -> newDatabase.landsByName.put(land.getNameKey(), land));

        if (NationConfig.getInstance().isEnabled()) {
            newDatabase.getNationsForLoad().forEach(nation -> newDatabase.nationsByName.put(nation.getNameKey(), nation));
        }

        // make names unique against the names in the new database
        getLands().forEach((land) -> {
            String name = land.getName();
            // Local names are checked against both land and nation names in the target, e.g.
            // "Castle" becomes "Castle_2" when the target already has "Castle".
            String nname = newDatabase.makeUniqueName(name);

            if (!nname.equals(name)) {
                land.setName(null, nname);
            }
        });

        if (NationConfig.getInstance().isEnabled()) {
            getNations().forEach((nation) -> {
                String name = nation.getName();
                String nname = newDatabase.makeUniqueName(name);

                if (!nname.equals(name)) {
                    nation.setName(null, nname);
                }
            });
        }

        // replicate data to the new database
        newDatabase.worldsByUid.putAll(worldsByUid);
        // putAll copies references, so both managers now share the same land, nation, world, war
        // and player objects; entries with equal keys already in the target are overwritten.
        newDatabase.worldsByKey.putAll(worldsByKey);
        newDatabase.landsByName.putAll(landsByName);
        newDatabase.landsById.putAll(landsById);
        newDatabase.landsByKey.putAll(landsByKey);
        newDatabase.nationsByName.putAll(nationsByName);
        newDatabase.nationsById.putAll(nationsById);
        newDatabase.nationsByKey.putAll(nationsByKey);
        newDatabase.holdersByKey.putAll(holdersByKey);
        newDatabase.warsByKey.putAll(warsByKey);
        newDatabase.playersByUuid.putAll(playersByUuid);

        Collection<LandPlayerBase> collection = new ArrayList<>();
        // Each stored name entry is reloaded through getUserData; entries with no player data are
        // not migrated.
        getNameEntries().forEach(entry -> {
            OnlineLandPlayer base = getUserData(entry.getKey());
            if (base == null) {
                return;
            }

            collection.add(base);
        });

        // Runs migrateData on the target with itself as the database argument; migrate returns
        // before any data is written.
        CompletableFuture.runAsync(() -> newDatabase.migrateData(newDatabase, collection, sender), asyncExecutor);
    }

    /**
     * Scans every land and collects those where the UUID is trusted, into a new list.
     */
    protected final Collection<ClaimedLand> getTrustedLands(@NotNull UUID uuid) {
        return getLands().stream().filter((land) -> land.isTrusted(uuid)).collect(Collectors.toList());
    }

    // init LandPlayerData objects
    @Override
    public LandPlayerData newPlayerData(UUID uuid, String name, @Nullable String proofName, boolean online) {
        return new SavedLandPlayer(uuid, name, proofName, online);
    }

    @Override
    public LandPlayerData newPlayerData(JsonObject object) {
        return new SavedLandPlayer(object);
    }

    /**
     * No executor is passed, so evictArea runs on the common fork-join pool rather than on
     * getExecutor.
     */
    @NotNull
    public CompletableFuture<Void> evictAreaAsync(@NotNull UlidValue holderKey, int areaId) {
        return CompletableFuture.runAsync(() -> evictArea(holderKey, areaId));
    }

    public CompletableFuture<Void> evictPlayerAsync(@NotNull UUID uuid) {
        return CompletableFuture.runAsync(() -> LandsDataManager.this.evictPlayer(uuid), getExecutor());
    }

    /**
     * The nation is unloaded through unloadArea with its ULID and numeric id, on the common pool.
     */
    public CompletableFuture<Void> evictNationAsync(NationImpl nation) {
        return CompletableFuture.runAsync(() -> unloadArea(nation.getUlidKey(), nation.getId()));
    }

    public abstract Executor getExecutor();

    /**
     * Every node unloads the player and removes it from the cache; only the sender node applies
     * the combat-quit kill and saves the player.
     */
    @Override
    public void onPlayerQuit(@NotNull UUID uuid, @NotNull NodeType source) {
        OnlineLandPlayer base = getPlayerData(uuid);
        if (base == null) {
            return;
        }

        base.unloadFromLands(true);
        removePlayer(uuid);

        if (source == NodeType.SENDER) {
            if (base.getCombatTagRef() != null && LandsConfig.getInstance().getBoolean("land.combat.tag.quit-kill")) {
                // The static flag is true only while setHealth(0) runs and is reset straight
                // after.
                PlayerProtectionListener.inCombat = true;
                base.getPlayer().setHealth(0);
                PlayerProtectionListener.inCombat = false;
            }

            base.save();
        }
    }

    public CompletableFuture<Void> deleteDeclarationAsync(UnilateralWarDeclaration description) {
        return CompletableFuture.runAsync(() -> {
            deleteDeclaration(description.getId(), description.getAttackerHolder().getUlidKey(), description.getDefenderHolder().getUlidKey());
        });
    }

    /**
     * Non-sender nodes return a completed future and change nothing. The returned future waits for
     * the war handler's deletion, if any, and for the local task, whose errors are logged and
     * swallowed.
     */
    public CompletableFuture<Void> deleteWarState(@NotNull WarState state, @NotNull NodeType source) {
        if (source != NodeType.SENDER) {
            return CompletableFuture.completedFuture(null);
        }

        Collection<CompletableFuture<Void>> completableFutures = new ArrayList<>();

        if (state instanceof War) {
            WarHandler warHandler = Lands.getPlugin().getWarHandler();

            if (warHandler != null) {
                try {
                    // A null future from the handler makes requireNonNull throw inside the try, so
                    // it is logged and not waited on.
                    completableFutures.add(Objects.requireNonNull(warHandler.deleteWarFromDatabase((War) state), "3rd party plugin returned null for method that is tagged as NonNull"));
                } catch (Throwable error) {
                    LandsLogger.error("3rd party plugin failed to delete war. Please notify the author of " + warHandler.getIntegration().getName(), error);
                }
            }
        }

        completableFutures.add(CompletableFuture.runAsync(() -> {
            if (state instanceof War) {
                War war = (War) state;

                // Only when checkWar returns true is the end published; saveBoth runs after the
                // publish, and the returned future does not wait for it.
                if (checkWar(war)) {
                    Lands.getPlugin().getRedis().publish(EventKey.WAR_ENDED, new WarData(war)).thenRun(() -> AbstractWar.saveBoth(state));
                }
            } else if (state instanceof UnilateralWarDeclaration) {
                UnilateralWarDeclaration war = (UnilateralWarDeclaration) state;

                if (deleteDeclaration(war.getId(), war.getAttackerHolder().getUlidKey(), war.getDefenderHolder().getUlidKey())) {
                    Lands.getPlugin().getRedis().publish(EventKey.WAR_DECLARATION_REVOKED, new DeclarationSentEvent(war, null)).thenRun(() -> AbstractWar.saveBoth(state));
                }
            } else {
                // Thrown inside the task, so exceptionally below logs it instead of failing the
                // returned future.
                throw new IllegalStateException("Unknown war state implementation");
            }
        }).exceptionally(error -> {
            LandsLogger.error("Failed to delete war state", error);
            return null;
        }));

        return CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0]));
    }

    /**
     * Same as {@link #getHolder(UlidValue)}: the land or nation of the ULID.
     */
    @Nullable
    public AbstractMemberHolder getMemberHolder(@NotNull UlidValue id) {
        return getHolder(id);
    }

    @Nullable
    public final AbstractMemberHolder getHolder(@NotNull UlidValue id) {
        return holdersByKey.get(id);
    }

    /**
     * Accepts a 26-character ULID, "LAND:<id>", "NATION:<id>", or a bare number tried as a land id
     * and then as a nation id. A null identifier returns null; a non-numeric id throws
     * NumberFormatException to the caller.
     */
    @Nullable
    public final AbstractMemberHolder getHolderByIdentifier(@Nullable String identifier) {
        if (identifier == null) {
            return null;
        }

        // first try to find by land / nation ulid
        if (identifier.length() == 26) {
            // 26 characters is the length of a ULID string; a 26-character value that fails to
            // parse falls through to the id forms.
            try {
                return getHolder(UlidValue.parse(identifier));
            } catch (IllegalArgumentException ignored) {
            }
        }

        // try to find by id
        AbstractMemberHolder holder;

        if (identifier.startsWith("LAND:")) {
            // substring(5) drops "LAND:", so "LAND:12" looks up land 12.
            holder = getLandById(Integer.parseInt(identifier.substring(5)));
        } else if (identifier.startsWith("NATION:")) {
            // substring(7) drops "NATION:", so "NATION:3" looks up nation 3.
            holder = getNationById(Integer.parseInt(identifier.substring(7)));
        } else {
            int id = Integer.parseInt(identifier);
            holder = getLandById(id);

            if (holder == null) {
                holder = getNationById(id);
            }
        }

        return holder;
    }

    /**
     * Appends the lowest free suffix starting at 2, checking land and nation names alike: with
     * "Castle" and "Castle_2" taken, the result is "Castle_3"; a free name comes back unchanged.
     */
    @NotNull
    public String makeUniqueName(@NotNull String name) {
        if (!isNameAvailable(null, name)) {
            int i = 2;
            String prefix = name + "_";

            while (!isNameAvailable(null, prefix + i)) {
                i++;
            }

            name += "_" + i;
        }

        return name;
    }

    public AbstractArea getAreaAt(Location loc) {
        LandWorldImpl world = getWorld(loc.getWorld());
        return world == null ? null : world.getRegionAt(loc);
    }

    public AbstractArea getAreaAt(World world, int x, int y, int z) {
        LandWorldImpl landWorld = getWorld(world);
        return landWorld == null ? null : landWorld.getRegionAt(x, y, z);
    }

    /**
     * Walks every chunk column the cuboid touches and merges the areas each container finds,
     * without duplicates. Returns empty when the world is unmanaged or nothing was found,
     * otherwise a non-empty list.
     */
    public Optional<Collection<ClaimedArea>> getAreasIn(Cuboid region, boolean onlyConstruction) {
        LandWorldImpl world = getWorld(region.getWorld());
        if (world == null) {
            return Optional.empty();
        }

        Collection<ClaimedArea> areas = null;

        // go through all chunks
        for (int x = region.getMinCoordinate().getChunkX(); x <= region.getMaxCoordinate().getChunkX(); x++) {
            // Chunk bounds are inclusive, e.g. block x from 0 to 31 covers chunk x 0 and 1.
            for (int z = region.getMinCoordinate().getChunkZ(); z <= region.getMaxCoordinate().getChunkZ(); z++) {
                LandContainer container = world.getChunk(x, z);

                if (container != null) {
                    Optional<Collection<ClaimedArea>> apt = container.findAreas(region, onlyConstruction);

                    if (apt.isPresent()) {
                        if (areas == null) {
                            areas = new ArrayList<>();
                        }

                        // merge with found areas
                        for (ClaimedArea area : apt.get()) {
                            // contains is a linear scan, keeping each area once even when it spans
                            // several chunks.
                            if (!areas.contains(area)) {
                                areas.add(area);
                            }
                        }
                    }
                }
            }
        }

        return Optional.ofNullable(areas);
    }

    public Object getSetting(String name) {
        return settings.get(ConfigUtil.normalizeKey(name));
    }

    public LandContainer getChunk(World world, ChunkCoordinate chunkCoord) {
        return getChunk(world, chunkCoord.getX(), chunkCoord.getZ());
    }

    public LandContainer getChunk(BlockPosition position) {
        // An arithmetic shift by 4 floors the block coordinate to its chunk: x = 35 gives chunk 2,
        // x = -1 gives chunk -1.
        return getChunk(position.world, position.x >> 4, position.z >> 4);
    }

    public LandContainer getChunk(World world, int chunkX, int chunkZ) {
        LandWorldImpl landWorld = getWorld(world);
        return landWorld != null ? landWorld.getChunk(chunkX, chunkZ) : null;
    }

    public LandContainer getChunk(Location location) {
        LandWorldImpl landWorld = getWorld(location.getWorld());
        return landWorld == null ? null : landWorld.getChunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * Returns the start timestamp in milliseconds, or null when the player or cooldown has no
     * entry.
     */
    @Nullable
    public Long getCooldown(UUID uuid, PlayerCooldown playerCooldown) {
        Map<PlayerCooldown, Long> cooldowns = this.cooldowns.get(uuid);
        return cooldowns != null ? cooldowns.getOrDefault(playerCooldown, null) : null;
    }

    /**
     * Same lookup as getCooldown, but a missing entry yields 0 instead of null.
     */
    public long getCooldownTime(UUID uuid, PlayerCooldown playerCooldown) {
        Map<PlayerCooldown, Long> cooldowns = this.cooldowns.get(uuid);
        return cooldowns != null ? cooldowns.getOrDefault(playerCooldown, 0L) : 0;
    }

    /**
     * Returns 0 for a type that has never been counted.
     */
    public int getLastId(int type) {
        return idCounters.getOrDefault(type, 0);
    }

    public ClaimedLand getLandInChunk(World world, ChunkCoordinate coord) {
        return getLandInChunk(world, coord.getX(), coord.getZ());
    }

    public ClaimedLand getLandInChunk(BlockPosition position) {
        return getLandInChunk(position.world, position.x >> 4, position.z >> 4);
    }

    public ClaimedLand getLandAt(Location location) {
        return getLandInChunk(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public ClaimedLand getLandInChunk(World world, int chunkX, int chunkZ) {
        LandWorldImpl landWorld = getWorld(world);
        return landWorld == null ? null : landWorld.getLandInChunk(chunkX, chunkZ);
    }

    /**
     * The display name is converted with AbstractMemberHolder.toCmdKey before the lookup, so
     * callers pass names as typed.
     */
    public ClaimedLand getLandByName(String name) {
        return landsByName.get(AbstractMemberHolder.toCmdKey(name));
    }

    @Nullable
    public ClaimedLand getLandById(int id) {
        return landsById.get(id);
    }

    /**
     * Same as {@link #getLandByKey(UlidValue)}, the name its other callers use.
     */
    @Nullable
    public ClaimedLand getLandByUlid(@NotNull UlidValue key) {
        return getLandByKey(key);
    }

    @Nullable
    public ClaimedLand getLandByKey(@NotNull UlidValue key) {
        return landsByKey.get(key);
    }

    /**
     * Any UUID without a cached player gets the shared npcPlayer instead of null.
     */
    @NotNull
    public LandPlayerBase getPlayerOrNpc(@NotNull UUID uuid) {
        final OnlineLandPlayer player = playersByUuid.get(uuid);
        return player == null ? npcPlayer : player;
    }

    @NotNull
    public LandPlayerBase getSenderPlayer(@NotNull CommandSender sender) {
        // Console and every other non-player sender map to the shared console player.
        return sender instanceof Player ? getLandPlayer((Player) sender) : getConsolePlayer();
    }

    @NotNull
    public LandPlayerBase getLandPlayer(@NotNull Player player) {
        return getPlayerOrNpc(player.getUniqueId());
    }

    /**
     * Looks in Redis first; on a miss reads the database through getUserData and, on the sender
     * node only, writes the result back to Redis. Any failure is logged and completes with null.
     */
    public CompletableFuture<OnlineLandPlayer> fetchPlayer(UUID uuid, NodeType source) {
        return Lands.getPlugin().getRedis().get(LandPlayerBase.PLAYER_SERIALIZER, uuid.toString()).thenApply(player -> {
            if (player == null) {
                player = getUserData(uuid);

                if (player != null && source == NodeType.SENDER) { // send player to redis
                    Lands.getPlugin().getRedis().store(LandPlayerBase.PLAYER_SERIALIZER, player);
                }
            }

            return player;
        }).exceptionally((error) -> {
            LandsLogger.error("Failed to get player data from Redis or database", error);
            return null;
        });
    }

    /**
     * Always returns a player object, with its invites and the lands it is trusted in refreshed;
     * a missing record gets a new empty one. An error also gets a new one, but without the refresh.
     */
    private CompletableFuture<OnlineLandPlayer> fetchOrCreatePlayer(UUID uuid, NodeType source) {
        // A null result from fetchPlayer, including the null produced by its own error handling,
        // becomes a new empty player here.
        return fetchPlayer(uuid, source).thenApply(player -> {
            if (player == null) {
                player = new OnlineLandPlayer(uuid);
            }

            player.refreshInvites();
            player.reloadTrustedLands();
            return player;
        }).exceptionally((error) -> {
            logError("Failed to get player from database: " + uuid, error);
            return new OnlineLandPlayer(uuid);
        });
    }

    // cached player data first, otherwise fetch it
    @NotNull
    public CompletableFuture<OnlineLandPlayer> getPlayerAsync(@NotNull UUID uuid) {
        // A cached player completes at once; otherwise fetches as the sender node, so a database
        // hit is also pushed to Redis.
        OnlineLandPlayer player = getPlayerData(uuid);
        if (player != null) {
            return CompletableFuture.completedFuture(player);
        }

        return fetchOrCreatePlayer(uuid, NodeType.SENDER);
    }

    /**
     * Reads the database synchronously on the calling thread when the player is not cached;
     * neither the result nor a new empty player is added to the cache.
     */
    public OnlineLandPlayer getOrCreatePlayerData(@NotNull UUID uuid) {
        OnlineLandPlayer base = getPlayerData(uuid);
        if (base != null) {
            return base;
        }

        base = getUserData(uuid);
        return base != null ? base : new OnlineLandPlayer(uuid);
    }

    @Nullable
    public OnlineLandPlayer getPlayerData(@NotNull UUID playerUUID) {
        return playersByUuid.get(playerUUID);
    }

    @NotNull
    public Collection<OnlineLandPlayer> getPlayers() {
        return playersByUuid.values();
    }

    public LandWorldImpl getWorldByKey(UlidValue id) {
        return worldsByKey.get(id);
    }

    /**
     * Linear scan comparing the Bukkit world name; returns null when no managed world matches.
     */
    public LandWorldImpl getWorldByName(String name) {
        for (LandWorldImpl world : getWorlds()) {
            if (world.getWorld().getName().equals(name)) {
                return world;
            }
        }

        return null;
    }

    public LandWorldImpl getWorldByUuid(UUID uuid) {
        return worldsByUid.get(uuid);
    }

    public LandWorldImpl getWorld(World world) {
        return worldsByUid.get(world.getUID());
    }

    @Nullable
    public LandWorldImpl getLandWorld(@NotNull World world) {
        return this.getWorld(world);
    }

    /**
     * Live view of the map values, not a copy.
     */
    public Collection<LandWorldImpl> getWorlds() {
        return worldsByUid.values();
    }

    /**
     * Live view of the concurrent name map; iteration does not throw when lands are added or
     * removed meanwhile.
     */
    public Collection<ClaimedLand> getLands() {
        return landsByName.values();
    }

    public Collection<? extends Land> getLandsAsLands() {
        return landsByName.values();
    }

    /**
     * Lands take precedence: a nation is looked up only when no land has the name.
     */
    public AbstractMemberHolder getMemberHolder(String name) {
        ClaimedLand land = getLandByName(name);

        return land == null ?
                getNationByName(name) :
                land;
    }

    public NationImpl getNationById(int id) {
        return nationsById.get(id);
    }

    public NationImpl getNationByKey(UlidValue id) {
        return nationsByKey.get(id);
    }

    public Executor getAsyncExecutor() {
        return asyncExecutor;
    }

    @Nullable
    public NationImpl getNationByName(String name) {
        return nationsByName.get(AbstractMemberHolder.toCmdKey(name));
    }

    /**
     * Same lookup as getNationById.
     */
    @Nullable
    public NationImpl findNationById(int id) {
        return nationsById.get(id);
    }

    public Collection<NationImpl> getNations() {
        return nationsByName.values();
    }

    public Collection<? extends Nation> getNationsAsNations() {
        return nationsByName.values();
    }

    /**
     * Increments and stores the counter before returning it: a counter of 7 becomes and returns 8,
     * an absent one returns 1.
     */
    public int nextId(int type) {
        int next = idCounters.getOrDefault(type, 0) + 1;
        idCounters.put(type, next); // update id
        return next;
    }

    /**
     * Initialises and caches the player on the main thread, then one second later, off the main
     * thread, reloads trusted lands and saves and refreshes it. On the sender node it then sends
     * the join notices. The future completes with null if the player left before the main-thread
     * task ran, and with the player once saving finishes, even after an error.
     */
    private CompletableFuture<OnlineLandPlayer> joinPlayer(@NotNull OnlineLandPlayer base, @NotNull NodeType source) {
        // The Bukkit player is read before scheduling, so the tasks below all work with this one
        // reference.
        final Player player = base.getPlayer();
        final CompletableFuture<OnlineLandPlayer> future = new CompletableFuture<>();

        LandsLogger.getScheduler().runTask(() -> {
            if (base.isOnline()) {
                base.initPlayer(player);
                // Only reached while the player is online; the later async steps run only after
                // this addPlayer.
                addPlayer(base); // do it on server thread
            } else {
                LandsLogger.warn("Couldn't add player since no longer online.");
                future.complete(null);
                return;
            }

            LandsLogger.getScheduler().runTaskLaterAsynchronously(() -> {
                base.reloadTrustedLands();
                base.saveAndRefresh(source).handle((t, error) -> {
                    if (error != null) {
                        LandsLogger.error("Failed to add player to lands", error);
                    } else {
                        if (source == NodeType.SENDER) {
                            Lands.getPlugin().getLandViewTask().updatePlayerLand(base);

                            if (LandsConfig.getInstance().getBoolean("visualization.view.join")) { // create chunk visualization
                                ChunkVisualization.create(base);
                            }

                            if (!base.getInvites().isEmpty()) { // send invites message
                                base.sendMessage("accept.notification", new String[] {"{invites}", "{cmd}"}, new String[] {String.valueOf(base.getInvites().size()), "lands invites"});
                                Lands.getPlugin().getConfiguration().runAction(player, player.getLocation(), "notification");
                            }

                            // give first join items
                            if (!player.hasPlayedBefore()) {
                                PlayerProtectionListener.giveFirstJoinItems(base);
                            }

                            // show flag changes
                            if (player.hasPermission("lands.admin.command")) {
                                PlayerProtectionListener.notifyNewFlags(player);
                            }

                            // send to spawn if not allowed to enter
                            if (!checkRoleFlag(base, player.getLocation(), null, Flags.LAND_ENTER, false)) {
                                // Players standing where they may not enter are moved to the
                                // wilderness without a message.
                                SpawnUtil.teleportToWilderness(SpawnType.NOT_ALLOWED_TO_ENTER, base, 0, false, null);
                            }

                            if (base.hasFlag(Flags.SHOW_INBOX)) { // send inbox updates
                                // Each scheduled inbox notice takes the current delay and raises
                                // it by one, so notices for successive lands arrive 1, 2, 3
                                // seconds after this point.
                                int time = 1;

                                // Messages newer than the player's last logout count as new.
                                long lastSeen = LandsLogger.getCore().getNameCache().getOfflineData(player.getUniqueId()).getLastLogout(false);

                                for (ClaimedLand land : base.getLandSet()) {
                                    List<LandsInboxMessage> posts = land.getRecentInbox(InboxCategory.POSTS, lastSeen);

                                    if (!posts.isEmpty()) {
                                        // After sorting with compareByTime, element 0 is shown as
                                        // the latest post.
                                        posts.sort(LandsInboxMessage::compareByTime);
                                        LandsLogger.getScheduler().runTaskLaterAsynchronously(() -> {
                                            base.sendMessage("inbox.new.posts", new String[] {"{amount}", "{latest}", "{land}", "{cmd}"}, new String[] {String.valueOf(posts.size()), posts.get(0).getText(base), land.getColorName(), "lands menu inbox " + ConfigUtil.normalizeKey(InboxCategory.POSTS.toString())});
                                        }, time++, TimeUnit.SECONDS);
                                    } else {
                                        // Checked only for lands with no new posts, so a land
                                        // yields at most one notice; this list is not sorted
                                        // before element 0 is shown.
                                        List<LandsInboxMessage> general = land.getRecentInbox(InboxCategory.ALL, lastSeen);

                                        if (!general.isEmpty()) {
                                            LandsLogger.getScheduler().runTaskLaterAsynchronously(() -> {
                                                base.sendMessage("inbox.new.general", new String[] {"{amount}", "{latest}", "{land}", "{cmd}"}, new String[] {String.valueOf(general.size()), general.get(0).getText(base), land.getColorName(), "lands menu inbox " + ConfigUtil.normalizeKey(InboxCategory.ALL.toString())});
                                            }, time++, TimeUnit.SECONDS);
                                        }
                                    }
                                }
                            }

                            base.notifyTaxes(player, true);
                            // Fired only on the sender node and only when saving succeeded.
                            EventManager.call(new PlayerDataLoadedEvent(base));
                        }
                    }

                    future.complete(base);
                    return null;
                });
            }, 1, TimeUnit.SECONDS);
        });

        return future;
    }

    @Override
    public CompletableFuture<? extends AreaFilter> loadPlayer(@NotNull Player player, @NotNull NodeType source) {
        // Any failure in fetching or joining returns a fresh player built from the Bukkit player,
        // which is not put into the cache.
        return fetchOrCreatePlayer(player.getUniqueId(), source).thenCompose(land -> joinPlayer(land, source)).exceptionally((error) -> {
            LandsLogger.error("Failed to load player from database: " + player.toString(), error);
            return new OnlineLandPlayer(player);
        });
    }

    /**
     * Starts from the stored name entries and adds every land member UUID missing from them with
     * the name "unresolved"; stored entries keep their names.
     */
    @Override
    protected Collection<KeyValuePair<UUID, String>> getUnresolvedNames() {
        Map<UUID, KeyValuePair<UUID, String>> map = new HashMap<>();
        getNameEntries().forEach(entry -> map.put(entry.getKey(), entry));

        for (ClaimedLand land : getLands()) {
            land.getMemberUUIDs().forEach(uuid -> {
                if (!map.containsKey(uuid)) {
                    map.put(uuid, new KeyValuePair<>(uuid, "unresolved"));
                }
            });
        }

        return map.values();
    }

    /**
     * Checks the expiring cache, then the online players, then the database. Only database results
     * are cached, and a miss caches an OfflineLandPlayer with null fields, so unknown UUIDs do not
     * hit the database again until the entry expires.
     */
    public CompletableFuture<OfflinePlayer> getOfflinePlayerAsync(UUID uuid) {
        OfflinePlayer offlinePlayer = this.offlinePlayerCache.get(uuid);

        if (offlinePlayer == null) {
            offlinePlayer = playersByUuid.get(uuid);
            if (offlinePlayer == null) {
                return getOfflinePlayer(uuid).thenApply((op) -> {
                    if (op == null) {
                        op = new OfflineLandPlayer(uuid, null, null, null);
                    }

                    this.offlinePlayerCache.put(uuid, op);
                    return op;
                });
            }
        }

        return CompletableFuture.completedFuture(offlinePlayer);
    }

    @Override
    @NotNull
    public AreaFilter getPlayerInfo(Player player) {
        return getPlayerOrNpc(player.getUniqueId());
    }

    @Override
    @NotNull
    public AreaFilter getPlayerInfo(UUID uuid) {
        return getPlayerOrNpc(uuid);
    }

    @Override
    public Collection<? extends AreaFilter> getPlayerInfos() {
        return playersByUuid.values();
    }

    /**
     * Returns the live list; changes through it affect the registered offers directly.
     */
    public List<RentalOfferBase> getListeners() {
        return registeredListeners;
    }

    /**
     * The offers that can be taken: areas for rent or for sale, not those rented or sold.
     */
    public List<RentalOfferBase> getRentalOffers() {
        return registeredListeners.stream().filter(offer -> offer.getType() == RentalType.RENT || offer.getType() == RentalType.SELL).collect(Collectors.toList());
    }

    public long getStartTime() {
        return startTime;
    }

    @NotNull
    public Collection<War> getWars() {
        return warsByKey.values();
    }

    /**
     * Returns the stored declaration for the war and attacker keys, read on the common pool.
     */
    @Override
    public final CompletableFuture<UnilateralWarDeclaration> loadClaimsAsync(@NotNull UlidValue war, @NotNull UlidValue attacker) {
        return CompletableFuture.supplyAsync(() -> getWarDeclaration(war, attacker));
    }

    /**
     * Unmanaged worlds report every natural flag as set.
     */
    public boolean isNaturalFlagSet(Location location, NaturalFlag flag) {
        LandWorldImpl world = getWorld(location.getWorld());
        return world == null ? true : world.hasNaturalFlag(location, flag);
    }

    /**
     * Loads in an order later steps rely on: lands first, then claim worlds, nations, holder init
     * for both, relations, wars and declarations, online players, a delayed pass, leaderboards and
     * flags. The delayed pass runs 50 ms later and does the work that needs every world loaded.
     */
    public void loadInitialData() {
        setClosed(false);
        createDataFolder();

        LandsLogger.debug("Performing initial data load.");

        long time = System.nanoTime();

        // load areas
        loadAreasAndChunks();

        // Kept so the delayed task can retry worlds Bukkit had not loaded at this point.
        List<String> worlds = new ArrayList<>(LandsConfig.getInstance().getClaimWorldNames()); // copy list
        worlds.forEach(this::loadClaimWorld);

        if (LandsConfig.getInstance().isRedisEnabled()) {
            // With Redis enabled, each area index is attached to its owner as a world container.
            getAreaIndexes().forEach(index -> index.getOwner().addWorldContainer(index));
        }

        if (NationConfig.getInstance().isEnabled()) {
            try {
                loadNations();
            } catch (Throwable e) {
                LandsLogger.error("Failed to load nations from database.", e);
            }
        }

        // Covers only holders registered so far, so nations take part only when they were loaded
        // above.
        getHolders().forEach(holder -> {
            try {
                holder.init(false, Stage.INIT);
            } catch (Throwable error) {
                LandsLogger.error("Failed to call later load for memberHolder", error);
            }
        });

        if (LandsConfig.getInstance().areRelationsEnabled()) {
            loadRelations();
        }

        // war
        if (Config.getInstance().isEnabled()) {
            // search for 3rd party database
            @Nullable WarHandler warHandler = Lands.getPlugin().getWarHandler();

            try {
                // A war handler may replace the stored list with its own; if it throws, the stored
                // list is kept.
                Collection<War> load = getWarsForLoad();
                if (warHandler != null) {
                    try {
                        load = warHandler.getAllWarsFromDatabase(load);
                    } catch (Throwable error) {
                        LandsLogger.error("3rd party plugin failed to retrieve wars. Please notify the author of " + warHandler.getIntegration().getName(), error);
                    }
                }

                // add wars to cache
                load.forEach(war -> {
                    try {
                        ActiveWar.initWar(war);
                    } catch (Throwable error) {
                        logDatabaseError(error, "Failed to load war.");
                    }
                });

                getDeclarationsForLoad().forEach(definition -> {
                    try {
                        // Each declaration registers itself; a failure is logged and the remaining
                        // ones still load.
                        definition.register();
                    } catch (Throwable error) {
                        logDatabaseError(error, "Failed to load declaration.");
                    }
                });
            } catch (Throwable e) {
                LandsLogger.error("Failed to load wars from database.", e);
            }
        }

        ServerFilter filter = LandsLogger.getServerFilter();

        // load currently online players
        for (Player player : filter.getOnlinePlayers()) {
            // Each online player is loaded as sender or receiver according to the filter; the
            // returned futures are not awaited.
            loadPlayer(player, filter.isSender(player) ? NodeType.SENDER : NodeType.RECEIVER);
        }

        LandsLogger.getScheduler().runTaskLater(() -> {
            // loadClaimWorld skips worlds already managed, so this only adds worlds that were
            // missing earlier.
            worlds.forEach(this::loadClaimWorld); // retry worlds that weren't loaded before

            getHolders().forEach(holder -> {
                try {
                    holder.load(false, Stage.ALL_WORLDS_LOADED);
                } catch (Throwable error) {
                    LandsLogger.error("Failed to call later load for memberHolder", error);
                }
            });

            // Level calculation for every land and nation and the land block pass run off the main
            // thread, one failure per holder being logged without stopping the rest.
            LandsLogger.getScheduler().runTaskAsynchronously(() -> {
                getLands().forEach(land -> {
                    try {
                        land.calculateLevelAsync(false, false);
                    } catch (Throwable e) {
                        LandsLogger.error("Failed to caluclate level for land " + land.getName() + ". Please check 3rd party plugins that integrate into Lands.", e);
                    }
                });

                getNations().forEach(nation -> {
                    try {
                        nation.calculateLevelAsync(false, false);
                        nation.getSpawnCoordinate();
                    } catch (Throwable e) {
                        LandsLogger.error("Failed to caluclate level for nation " + nation.getName() + ". Please check 3rd party plugins that integrate into Lands.", e);
                    }
                });

                // load land blocks
                getLands().forEach(land -> {
                    for (LandContainer container : land.getWorldContainers()) {
                        try {
                            container.getLandBlocks().forEach(AbstractLandBlock::canBeRemoved);
                        } catch (Throwable error) {
                            LandsLogger.error("Failed finish land block info load", error);
                        }
                    }
                });
            });
        }, 50, TimeUnit.MILLISECONDS);

        loadLeaderboards();

        loadFlags();

        logger.info("Initial data load took " + ((System.nanoTime() - time) / 1000000) + " ms.");
    }

    public void setLastId(int type, int id) {
        idCounters.put(type, id);
    }

    /**
     * Does nothing when the Bukkit world is not loaded, is already managed, or createWorld returns
     * null. After registering the world and loading its containers, registers the claimed
     * containers of chunks that were already loaded before this call.
     */
    public void loadWorldData(String worldName, LandsConfig.WorldHeight layers) {
        World world = Bukkit.getWorld(worldName);

        if (world == null) {
            LandsLogger.warn("Can't load world data, because world is not loaded: " + worldName);
            return;
        }

        if (getWorld(world) != null) {
            return;
        }

        LandWorldImpl landWorld = createWorld(world, layers);
        if (landWorld == null) {
            return;
        }

        addWorld(landWorld);
        loadContainers(landWorld, true);

        for (Chunk chunk : world.getLoadedChunks()) {
            int cx = chunk.getX();
            int cz = chunk.getZ();

            LandContainer container = landWorld.getChunkAt(cx, cz, false);
            if (container != null) {
                landWorld.addChunk(container, cx, cz, true, null);
            }
        }
    }

    public void addWorld(LandWorldImpl world) {
        worldsByUid.put(world.getWorld().getUID(), world);
        worldsByKey.put(world.getUlidKey(), world);
    }

    /**
     * Asks LandWorldImpl.isChunkLoaded; isChunkLoadedIn below asks hasChunk instead.
     */
    public boolean isChunkLoaded(World world, int ix, int iz) {
        LandWorldImpl landWorld = getWorld(world);
        return landWorld != null && landWorld.isChunkLoaded(ix, iz);
    }

    public boolean isChunkLoaded(Location location) {
        LandWorldImpl world = getWorld(location.getWorld());
        return world != null && world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public boolean isChunkLoadedAt(Location location) {
        return isChunkLoadedIn(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public boolean isChunkLoadedIn(World world, int ix, int iz) {
        LandWorldImpl landWorld = getWorld(world);
        return landWorld != null && landWorld.hasChunk(ix, iz);
    }

    /**
     * The type must be 0 to 4, the keys created in the constructor.
     */
    public boolean isInStage(int type, Object object) {
        return handlersByType.get(type).contains(object);
    }

    /**
     * Compares LandWorldImpl.getName, whereas getWorldByName compares the Bukkit world's name.
     */
    public boolean hasWorldNamed(String other) {
        Collection<LandWorldImpl> worlds = getWorlds();

        for (LandWorldImpl world : worlds) {
            if (world.getName().equals(other)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasWorld(@NotNull World world) {
        return worldsByUid.containsKey(world.getUID());
    }

    /**
     * Color codes are translated and then stripped, so "&cCastle" and "Castle" compete for one
     * name. Lands and nations share the namespace. With a holder, a name is also available when
     * that same holder already uses it, which lets a holder keep its own name.
     */
    public boolean isNameAvailable(@Nullable AbstractMemberHolder holder, String name) {
        name = net.md_5.bungee.api.ChatColor.stripColor(ConfigUtil.colorize(name));

        if (holder != null) {
            ClaimedLand land = getLandByName(name);
            if (land != null && !holder.equals(land)) { // name of another land
                return false;
            }

            NationImpl nation = getNationByName(name);
            return nation == null || holder.equals(nation); // name of another nation or the same nation
        } else {
            return getLandByName(name) == null && getNationByName(name) == null;
        }
    }

    /**
     * Registers the land in all three land maps and the holder map. Re-registering the same land
     * is allowed; another land with the same name throws IllegalArgumentException before any map
     * changes. With executeLater, only Stage.ALL runs land.load; any other stage throws
     * IllegalStateException after the land is already registered.
     */
    public void loadLand(ClaimedLand land, boolean executeLater, boolean loadExtra, @NotNull Stage stage) {
        ClaimedLand existsIn = getLandByName(land.getName());

        if (existsIn == null || existsIn.equals(land)) {
            land.setChangeSaveTime();
            final UlidValue key = land.getUlidKey();

            landsByName.put(land.getNameKey(), land);
            landsById.put(land.getId(), land);
            landsByKey.put(key, land);

            holdersByKey.put(key, land);
        } else {
            throw new IllegalArgumentException("Can't load a land with the same name multiple times. Origin: " + existsIn.toString() + " New: " + land.toString());
        }

        if (executeLater) {
            if (stage == Stage.ALL) {
                land.load(loadExtra, stage);
                return;
            }

            throw new IllegalStateException("Stage must be " + Stage.ALL);
        }
    }

    /**
     * Registers a land made on this server and stores it. With Target.ALL the stored land is
     * also sent to the other servers.
     */
    public void insertLand(@NotNull ClaimedLand land, boolean executeLater, boolean loadExtra, @NotNull Sync.Target target) {
        this.loadLand(land, executeLater, loadExtra, Stage.ALL);

        // saveLandAsync returns a completed future without saving when the land is not cached;
        // publishing waits for the save, and errors from either step are only logged.
        CompletableFuture<Void> saved = this.saveLandAsync(land);

        if (target == Sync.Target.ALL) {
            saved.thenCompose($ -> land.publishToRedis()).exceptionally(e -> {
                LandsLogger.logError("Failed to publish the new land " + land.getName(), e);
                return null;
            });
        }
    }

    /**
     * Registers a nation made on this server (e.g. by an importer) and stores it. With Target.ALL
     * the stored nation is also sent to the other servers.
     */
    public void insertNation(@NotNull NationImpl nation, boolean executeLater, boolean loadExtra, @NotNull Sync.Target target) {
        this.loadNation(nation, executeLater, loadExtra, Stage.ALL);

        // Saved unconditionally, whereas saveNationAsync skips nations that are not marked as
        // changed.
        CompletableFuture<Void> saved = CompletableFuture.runAsync(() -> saveNation(nation), getExecutor());

        if (target == Sync.Target.ALL) {
            saved.thenCompose($ -> nation.publishToRedis()).exceptionally(e -> {
                LandsLogger.logError("Failed to publish the new nation " + nation.getName(), e);
                return null;
            });
        }
    }

    /**
     * Replacing a different object marks the old one offline; the new one is marked online even
     * when it was already cached.
     */
    public void addPlayer(@NotNull OnlineLandPlayer player) {
        OnlineLandPlayer old = playersByUuid.put(player.getUID(), player);
        if (old != null && !player.equals(old)) {
            old.online = false;
        }

        player.online = true;
    }

    @Override
    @NotNull
    public CompletableFuture<NationImpl> getNationAsync(@NotNull UlidValue world, int id) {
        return CompletableFuture.supplyAsync(() -> getNation(world, id));
    }

    /**
     * Same registration rules as loadLand, except that it does not call setChangeSaveTime;
     * loadNations and replaceNation do that themselves.
     */
    public void loadNation(NationImpl nation, boolean executeLater, boolean loadExtra, @NotNull Stage stage) {
        NationImpl existsIn = getNationByName(nation.getName());

        if (existsIn == null || existsIn.equals(nation)) {
            final UlidValue key = nation.getUlidKey();

            nationsByName.put(nation.getNameKey(), nation);
            nationsById.put(nation.getId(), nation);
            nationsByKey.put(key, nation);

            holdersByKey.put(key, nation);
        } else {
            throw new IllegalArgumentException("Can't load a nation with the same name multiple times. Origin: " + existsIn.toString() + " New: " + nation.toString());
        }

        if (executeLater) {
            if (stage == Stage.ALL) {
                nation.load(loadExtra, stage);
                return;
            }

            throw new IllegalStateException("Stage must be " + Stage.ALL);
        }
    }

    /**
     * Builds an area from its JSON, adds it to the container and returns it; any parse error is
     * logged and yields null.
     */
    @Nullable
    public static ClaimedArea createArea(ClaimedLand land, @NotNull UlidValue world, int areaId, @NotNull LandContainer container, @Nullable World bukkitWorld, JsonObject object) {
        try {
            // Older records use the short keys "n", "invs" and "dim"; their values are copied to
            // the full names inside the passed object, which is modified in place.
            boolean oldFormat = !object.has("name");

            if (oldFormat) {
                object.add("name", object.get("n"));
                object.add("invites", object.get("invs"));
                object.add("dimension", object.get("dim"));
            }

            String name = object.get("name").getAsString();
            Cuboid cuboid = null;

            // The bounding cuboid is read only when a Bukkit world is given and a "dimension"
            // object exists; otherwise the area is created with a null cuboid.
            if (bukkitWorld != null) {
                JsonObject set = object.getAsJsonObject("dimension");

                if (set != null) {
                    String min = set.get("min").getAsString();
                    String max = set.get("max").getAsString();

                    // Corners are stored as "x:y:z", e.g. "10:64:-5" becomes block 10, 64, -5.
                    String[] minSplit = min.split(":");
                    String[] maxSplit = max.split(":");

                    cuboid = new Cuboid(new WorldBlockCoord(bukkitWorld, Integer.parseInt(minSplit[0]), Integer.parseInt(minSplit[1]), Integer.parseInt(minSplit[2])), new WorldBlockCoord(bukkitWorld, Integer.parseInt(maxSplit[0]), Integer.parseInt(maxSplit[1]), Integer.parseInt(maxSplit[2])));
                }
            }

            ClaimedArea area = new ClaimedArea(land, world, areaId, container, cuboid, name, object);
            container.addArea(area, false);
            return area;
        } catch (Throwable e) {
            LandsLogger.error("Failed to parse area. Land: " + land.getUlidKey().toString() + " Area: " + areaId, e);
        }

        return null;
    }

    /**
     * Quietly returns when the world is not loaded, already managed, or has no height
     * configuration; then loads it only if it is a claim world.
     */
    public void loadClaimWorld(@NotNull String worldName) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return;
        }

        if (hasWorld(world)) {
            return;
        }

        LandsConfig.WorldHeight layers = LandsConfig.getClaimWorld(world.getName());
        if (layers == null) {
            return;
        }

        if (LandsConfig.isClaimWorld(world)) {
            loadWorldData(world.getName(), layers);
        }
    }

    public void removeSetting(String key) {
        settings.remove(ConfigUtil.normalizeKey(key));
    }

    /**
     * Returns whether an entry was removed; the removed player is marked offline.
     */
    public boolean removePlayer(@NotNull UUID uuid) {
        LandPlayerBase player = playersByUuid.remove(uuid);

        if (player != null) {
            player.online = false;
            return true;
        } else {
            return false;
        }
    }

    public void removeRentalOffer(RentalOfferBase base) {
        registeredListeners.remove(base);
    }

    public void removeWar(UlidValue ulid) {
        warsByKey.remove(ulid);
    }

    public CompletableFuture<Void> saveLandAsync(@NotNull ClaimedLand land) {
        // Lands no longer held by the database have nothing to save; they return a completed
        // future without scheduling a task.
        if (!land.isCached()) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.runAsync(() -> saveLand(land), getExecutor());
    }

    public CompletableFuture<Void> savePlayersAsync(Collection<LandPlayerBase> players) {
        return CompletableFuture.runAsync(() -> savePlayerList(players), getExecutor());
    }

    /**
     * Applies the same rule as shutdown: players without data are evicted from storage rather than
     * saved.
     */
    public CompletableFuture<Void> savePlayerAsync(LandPlayerBase player) {
        return CompletableFuture.runAsync(() -> {
            if (player.hasData()) {
                savePlayer(player);
            } else {
                evictPlayer(player.getUID());
            }
        }, getExecutor());
    }

    /**
     * The future is discarded, so a failed save is not reported to the caller.
     */
    public void saveWorldAsync(LandWorldImpl world) {
        CompletableFuture.runAsync(() -> saveWorld(world, false), getExecutor());
    }

    /**
     * Unchanged nations return a completed future without scheduling a save.
     */
    public CompletableFuture<Void> saveNationAsync(NationImpl nation) {
        if (!nation.isChanged()) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.runAsync(() -> saveNation(nation), getExecutor());
    }

    public CompletableFuture<Void> saveNationsAsync(NationImpl... nations) {
        return CompletableFuture.runAsync(() -> saveNations(nations), getExecutor());
    }

    public final SaveTask getDataListener() {
        return dataListener;
    }

    public void setDataListener(SaveTask dataListener) {
        this.dataListener = dataListener;
    }

    public CompletableFuture<Void> saveWorldAllAsync(@NotNull LandWorldImpl world) {
        return CompletableFuture.runAsync(() -> saveWorldAll(world), getExecutor());
    }

    /**
     * Removal from the name map decides everything: if no land sits under this name key, the other
     * maps and the land's loaded state are left untouched. Otherwise the land is also unloaded.
     */
    public void removeLand(ClaimedLand land) {
        if (landsByName.remove(land.getNameKey()) != null) {
            final UlidValue key = land.getUlidKey();

            landsById.remove(land.getId());
            landsByKey.remove(key);

            holdersByKey.remove(key);
            land.unload();
        }
    }

    /**
     * The save is scheduled with the world object before the maps drop it, so the save does not
     * depend on the lookup.
     */
    public void removeWorld(World world) {
        LandWorldImpl landWorld = getWorld(world);
        if (landWorld == null) {
            return;
        }

        saveWorldAsync(landWorld);
        worldsByUid.remove(world.getUID());
        worldsByKey.remove(landWorld.getUlidKey());
    }

    /**
     * Unlike removeLand, the nation is not unloaded; returns whether it was registered under its
     * name key.
     */
    public boolean removeNation(NationImpl nation) {
        if (nationsByName.remove(nation.getNameKey()) != null) {
            final UlidValue key = nation.getUlidKey();

            nationsById.remove(nation.getId());
            nationsByKey.remove(key);

            holdersByKey.remove(key);
            return true;
        }

        return false;
    }

    public void setCooldown(UUID uuid, PlayerCooldown cooldown) {
        // The start time is stored in milliseconds; clearExpiredCooldowns compares the elapsed
        // time against the cooldown's getTime.
        cooldowns.computeIfAbsent(uuid, e -> new HashMap<>()).put(cooldown, System.currentTimeMillis());
    }

    public abstract void onVersionChange(String previous);

    /**
     * A null previous version is treated as no change. A downgrade logs a warning, calls
     * onVersionChange and returns false. An upgrade stores both versions, calls onVersionChange
     * and returns what checkVersionRules returns, e.g. "6.30.0" to "6.32.4" compares as 1 and goes
     * down the upgrade path.
     */
    public boolean isVersionChanged(String version, String newVersion) {
        if (version == null) {
            return false;
        }

        int out = compareVersions(version, newVersion);

        if (out == 0) { // no update
            return false;
        }

        if (out == -1) { // downgrade
            logger.info("It seems like you're downgrading to a older version of Lands. Please be aware that this is not supported!");
            onVersionChange(version);
            return false;
        }

        // the following code only runs if update

        logger.info("You're updating to an new version. Checking for changes. Previous: " + version + " New: " + newVersion);
        setSetting("version_prev", version);
        setSetting("version", newVersion);

        onVersionChange(version);

        return checkVersionRules(version);
    }

    /**
     * Raises the counter past the highest loaded id of the type: counter 5 with highest land id 9
     * sets 10, so the next nextId returns 11. When no id exceeds the counter, it stays as it is.
     */
    public void updateIdCounter(int type) {
        int id = getLastId(type);
        boolean found = false;

        if (type == TYPE_NATION) {
            for (NationImpl nation : getNations()) {
                int nid = nation.getId();
                if (nid > id) {
                    id = nid;
                    found = true;
                }
            }
        } else {
            for (ClaimedLand land : getLands()) {
                int lid = land.getId();
                if (lid > id) {
                    id = lid;
                    found = true;
                }
            }
        }

        if (found) {
            setLastId(type, id + 1);
        }
    }

    /**
     * The exists filter runs on the calling thread. The content check runs on the executor.
     * Containers without chunks or areas are never saved, and they are deleted from storage only
     * when loaded.
     */
    public final CompletableFuture<Void> saveChunksAsync(@NotNull LandWorldImpl world, @NotNull Collection<LandContainer> containers) {
        // The exists filter runs on the calling thread before any task is scheduled; an empty
        // result returns a completed future.
        Collection<LandContainer> save = containers.stream().filter(LandContainer::exists).collect(Collectors.toList());

        if (save.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        } else {
            return CompletableFuture.runAsync(() -> {
                save.removeIf(container -> { // remove containers without chunks or areas
                    if (!container.hasContent()) {
                        // Empty containers are deleted from storage only when modified; either way
                        // they are left out of the save.
                        if (container.isModified()) {
                            ClaimedLand land = container.getLandData();
                            deleteContainer(container.getWorldInternal().getName(), container.getWorldInternal().getUlidKey(), land.getUlidKey(), land.getId());
                        }

                        return true;
                    }

                    return false;
                });

                saveChunks(world, save);
            }, getExecutor());
        }
    }

    public abstract Collection<ChunkAreaIndex> getAreaIndexes();

    protected abstract void saveChunks(@NotNull LandWorldImpl world, @NotNull Collection<LandContainer> chunks);

    @Override
    @NotNull
    public CompletableFuture<Void> saveLandsAsync(@NotNull ClaimedLand... lands) {
        // Runs on the common pool rather than on getExecutor.
        return CompletableFuture.runAsync(() -> saveLands(lands));
    }

    @Override
    public abstract void saveLands(@NotNull ClaimedLand... lands);

    protected abstract void updateRelation(AbstractMemberHolder source, AbstractMemberHolder target);

    @Override
    public abstract void connect();

    protected abstract void saveVersion(String version, String previous);

    public abstract boolean checkWar(@NotNull War war);

    public abstract boolean deleteDeclaration(int id, @NotNull UlidValue attacker, @NotNull UlidValue defender);

    /**
     * Appends the database type to every message logged this way.
     */
    protected void logError(String message, Throwable error) {
        LandsLogger.error(message + " Type: " + getSettings().toString(), error);
    }

    /**
     * Collects the war state of each land that is in PREPARATION, cast to
     * UnilateralWarDeclaration; contains keeps a declaration once when several lands return the
     * same object.
     */
    @NotNull
    public Collection<UnilateralWarDeclaration> getDeclarations() {
        Collection<UnilateralWarDeclaration> declarations = new ArrayList<>();

        for (ClaimedLand land : getLands()) {
            WarState state = land.getWarState();
            if (state != null && state.getState() == WarStatus.PREPARATION) {
                UnilateralWarDeclaration definition = (UnilateralWarDeclaration) state;
                if (declarations.contains(definition)) {
                    continue;
                }

                declarations.add(definition);
            }
        }

        return declarations;
    }

    @NotNull
    protected abstract Collection<ClaimedLand> getLandsForLoad();

    @NotNull
    protected abstract Collection<NationImpl> getNationsForLoad();

    protected String getBackupPath(String version) {
        // Colons in the date text become dots and spaces become underscores, so the folder name
        // holds no spaces or colons.
        return Lands.getPlugin().getDataFolder().getAbsolutePath() + File.separator + "Backups" + File.separator + "VERSION_" + version + "_TIME_" + new Date().toString().replaceAll(":", ".").replaceAll(" ", "_");
    }

    public abstract War findWar(@NotNull UlidValue claim1, @NotNull UlidValue claim2);

    @NotNull
    protected abstract Collection<War> getWarsForLoad();

    @NotNull
    protected abstract Collection<UnilateralWarDeclaration> getDeclarationsForLoad();

    /**
     * A present key holds a land id; otherwise key + "n" holds a nation id, e.g. "att" for a land
     * attacker, "attn" for a nation. A record with neither key throws.
     */
    protected AbstractMemberHolder getHolderFromJson(@NotNull JsonObject object, @NotNull String key) {
        return object.has(key) ?
                getLandById(object.get(key).getAsInt()) :
                findNationById(object.get(key + "n").getAsInt());
    }

    public final Collection<AbstractMemberHolder> getHolders() {
        return holdersByKey.values();
    }

    /**
     * Reads the attacker and defender in one of two layouts and returns them in that order, or
     * null when either no longer exists.
     */
    @Nullable
    protected AbstractMemberHolder[] parseWarParties(JsonObject object) {
        AbstractMemberHolder attacker = null;
        AbstractMemberHolder defender = null;

        // The ULID layout has "attacker" and "defender" keys; a missing holder returns null
        // without a warning.
        if (object.has("attacker")) { // format with ulid keys
            attacker = getHolder(UlidValue.parse(object.get("attacker").getAsString()));
            defender = getHolder(UlidValue.parse(object.get("defender").getAsString()));

            if (attacker == null || defender == null) {
                return null;
            }
        } else { // format with ids
            // The id layout uses "att" and "def", resolved through getHolderFromJson; a missing
            // holder logs which side is gone.
            for (WarTeam team : new WarTeam[]{WarTeam.ATTACKER, WarTeam.DEFENDER}) {
                String key = team == WarTeam.ATTACKER ? "att" : "def";
                AbstractMemberHolder holder = LandsDataManager.this.getHolderFromJson(object, key);

                if (holder == null) {
                    LandsLogger.warn("The " + team.toString() + " of a declaration does not exist anymore.");
                    return null;
                }

                if (team == WarTeam.ATTACKER) {
                    attacker = holder;
                } else {
                    defender = holder;
                }
            }
        }

        return new AbstractMemberHolder[]{attacker, defender};
    }

    /**
     * Does nothing when the server cache is disabled, so callers need not check.
     */
    public final CompletableFuture<Void> saveCacheAsync() {
        if (!ServerFilter.isCacheEnabled()) {
            return CompletableFuture.completedFuture(null);
        } else {
            return CompletableFuture.runAsync(() -> saveCache(false), getExecutor());
        }
    }

    public abstract void saveCache(boolean async);

    public abstract void reloadDatabase();

    @Nullable
    protected abstract LandWorldImpl createWorld(World world, LandsConfig.WorldHeight layers);

    protected abstract void loadRelations();

    /**
     * Reads the stored allies and enemies of one holder. Holders that are not loaded are left
     * out.
     */
    @NotNull
    public abstract RelationSnapshot getRelations(@NotNull AbstractMemberHolder holder);

    /**
     * Removes the old nation, registers and loads the new one, copies state from the old one,
     * marks it changed, then swaps it in the sorting lists. A ConcurrentModificationException
     * during the swap is ignored; other errors are logged.
     */
    public void replaceNation(NationImpl old, NationImpl created) {
        removeNation(old);
        loadNation(created, true, false, Stage.ALL);

        created.replaceFrom(old);

        created.setChangeSaveTime();

        try {
            Lands.getPlugin().getSortingTask().replace(old, created);
        } catch (ConcurrentModificationException ignored) {
        } catch (Throwable error) {
            LandsLogger.error("Failed to replace nation in list on update", error);
        }
    }

    /**
     * Same sequence as replaceNation; here removeLand also unloads the old land before the new one
     * loads.
     */
    public void replaceLand(ClaimedLand old, ClaimedLand created) {
        removeLand(old);
        loadLand(created, true, false, Stage.ALL);

        created.replaceFrom((AbstractMemberHolder) old);
        created.setChangeSaveTime();

        try {
            Lands.getPlugin().getSortingTask().replace(old, created);
        } catch (ConcurrentModificationException ignored) {
        } catch (Throwable error) {
            LandsLogger.error("Failed to replace land in list on update", error);
        }
    }

    /**
     * Fetches the stored container for the land and world and swaps it in for the one the land
     * currently holds for that world; a missing stored container leaves the land unchanged.
     */
    @Override
    public void updateLandWorldContainer(@NotNull ClaimedLand land, @NotNull LandWorldImpl world) {
        LandContainer container = getContainer(land, world);
        if (container == null) {
            return;
        }

        LandContainer oldContainer = land.getWorldContainer(container.getWorldInternal().getWorld());
        land.removeContainer(container);
        land.replaceWorldContainer(oldContainer, container);
    }

    /**
     * Parses "x:z:time" with an optional fourth part, where "1" means true, e.g. "3:-7:1700:1". If
     * that fails, retries the older "ChunkCoord{x=3,z=-7,time=1700}" text, rewritten to
     * "3:-7:1700" with the flag false.
     */
    protected void loadClaimedChunk(LandContainer container, String chunkLoc) {
        try {
            String[] firstSplit = chunkLoc.split(":");
            LandChunkCoord.createAndRegister(container, Integer.parseInt(firstSplit[0]), Integer.parseInt(firstSplit[1]), Long.parseLong(firstSplit[2]), firstSplit.length > 3 ? firstSplit[3].equals("1") : false);
        } catch (Throwable error) {
            try {
                chunkLoc = chunkLoc.replace("ChunkCoord{x=", "").replace(",z=", ":").replace(",time=", ":").replace("}", "");
                String[] secondSplit = chunkLoc.split(":");
                LandChunkCoord.createAndRegister(container, Integer.parseInt(secondSplit[0]), Integer.parseInt(secondSplit[1]), Long.parseLong(secondSplit[2]), false);
            } catch (Throwable e) {
                logDatabaseError(error, "Failed to load claimed chunk to container. Land: " + container.getLand().toString());
            }
        }
    }

    @Override
    @NotNull
    public final CompletableFuture<ClaimedLand> getLandAsync(@NotNull UlidValue world, int id) {
        return CompletableFuture.supplyAsync(() -> getLand(world, id));
    }

    protected void logDatabaseError(Throwable error, String message) {
        logger.warning("[Database] ERROR: " + message);
        error.printStackTrace();
    }

    /**
     * The array holds land ULID strings; entries that fail to parse or name no loaded land are
     * skipped, and the rest contribute whatever getMembersOf returns for the UUID.
     */
    @NotNull
    public Collection<AbstractInvite> loadInvites(JsonArray array, UUID uuid) {
        ArrayList<AbstractInvite> collection = new ArrayList<>();

        array.forEach((e) -> {
            ClaimedLand land;

            try {
                land = getLandByKey(UlidValue.parse(e.getAsString()));
            } catch (IllegalArgumentException ex) {
                return;
            }

            if (land == null) {
                return;
            }

            Collection<AbstractInvite> coll = land.getMembersOf(uuid);
            if (coll == null) {
                return;
            }

            collection.addAll(coll);
        });

        return collection;
    }

    protected abstract void savePlayerList(@NotNull Collection<LandPlayerBase> players);

    protected abstract void savePlayer(@NotNull LandPlayerBase player);

    @Override
    public abstract void saveWars(War... wars);

    /**
     * Writes only the world records, not the land containers that saveWorld also writes.
     */
    protected final void saveWorlds() {
        getWorlds().forEach(this::saveWorldAll);
    }

    protected abstract void saveWorldAll(@NotNull LandWorldImpl world);

    protected void logWarning(String message) {
        LandsLogger.warn(message);
    }

    private void createDataFolder() {
        new File(super.dataFolder).mkdirs();
    }

    @Override
    @NotNull
    public CompletableFuture<Void> saveWarsAsync(War... wars) {
        return CompletableFuture.runAsync(() -> saveWars(wars));
    }

    @Override
    @NotNull
    public CompletableFuture<Void> saveClaimsAsync(UnilateralWarDeclaration... declarations) {
        return CompletableFuture.runAsync(() -> saveDeclarations(declarations));
    }

    /**
     * Compares two "major.minor.patch" versions: 1 when the second is newer, -1 when it is
     * older, 0 when both are the same.
     */
    private static int compareVersions(@NotNull String previous, @NotNull String current) {
        PluginVersion.Info from = PluginVersion.Info.parse(previous);
        PluginVersion.Info to = PluginVersion.Info.parse(current);

        // Compares major, then minor, then patch, stopping at the first difference: "6.32.3" to
        // "6.32.4" differs only in patch and gives 1.
        int compare = Integer.compare(to.getMajor(), from.getMajor());

        if (compare == 0) {
            compare = Integer.compare(to.getMinor(), from.getMinor());
        }

        if (compare == 0) {
            compare = Integer.compare(to.getPatch(), from.getPatch());
        }

        return compare;
    }

    /**
     * Returns false when the previous version lacks three numeric parts, which makes
     * isVersionChanged report false; otherwise returns true, deleting categories.yml first for
     * versions older than 6.32.4.
     */
    private boolean checkVersionRules(@NotNull String version) {
        String[] split = version.split("\\.");
        int main;
        int sub;
        int subsub;

        // make sure version split is valid
        try {
            main = Integer.parseInt(split[0]);
            sub = Integer.parseInt(split[1]);
            subsub = Integer.parseInt(split[2]);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        // The parts are compared as one version number. "6.32.3", "6.20.1" and "5.40.0" all
        // match, because each is older than 6.32.4.
        if (main < 6 || (main == 6 && (sub < 32 || (sub == 32 && subsub < 4)))) {
            LandsLogger.debug("Resetting categories.yml because of required additions.");

            try {
                File file = new File(Lands.getPlugin().getDataFolder().getAbsolutePath() + File.separator + "categories.yml");
                // A failed delete is not reported; delete returns false and the result is not
                // read.
                file.delete();
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    /**
     * Called on the target manager with itself as database, so both references are the same
     * instance. Writes worlds, then closes in fast mode with a callback that writes relations and
     * players before the flush, then announces the end repeatedly.
     */
    private void migrateData(LandsDataManager database, Collection<LandPlayerBase> players, CommandSender sender) {
        Messages.getInstance().send(sender, ChatColor.GRAY + "Saving data...");

        try {
            Set<UlidValue> worlds = new HashSet<>();
            getLands().forEach(land -> worlds.add(land.getWorldUid()));
            // Worlds referenced by lands but not loaded on this server are saved through an
            // UnknownTenant built from the key alone.
            worlds.forEach(id -> {
                if (this.getWorldByKey(id) == null) {
                    this.saveWorldAll(new UnknownTenant(id));
                }
            }); // save worlds that are referenced by lands but not loaded

            saveWorlds();

            // close database
            database.saveAndClose(true, () -> {
                Table<AbstractMemberHolder, AbstractMemberHolder, Relation> relations = HashBasedTable.create();
                Stream.concat(database.getLands().stream(), database.getNations().stream()).forEach(land -> {
                    land.getEnemies().forEach(t -> {
                        // Stores each holder pair once. If B to A is already in the table, A to B is
                        // skipped, so one updateRelation call covers both directions.
                        if (!relations.contains(t, land)) { // don't add duplicates
                            // Table.contains(row, column) finds the reverse pair, so each pair of
                            // holders is stored once per relation.
                            relations.put(land, t, Relation.ENEMY);
                        }
                    });

                    land.getAllies().forEach(t -> {
                        if (!relations.contains(t, land)) { // don't add duplicates
                            relations.put(land, t, Relation.ALLY);
                        }
                    });
                });

                // migrate relations to the new database
                relations.cellSet().forEach(cell -> {
                    // updateRelation is called once per stored pair with the row and column
                    // holders.
                    database.updateRelation(cell.getRowKey(), cell.getColumnKey());
                });

                players.forEach(database::savePlayer);
            });
        } catch (Throwable error) {
            Messages.getInstance().send(sender, ChatColor.RED + "Failed to close new storage: " + error.getMessage());
            error.printStackTrace();
            return;
        }

        // continuously inform server that migration process has ended
        LandsLogger.getScheduler().runTaskTimer(() -> {
            // Repeats every 2 seconds from now until the server stops.
            Bukkit.broadcastMessage(Messages.getInstance().getPrefix() + ChatColor.GREEN + "Migration complete. " + ChatColor.RED + "Please enable the new database type in the config and then restart your server.");
        }, 0, 2, TimeUnit.SECONDS);
    }

    @Nullable
    private Sorting<?> getSorting(JsonObject object, SortingContextBase<?> context) {
        // Entries without a "type" fall back to "chunks"; an unknown id makes the context return
        // null.
        String id = object.has("type") ? object.get("type").getAsString() : "chunks";
        return context.getSortingModeById(id);
    }

    /**
     * Loads lands only; a land that fails is logged and skipped. JSON storage then recalculates
     * the land id counter from the loaded ids.
     */
    private void loadAreasAndChunks() {
        // lands
        getLandsForLoad().forEach((land) -> {
            try {
                loadLand(land, false, false, Stage.INIT);
                land.setChangeSaveTime();
            } catch (Throwable error) {
                logDatabaseError(error, "Failed to load land: " + land.getUlidKey().toString()); // in case load fails, always continue
            }
        });

        if (getSettings() == DatabaseType.JSON) {
            updateIdCounter(TYPE_LAND);
        }

        logger.info("There are currently " + getLands().size() + " created land(s).");
    }

    /**
     * Skips the whole section when no sorting context has this id, and skips each entry whose
     * sorting mode is unknown. Both "signs" and "holograms" arrays must be present, otherwise the
     * error reaches loadLeaderboards' catch.
     */
    private void loadSigns(String id, JsonObject object) {
        SortingContextBase<?> context = Lands.getPlugin().getSortingTask().getContext(id);
        if (context == null) {
            return;
        }

        // signs
        object.getAsJsonArray("signs").forEach((e) -> {
            JsonObject json = e.getAsJsonObject();
            @Nullable Sorting<?> sorting = getSorting(json, context);

            if (sorting == null) {
                return;
            }

            new LeaderboardSign(context, sorting, json);
        });

        // holograms
        object.getAsJsonArray("holograms").forEach((e) -> {
            JsonObject json = e.getAsJsonObject();
            @Nullable Sorting<?> sorting = getSorting(json, context);

            if (sorting == null) {
                return;
            }

            new HologramEntry(context, sorting, json);
        });
    }

    private void loadLeaderboards() {
        File file = new File(super.dataFolder + File.separator + "leaderboards.json");

        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                JsonObject root = new JsonParser().parse(reader).getAsJsonObject();

                // A top-level "signs" key is the single-context layout, read as the "land"
                // context; otherwise each context reads its own section named by its id.
                if (root.has("signs")) {
                    loadSigns("land", root);
                } else {
                    for (SortingContextBase<?> context : Lands.getPlugin().getSortingTask().getContexts()) {
                        String id = context.getId();

                        if (root.has(id)) {
                            loadSigns(id, root.getAsJsonObject(id));
                        }
                    }
                }
            } catch (Throwable error) {
                LandsLogger.getPlatform();
                LandsLogger.error("Failed to load leaderboards from storage.", error);
            }
        }
    }

    /**
     * A nation that fails to load is logged and skipped; JSON storage then recalculates the nation
     * id counter.
     */
    private void loadNations() {
        // nations
        getNationsForLoad().forEach((nation) -> {
            try {
                loadNation(nation, false, false, Stage.INIT);
                nation.setChangeSaveTime();
            } catch (Throwable error) {
                logDatabaseError(error, "Failed to load nation: " + nation.getUlidKey().toString());
            }
        });

        if (getSettings() == DatabaseType.JSON) {
            updateIdCounter(TYPE_NATION);
        }
    }

    /**
     * Also starts the backup task. Compares the flag names stored under "prevflags" with the
     * registry and queues every flag not seen before; with nothing stored, every flag counts as
     * new. New flags are then added to roles defaults, lands and worlds, logged, and the cache is
     * saved.
     */
    private void loadFlags() {
        // scheduled backup task
        try {
            new BackupTask();
        } catch (Throwable error) {
            LandsLogger.error("Failed to initialize scheduled backup creator task.", error);
        }

        // check for flags that weren't there before
        Set<Flag> previous = new HashSet<>();

        try {
            // flags that were known on the previous load, null if none were stored
            @SuppressWarnings("unchecked")
            final Collection<String> prevFlags = (Collection<String>) getSetting("prevflags");
            FlagRegistryImpl registry = Lands.getPlugin().getFlagRegistry();

            // The stored value is cast without a check; anything other than a collection of
            // strings ends in the catch below.
            if (prevFlags != null) {
                for (String s : prevFlags) {
                    // Names the registry no longer knows are skipped.
                    Flag flag = registry.get(s);
                    if (flag == null) {
                        continue;
                    }

                    previous.add(flag);
                }

                // Removed once read; nothing in this class stores "prevflags" again.
                removeSetting("prevflags");

                // add flags that weren't known before
                for (RoleFlag role : registry.getRoleFlags()) {
                    if (!previous.contains(role)) {
                        registry.addOtherFlag(role);
                    }
                }

                for (NaturalFlag nat : registry.getNaturalFlags()) {
                    if (!previous.contains(nat)) {
                        registry.addOtherFlag(nat);
                    }
                }
            } else { // no previous flags stored, so all flags are new
                for (List<Flag<?>> flags : registry.getFlagsByPlugin(false).values()) {
                    flags.forEach(registry::addOtherFlag);
                }
            }
        } catch (Throwable error) {
            LandsLogger.error("Failed to collect previous flags.", error);
        }

        Collection<Flag<?>> toLoad = Lands.getPlugin().getFlagRegistry().getOtherFlags();
        if (!toLoad.isEmpty()) {
            // add to lands
            List<Flag> flags = new ArrayList<>();
            List<RoleFlag> roleFlags = new ArrayList<>();

            // A copy is iterated; role flags whose target is not PLAYER are left out of both
            // lists, every other flag goes into flags.
            new ArrayList<>(toLoad).forEach(flag -> {
                if (flag instanceof RoleFlag) {
                    if (flag.getTarget() != FlagTarget.PLAYER) {
                        return;
                    }

                    roleFlags.add((RoleFlag) flag);
                }

                flags.add(flag);
            });

            // add to roles.yml
            Lands plugin = Lands.getPlugin();
            plugin.getRolesConfig().addDefaultFlags(roleFlags);

            // add to lands and wilderness
            LandsLogger.getScheduler().runTaskLater(() -> {
                // Every land gets every collected flag, 50 ms after this call, on the scheduler.
                for (ClaimedLand land : getLands()) {
                    land.addFlags(flags);
                }

                for (Flag flag : flags) {
                    // Worlds skip flags always allowed in the wilderness, role flags whose update
                    // predicate rejects null, and natural flags whose default state is off; other
                    // flag kinds are always added.
                    if (flag.isAlwaysAllowInWilderness() || (flag instanceof RoleFlag ? !((RoleFlag) flag).getUpdatePredicate().test(null) : flag instanceof NaturalFlag && !((NaturalFlag) flag).getDefaultState())) {
                        continue;
                    }

                    for (LandWorldImpl world : getWorlds()) {
                        world.addFlag(flag);
                        world.setSaveChange();
                    }
                }

                // notify console
                PlayerProtectionListener.notifyNewFlags(Bukkit.getConsoleSender());
            }, 50, TimeUnit.MILLISECONDS);

            // log new flags
            LandsLogger.log(plugin, "--> Flags (roles.yml and config.yml)");
            for (Flag flag : toLoad) {
                LandsLogger.log(plugin, "+ " + flag.getName());
            }

            saveCacheAsync();
        }

        // Roles are saved whether or not new flags were found.
        Lands.getPlugin().getRolesConfig().save();
    }

    public CompletableFuture<Void> deleteContainerAsync(@NotNull String worldName, @NotNull UlidValue worldKey, @NotNull UlidValue landKey, int id) {
        return CompletableFuture.runAsync(() -> deleteContainer(worldName, worldKey, landKey, id), getExecutor());
    }

    /**
     * Writes the world record first, then each land's container in this world. Loaded containers
     * with neither chunks nor areas are deleted rather than saved.
     */
    private void saveWorld(@NotNull LandWorldImpl world, boolean fast) {
        // The world record is written before its land containers.
        saveWorldAll(world);

        Collection<LandContainer> saveContainers = new ArrayList<>();

        // delete loaded containers without chunks or areas, save the others
        for (ClaimedLand land : getLands()) {
            LandContainer container = land.getWorldContainer(world.getWorld());
            if (container == null) {
                continue;
            }

            // A container counts as empty when it has no chunks or areas; it is deleted only when
            // modified, otherwise it is saved with the rest.
            if (!container.hasContent() && container.isModified()) {
                deleteContainer(world.getName(), world.getUlidKey(), land.getUlidKey(), land.getId());
            } else {
                saveContainers.add(container);
            }
        }

        if (!saveContainers.isEmpty()) {
            if (!fast && saveContainers.size() > LandsDataManager.batchSize) {
                saveContainers = SaveTask.filterForShutdown(saveContainers);
            }

            saveChunks(world, saveContainers);
        }
    }

    /**
     * Keeps holder1's key first only when compareValue returns 1 or more; otherwise swaps them, so
     * for equal keys holder2's comes first. Two distinct keys end up in the same order whichever
     * holder is passed first.
     */
    protected static UlidValue[] sortKeys(AbstractMemberHolder holder1, AbstractMemberHolder holder2) {
        UlidValue key = holder1.getUlidKey();
        UlidValue old = holder2.getUlidKey();

        if (key.compareValue(old) < 1) {
            old = holder1.getUlidKey();
            key = holder2.getUlidKey();
        }

        return new UlidValue[]{key, old};
    }

    private void saveLeaderboards() {
        File file = new File(super.dataFolder + File.separator + "leaderboards.json");

        JsonObject object;
        try {
            // A serialization failure returns before the file is opened, so the existing file
            // stays intact.
            object = Lands.getPlugin().getSortingTask().toJson();
        } catch (Throwable error) {
            LandsLogger.getPlatform();
            LandsLogger.error("Failed to print leaderboards.", error);
            return;
        }

        // FileWriter truncates the file, so the whole JSON is rewritten each time.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(object.toString());
            writer.flush();
        } catch (Throwable e) {
            LandsLogger.getPlatform();
            LandsLogger.error("Failed to save leaderboards.", e);
        }
    }
}
