/*
 * Keeps the in-memory cache of claimed worlds, lands, nations, wars, players, cooldowns and war
 * declarations, and defines how it is loaded at startup and saved at shutdown, with concrete
 * database or flat-file back ends filling in the abstract load, save and delete methods. Lookups
 * by name or id, and by location via the owning ClaimedWorld, read these maps directly. Async
 * helpers push single saves and deletes onto per-kind executors. loadAll must run before lookups
 * return data, and close saves everything in a fixed order before the data source is closed.
 * migrate copies this cache into another storage type and then closes that target to write it out.
 */
package me.selsarel.lands.data;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import me.selsarel.lands.framework.LandsLog;
import me.selsarel.lands.framework.messages.Messages2;
import me.selsarel.lands.framework.storage.PluginBase;
import me.selsarel.lands.framework.storage.cache.ExpiringCache;
import me.selsarel.lands.framework.access.LandDataAccess;
import me.selsarel.lands.framework.player.CachedPlayer;
import me.selsarel.lands.player.PlayerInfo;
import me.selsarel.lands.framework.util.ColorUtil;
import me.selsarel.lands.framework.util.DatabaseInfo;
import me.selsarel.lands.framework.util.VersionUtil;
import me.selsarel.lands.framework.util.TimeUtil;
import me.selsarel.lands.listeners.FlagListener;
import me.selsarel.lands.config.LandsConfig;
import me.selsarel.lands.config.WarConfig;
import me.selsarel.lands.nations.NationsModule;
import me.selsarel.lands.levels.structure.BaseLevel;
import me.selsarel.lands.api.flags.enums.FlagTarget;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.Flags;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.holder.ChangeSaveable;
import me.selsarel.lands.api.land.ChunkCoordinate;
import me.selsarel.lands.api.land.Land;
import me.selsarel.lands.api.land.enums.LandType;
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
import me.selsarel.lands.tasks.scheduled.SaveTask;
import me.selsarel.lands.tasks.backup.BackupCreatorTask;
import me.selsarel.lands.sorting.LeaderboardContext;
import me.selsarel.lands.permissions.LandTitleTask;
import me.selsarel.lands.command.map.CombatTagImpl;
import me.selsarel.lands.command.map.user.PlayerLandData;
import me.selsarel.lands.data.impl.player.user.NpcPlayer;
import me.selsarel.lands.data.impl.player.user.DefaultPlayer;
import me.selsarel.lands.command.map.user.PermissionHolder;
import me.selsarel.lands.command.map.user.OfflineMember;
import me.selsarel.lands.command.map.user.PlayerUser;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.ClaimedWorld;
import me.selsarel.lands.area.LandAreaImpl;
import me.selsarel.lands.area.LandContainer;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.data.impl.land.RentInfo;
import me.selsarel.lands.rent.Listing;
import me.selsarel.lands.land.block.AbstractLandBlock;
import me.selsarel.lands.core.location.CuboidRegion2;
import me.selsarel.lands.core.location.Position2;
import me.selsarel.lands.core.location.ChunkPos2;
import me.selsarel.lands.data.impl.location.LandLocation;
import me.selsarel.lands.data.impl.camp.CampLand;
import me.selsarel.lands.core.nation.NationImpl;
import me.selsarel.lands.holder.AbstractMemberHolder;
import me.selsarel.lands.data.impl.member.MemberRole;
import me.selsarel.lands.war.captureflag.ActiveWarStatsData;
import me.selsarel.lands.war.captureflag.LandsWar;
import me.selsarel.lands.war.declaration.SimpleWarDeclaration;
import me.selsarel.lands.data.impl.flags.FlagRegistry2;
import me.selsarel.lands.data.leaderboard.SignLeaderboard;
import me.selsarel.lands.data.leaderboard.HologramLeaderboard;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractLandsStorage extends PluginBase implements LandsApi {

    /**
     * Folder under the plugin data folder that holds per-world files; derived once from dataFolder
     * when the instance is built.
     */
    public final String worldsFolder = dataFolder + File.separator + "Worlds";
    /**
     * Free-form key/value store. Every access goes through ColorUtil.toKey, so set, get and remove
     * with the same raw name always reach the same entry.
     */
    protected final HashMap<String, Object> metadata = new HashMap<>();
    /**
     * Claim data per loaded world, keyed by the world's UID. A world without an entry is treated
     * as unclaimable by the location checks below.
     */
    protected final HashMap<UUID, ClaimedWorld> worldData = new HashMap<>();
    /**
     * Loaded player data keyed by UUID; concurrent because the async load and save helpers touch
     * it off the main thread.
     */
    protected final ConcurrentHashMap<UUID, PlayerLandData> players = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Integer, War> wars = new ConcurrentHashMap<>();
    /**
     * Two-thread pool used by migrate to write to a non-JSON target in the background; other async
     * work uses the executors returned by the get*Executor methods.
     */
    protected final Executor executor = Executors.newFixedThreadPool(2);
    /**
     * Per-type sets of ids. The constructor creates the sets for keys 0 to 4, so addToIdSet and
     * containsIdEntry need a key in that range, because any other key gets a null set from the
     * map.
     */
    protected final Map<Integer, Set<Object>> idSets = new HashMap<>();
    protected final Logger logger;
    /**
     * The two land maps must always change together: addLand and removeLand update both, and
     * getLands reads the by-name view.
     */
    private final ConcurrentHashMap<String, ClaimedLand> landsByName = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, ClaimedLand> landsById = new ConcurrentHashMap<>();
    /**
     * Nation maps kept in step the same way by addNation and removeNation; the by-name map uses
     * the lookup name.
     */
    private final ConcurrentHashMap<Integer, NationImpl> nationsById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, NationImpl> nationsByName = new ConcurrentHashMap<>();
    /**
     * Per player, the time in milliseconds at which each cooldown was last started.
     * cleanupCooldowns drops expired entries and empty players.
     */
    private final ConcurrentHashMap<UUID, Map<PlayerCooldown, Long>> cooldowns = new ConcurrentHashMap<>();
    /**
     * Last issued id per type (TYPE_LAND or TYPE_NATION). A missing entry counts as 0, and nextId
     * increments it without persisting.
     */
    private final Map<Integer, Integer> idCounters = new HashMap<>();
    private final long startTime = System.currentTimeMillis();
    /**
     * Time each war declaration was recorded. setDeclarationTime can keep an earlier value instead
     * of overwriting it.
     */
    private final Map<DeclarationRecord, Long> declarations = new HashMap<>();
    private final ExpiringCache<UUID, OfflinePlayer> offlinePlayerCache = new ExpiringCache<>(Lands.getPlugin(), 120);
    /**
     * Rent listings waiting for handling. addPending only accepts listings that have a location.
     */
    private final List<Listing> pendingEntries = new ArrayList<>();
    /**
     * npcPlayer is the fallback returned by getPlayerOrDefault for unknown UUIDs. defaultPlayer
     * stands in for command senders that are not players.
     */
    protected PlayerLandData npcPlayer, defaultPlayer;
    /**
     * Collections larger than this are passed through SaveTask.prepareBatch before they are saved
     * in close and saveWorldAndLands.
     */
    private static final int BATCH_SIZE = 1000;
    /**
     * For land idCounter
     */
    public static final int TYPE_LAND = 0;
    /**
     * For nations idCounter
     */
    public static final int TYPE_NATION = 1;
    /**
     * Queue of objects with pending changes. It must be set through setSaveHandler before
     * saveChange or removeChange is called.
     */
    protected SaveTask saveHandler;

    public PlayerLandData getDefaultPlayer() {
        return defaultPlayer;
    }

    /**
     * Sets up the fixed id sets and the two fallback player objects. Only the NPC player is
     * registered in the players map.
     */
    public AbstractLandsStorage() {
        super(Lands.getPlugin());

        logger = Lands.getPlugin().getLogger();

        // init predefined sets
        for (int i = 0; i <= 4; i++) {
            idSets.put(i, new HashSet<>());
        }

        // A failure here is only logged, so the storage still starts without a registered NPC
        // player.
        try {
            this.npcPlayer = new NpcPlayer(npcUuid);
            addPlayer(npcPlayer);
        } catch (Throwable e) {
            Lands.getPlugin().getLogger().warning("Failed to init NPC player object.");
            e.printStackTrace();
        }

        // Gets a fresh random UUID on each start and is never put into the players map.
        this.defaultPlayer = new DefaultPlayer(UUID.randomUUID());
    }

    public void setMetadata(String key, Object value) {
        metadata.put(ColorUtil.toKey(key), value);
    }

    /**
     * Counts the loaded lands in which the UUID is trusted by scanning every land, so it costs one
     * isTrusted call per land.
     */
    public int countLandsOf(UUID uuid) {

        int i = 0;
        for (ClaimedLand land : getLands()) {
            if (land.isTrusted(uuid)) i++;
        }

        return i;
    }

    /**
     * Throws NullPointerException for a type with no predefined set, because the map lookup
     * returns null.
     */
    public void addToIdSet(int i, @NotNull Object object) {
        idSets.get(i).add(object);
    }

    /**
     * Listings with a null location are silently ignored.
     */
    public void addPending(Listing listing) {
        if (listing.getLocation() == null) return;
        pendingEntries.add(listing);
    }

    public void addWar(@NotNull War war) {
        wars.put(war.getId(), war);
    }

    /**
     * Resolves a role flag at a location. Outside any claimed world it is allowed. Inside a
     * claimed world, an area at the location decides per player, and with no area the world's
     * wilderness flag set decides.
     */
    public boolean isFlagAllowed(UUID uuid, Location location, RoleFlag flag) {
        final ClaimedWorld data = getWorldData(location.getWorld());
        if (data == null) return true;

        AbstractArea area = data.getArea(location);
        return area == null ? data.hasFlag(flag) : area.hasFlag(uuid, flag);
    }

    /**
     * Unclaimable worlds allow every modification; otherwise the world data checks the player,
     * material and flag and may notify the player itself.
     */
    public boolean canModifyBlock(PlayerLandData player, Location location, @Nullable Material material, RoleFlag flag, boolean notify) {
        final ClaimedWorld data = getWorldData(location.getWorld());
        return data == null || data.canModify(player, location, material, flag, notify);
    }

    @Nullable
    @Override
    public PlayerInfo getPlayer(UUID uuid) {
        return getCachedPlayer(uuid);
    }

    /**
     * Decides whether a player may fly at a location. The order is: no world data, then an area,
     * then being at war in the wilderness, then the wilderness rules.
     */
    public boolean canAccessLocation(PlayerLandData player, Location location, boolean notify) {
        final ClaimedWorld data = getWorldData(location.getWorld());
        // Outside claim worlds flying is denied only when the fly-only-in-claim-world setting is
        // on and the player lacks the wilderness bypass permission.
        if (data == null) return !LandTitleTask.flyOnlyInClaimWorld || player.hasPermission(Flags.FLY.getBypassPermissionWilderness());

        AbstractArea area = data.getArea(location);
        if (area != null) {
            return area.canFly(player, notify);
        } else if (player.isInWar()) {
            if (player.hasPermission(Flags.FLY.getBypassPermissionWilderness())) return true; // has bypass

            if (notify) {
                player.sendMessage("wars.noaccess.wilderness", new String[]{"{flag}", "{bypass}"}, new String[]{Flags.FLY.getName(), Flags.FLY.getBypassPermissionWilderness()});
            }

            return false;
        } else if (Flags.FLY.isAlwaysAllowInWilderness() || data.hasFlag(Flags.FLY) || player.hasPermission(Flags.FLY.getBypassPermissionWilderness())) { // bypass
            return true;
        } else {
            if (notify) {
                Flags.FLY.sendDenied(player, null);
            }

            return false;
        }
    }

    /**
     * Returns true early for unclaimable worlds, self-hits, NPC-tagged entities and players at war
     * with each other. Only the remaining cases reach the world's combat rules.
     */
    public boolean canAttack(Player attacker, Player target, Location location, boolean notify, boolean ignoreRules) {
        final ClaimedWorld data = getWorldData(location.getWorld());
        if (data == null) return true; // Unclaimable
        if (attacker.equals(target)) return true;

        // Entities carrying the "NPC" metadata are never blocked, whichever side they are on.
        if (attacker.hasMetadata("NPC") || target.hasMetadata("NPC")) return true;

        // Unloaded players resolve to the NPC fallback object rather than null, so the war and
        // rule checks below always get an object.
        PlayerLandData player = getPlayerOrDefault(attacker);
        PlayerLandData targetLand = getPlayerOrDefault(target);

        if (player.isAtWarWith(targetLand)) return true;

        // Only a successful attack with notify set starts a combat tag, and only when the static
        // combat timeout is non-zero.
        if (data.canAttack(player, attacker, targetLand, target, location, ignoreRules)) {
            if (notify && CombatTagImpl.combatTimeoutStatic != 0) {
                new CombatTagImpl(null, player, targetLand, CombatTagImpl.combatTimeoutStatic, true);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes expired cooldowns, then drops players with no cooldowns left. Removal happens after
     * each loop, not during it, so the plain inner HashMap is never changed while it is being
     * iterated.
     */
    public void cleanupCooldowns() {
        // Sized from the map at the start; if entries are added meanwhile, the index guard below
        // skips the extras until the next run.
        UUID[] cleanup = new UUID[cooldowns.size()];
        int cleanupIndex = 0;

        for (Map.Entry<UUID, Map<PlayerCooldown, Long>> entry : cooldowns.entrySet()) {
            // Shadows the field for the rest of this loop; the final removal loop below runs after
            // this scope and uses the field again.
            Map<PlayerCooldown, Long> cooldowns = entry.getValue();
            PlayerCooldown[] cooldowns_ = new PlayerCooldown[cooldowns.size()];
            int index = 0;

            for (Map.Entry<PlayerCooldown, Long> entry_ : cooldowns.entrySet()) {
                // A cooldown expires once the time elapsed since it started reaches its configured
                // length. With getTime 5000 and an entry started 6000 ms ago, 6000 >= 5000, so the
                // entry is removed.
                if (TimeUtil.elapsedSince(entry_.getValue()) >= entry_.getKey().getTime()) {
                    if (index < cooldowns_.length) cooldowns_[index++] = entry_.getKey();
                }
            }

            for (PlayerCooldown cooldown : cooldowns_) {
                // Unused slots stay null after the filled ones, so the first null marks the end.
                if (cooldown == null) break;
                cooldowns.remove(cooldown);
            }

            if (cooldowns.isEmpty()) {
                if (cleanupIndex < cleanup.length) cleanup[cleanupIndex++] = entry.getKey();
            }
        }

        // Same null-terminated scan for the players whose cooldown maps became empty.
        for (UUID uuid : cleanup) {
            if (uuid == null) break;

            cooldowns.remove(uuid);
        }
    }

    /**
     * Saves every kind of data in order: lands, world containers, nations, wars, online players,
     * cache, player cache, then leaderboards. Afterwards it closes the data source and calls
     * cleanup. One try block covers the whole save sequence, so an exception stops the rest of the
     * saves, but closing and cleanup still run.
     */
    @Override
    public void close() {
        logger.info("Closing storage.");
        // The parent close runs before any saving, so the save calls below rely only on state this
        // class still holds.
        super.close();

        // save data
        long start = System.nanoTime();

        try {
            LandsLog.log("Saving lands...");

            Collection<ClaimedLand> lands = getLands();
            if (!lands.isEmpty()) {

                // large collections are prepared by the save task first
                if (lands.size() > BATCH_SIZE) {
                    // For example, 1500 lands exceed BATCH_SIZE of 1000 and are handed to
                    // SaveTask.prepareBatch; 1000 lands are saved as they are.
                    lands = SaveTask.prepareBatch(lands);
                }

                saveLands(lands);

                // remove boss bars from all players
                getLands().forEach(ClaimedLand::removeAllBossBars);
            }

            LandsLog.log("Saving containers...");
            // Writes each world and the land containers inside it, and deletes empty
            // non-persistent containers as it goes.
            getWorldDatas().forEach(this::saveWorldAndLands);

            LandsLog.log("Saving nations...");

            if (NationsModule.getInstance().isEnabled()) {
                Collection<NationImpl> nations = getNations();
                if (!nations.isEmpty()) {

                    // large collections are prepared by the save task first
                    if (nations.size() > BATCH_SIZE) {
                        nations = SaveTask.prepareBatch(nations);
                    }

                    saveNations(nations);
                }
            }


            // Capture flags are unloaded for every cached war even when wars are disabled in the
            // config.
            wars.values().forEach(war -> war.getCaptureFlags().forEach(CaptureFlag::atUnload));

            if (WarConfig.getInstance().isEnabled()) {
                LandsLog.log("Saving wars...");

                // Has its own try, so a failed war save is logged without skipping the player,
                // cache and leaderboard saves that follow.
                try {
                    saveWars();
                } catch (Throwable e) {
                    logError(e, "Failed to save wars.");
                }
            }

            LandsLog.log("Saving players...");
            // Save online players
            Collection<PlayerLandData> players = new ArrayList<>();

            for (Player player : Bukkit.getOnlinePlayers()) {
                PlayerLandData pl = getCachedPlayer(player.getUniqueId());
                if (pl == null) continue;

                // Logs the player out and clears the combat tag before deciding whether the data
                // is kept.
                pl.logout(false);
                pl.setCombatTag((CombatTagImpl) null);

                // player does not have lands anymore, remove the player data
                if (!pl.hasLands()) {
                    removePlayerData(pl.getUID());
                    continue;
                }

                players.add(pl);
            }

            // save players
            if (!players.isEmpty()) {
                if (players.size() > BATCH_SIZE) {
                    players = SaveTask.prepareBatch(players);
                }

                savePlayers(players);
            }

            LandsLog.log("Saving cache...");
            saveCache();

            LandsLog.log("Saving player cache...");
            savePlayerCache();

            LandsLog.log("Saving leaderboards...");

            saveLeaderboards();

        } catch (Throwable e) {
            LandsLog.error("Failed to save all", e);
        }

        // cleanup data source
        try {
            closeDataSource();
        } catch (Throwable e) {
            logError("Error while closing data source.", e);
        }

        // Elapsed nanoseconds divided by 1,000,000 give milliseconds; for example 2,500,000,000 ns
        // is logged as 2500 ms.
        logger.info("Took " + ((System.nanoTime() - start) / 1000000) + " ms.");

        // cleanup
        cleanup();
    }

    /**
     * Copies the cached data into another storage type and writes it there. Refuses when the
     * target type equals the current database type and stops if the target cannot initialize. A
     * flat-file source is backed up first under the current plugin version.
     */
    public void migrate(AbstractLandsStorage to, CommandSender sender) {
        if (Lands.getPlugin().getDatabase().getType() == to.getType()) {
            Messages2.getInstance().send(sender, ChatColor.RED + "Your current database is already the same type: " + Lands.getPlugin().getDatabase().getType().toString());
            return;
        }

        Messages2.getInstance().send(sender, ChatColor.RED + "Migrating to " + to.getType().toString() + ".");

        if (Lands.getPlugin().getDatabase().getType() == DatabaseInfo.Type.JSON) {
            Messages2.getInstance().send(sender, ChatColor.GRAY + "Creating backup first. . .");
            createBackup(Lands.getPlugin().getDescription().getVersion());
        }

        Messages2.getInstance().send(sender, ChatColor.GRAY + "Connecting to the database..." + (to.getType() == DatabaseInfo.Type.MYSQL ? " Please make sure that your credentials are set correctly in the config and the database exists." : ""));

        // init new storage type
        try {
            // The target must be initialized before its maps are filled; on failure nothing is
            // copied.
            to.initialize();
        } catch (Throwable e) {
            e.printStackTrace();
            Messages2.getInstance().send(sender, ChatColor.RED + " Failed to initialize new database. Please check your server console for more details. Credentials invalid?");
            return;
        }

        // transfer data
        to.worldData.putAll(this.worldData);
        to.landsByName.putAll(this.landsByName);
        to.landsById.putAll(this.landsById);
        to.nationsById.putAll(this.nationsById);
        to.nationsByName.putAll(this.nationsByName);
        to.wars.putAll(this.wars);
        to.players.putAll(this.players);

        // load players from cache to their proper Player object
        Collection<PlayerLandData> players = new ArrayList<>();
        // Every player known to the player cache is loaded through this storage; ids whose data
        // fails to load as null are skipped.
        getCachedPlayerIds().forEach(uuid -> {
            PlayerLandData player = loadPlayerData(uuid);
            if (player == null) return;
            players.add(player);
        });

        // A JSON target is written on the calling thread; any other type is written on the
        // two-thread executor so the caller is not held up by database writes.
        if (to.getType() == DatabaseInfo.Type.JSON) {
            migrateData(to, players, sender);
        } else {
            // for database setups, save asynchronously
            CompletableFuture.runAsync(() -> migrateData(to, players, sender), executor);
        }
    }

    @Override
    public CachedPlayer createCachedPlayer(UUID uuid, String name) {
        return new PermissionHolder(uuid, name);
    }

    @Override
    public CachedPlayer createCachedPlayer(JsonObject jsonObject) {
        return new PermissionHolder(jsonObject);
    }

    /**
     * Deletion runs on the land executor and is not tracked; callers get no future to wait on.
     */
    public void deleteLandAsync(int landId) {
        CompletableFuture.runAsync(() -> deleteLand(landId), getLandExecutor());
    }

    public CompletableFuture<Void> unloadPlayerAsync(@NotNull UUID uuid) {
        return CompletableFuture.runAsync(() -> removePlayerData(uuid), getPlayerExecutor());
    }

    /**
     * Drops the nation from the in-memory maps, then deletes it from storage, both on the nation
     * executor thread.
     */
    public void deleteNationAsync(NationImpl nation) {
        CompletableFuture.runAsync(() -> {
            removeNation(nation);
            deleteNation(nation.getId());
        }, getNationExecutor());
    }

    @Override
    public void onJoin(@NotNull Player player) {
    }

    /**
     * For a War state, the registered war handler deletes it from its own database first, and a
     * failure there is only logged. In every case the stored war status is then updated
     * asynchronously from the state's current status and id.
     */
    public void deleteWar(@NotNull WarState state) {
        if (state instanceof War) {
            WarHandler handler = Lands.getPlugin().getWarHandler();

            if (handler != null) try {
                handler.deleteWarFromDatabase((War) state);
            } catch (Throwable e) {
                LandsLog.error("3rd party plugin failed to delete war. Please notify the author of " + handler.getIntegration().getName(), e);
            }
        }

        CompletableFuture.runAsync(() -> updateWarStatus(state.getState(), state.getId()), getWarExecutor());
    }

    /**
     * Parses a prefixed id: "LAND:12" gives land 12 and "NATION:3" gives nation 3. A bare "7"
     * tries land 7 and falls back to nation 7. A non-numeric id throws NumberFormatException.
     */
    @Nullable
    public final AbstractMemberHolder getLandOrNation(@Nullable String idString) {
        if (idString == null) return null;

        final AbstractMemberHolder context;

        if (idString.startsWith("LAND:")) {
            // The substring offsets 5 and 7 are the lengths of "LAND:" and "NATION:".
            context = getLandById(Integer.parseInt(idString.substring(5)));
        } else if (idString.startsWith("NATION:")) {
            context = getNationById(Integer.parseInt(idString.substring(7)));
        } else {
            int ids = Integer.parseInt(idString);
            context = getLandById(ids);

            if (context == null) {
                // has to be nation
                return getNationById(ids);
            }
        }

        return context;
    }

    /**
     * Make sure that the name is available.
     */
    @NotNull
    public String makeUniqueName(@NotNull String name) {
        // For "Town" with "Town" and "Town_2" taken, the loop tries Town_2, then Town_3, and
        // returns "Town_3". Numbering starts at 2, and a free name is returned unchanged.
        if (!isNameAvailable((AbstractMemberHolder) null, name)) {
            int num = 2;
            String tmp = name + "_";

            while (!isNameAvailable((AbstractMemberHolder) null, tmp + num)) {
                num++;
            }

            name += "_" + num;
        }

        return name;
    }

    /**
     * Gets area at location.
     *
     * @param location location
     * @return area or nil
     */
    public AbstractArea getAreaAt(Location location) {
        final ClaimedWorld data = getWorldData(location.getWorld());
        return data == null ? null : data.getArea(location);
    }

    /**
     * Gets the area at this location.
     *
     * @param world the world
     * @param x     the x
     * @param y     the y
     * @param z     the z
     * @return the area
     */
    public AbstractArea getAreaAt(World world, int x, int y, int z) {
        final ClaimedWorld data = getWorldData(world);
        return data == null ? null : data.getArea(x, y, z);
    }

    /**
     * Get the areas in selection.
     *
     * @param selection the selection
     * @param partly    check for areas that are at least partly in the selection
     * @return the areas in selection
     */
    public Optional<Collection<LandAreaImpl>> getAreasIn(CuboidRegion2 selection, boolean partly) {
        // Scans every chunk the selection covers and merges the areas found in each chunk's
        // container.
        final ClaimedWorld data = getWorldData(selection.getWorld());
        if (data == null) return Optional.empty();

        Collection<LandAreaImpl> areas = null;

        // Inclusive chunk ranges, so a selection inside a single chunk still checks that one
        // chunk.
        for (int x = selection.getMin().getChunkX(); x <= selection.getMax().getChunkX(); x++) {
            for (int z = selection.getMin().getChunkZ(); z <= selection.getMax().getChunkZ(); z++) {
                LandContainer container = data.getContainer(x, z);
                if (container == null) continue;

                Optional<Collection<LandAreaImpl>> areas_ = container.getAreasIn(selection, partly);
                if (areas_.isPresent()) {
                    // The list is created lazily, so an empty Optional means no areas were found,
                    // and also that the world has no claim data.
                    if (areas == null) areas = new ArrayList<>();

                    for (LandAreaImpl area : areas_.get()) {
                        // An area spanning several chunks appears in each of their containers; the
                        // contains check keeps one copy, at the cost of a linear search for each
                        // area added.
                        if (!areas.contains(area)) {
                            areas.add(area);
                        }
                    }
                }
            }
        }

        return Optional.ofNullable(areas);
    }

    /**
     * Gets the land at this location.
     *
     * @param land  the land
     * @param world the world
     * @param x     the block x position
     * @param y     the block y position
     * @param z     the block z position
     * @return the found land or nil
     */
    @Nullable
    public ClaimedLand getLandArea(Land land, World world, int x, int y, int z) {
        final ClaimedWorld data = getWorldData(world);
        return data == null ? null : data.getLandArea(land, x, y, z);
    }

    /**
     * Gets the metadata value with the set name
     */
    public Object getMetadata(String name) {
        return metadata.get(ColorUtil.toKey(name));
    }

    /**
     * Gets flag container in chunk
     */
    public LandContainer getChunk(World world, ChunkCoordinate chunk) {
        return getChunk(world, chunk.getX(), chunk.getZ());
    }

    public LandContainer getChunk(BlockPosition position) {
        // Shifting right by 4 turns block coordinates into chunk coordinates by floor division by
        // 16: x = 35 gives chunk 2 and x = -1 gives chunk -1.
        return getChunk(position.world, (position.x >> 4), (position.z >> 4));
    }

    /**
     * Gets flag container in chunk
     */
    public LandContainer getChunk(World world, int x, int z) {
        final ClaimedWorld data = getWorldData(world);
        return data != null ? data.getContainer(x, z) : null;
    }

    /**
     * Gets flag container in chunk
     */
    public LandContainer getChunk(Location location) {
        final ClaimedWorld data = getWorldData(location.getWorld());
        return data == null ? null : data.getContainer((location.getBlockX() >> 4), (location.getBlockZ() >> 4));
    }

    /**
     * Gets long value of cooldown.
     */
    @Nullable
    public Long getCooldown(UUID uuid, PlayerCooldown cooldown) {
        // Returns null both when the player has no cooldowns and when this cooldown is not
        // recorded.
        Map<PlayerCooldown, Long> value = cooldowns.get(uuid);
        return value != null ? value.getOrDefault(cooldown, null) : null;
    }

    /**
     * Gets long value of cooldown.
     */
    public long getCooldownValue(UUID uuid, PlayerCooldown cooldown) {
        // Like getCooldown, but a missing entry reads as 0, which is the start of the epoch, so
        // elapsed-time checks on it count as long expired.
        Map<PlayerCooldown, Long> value = cooldowns.get(uuid);
        return value != null ? value.getOrDefault(cooldown, 0L) : 0;
    }


    /**
     * Get the counter id of this name.
     */
    public int getIdCounter(int type) {
        // Returns 0 for a type that has never been set.
        return idCounters.getOrDefault(type, 0);
    }

    /**
     * Gets land at position.
     *
     * @param coordinate the coordinate
     * @return the found land or nil
     */
    public ClaimedLand getLandAt(World world, ChunkCoordinate coordinate) {
        return getLandAt(world, coordinate.getX(), coordinate.getZ());
    }

    /**
     * Gets land at position.
     *
     * @param chunk the chunk coordinate
     * @return the found land or nil
     */
    public ClaimedLand getLandAt(BlockPosition chunk) {
        return getLandAt(chunk.world, (chunk.x >> 4), (chunk.z >> 4));
    }

    /**
     * Gets land at a chunk.
     *
     * @return the found land or nil
     */
    public ClaimedLand getLandAt(Location location) {
        return getLandAt(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * Gets the land at the specified chunk coordinates.
     *
     * @param x the chunk x
     * @param z the chunk z
     * @return land or nil
     */
    public ClaimedLand getLandAt(World world, int x, int z) {
        final ClaimedWorld data = getWorldData(world);
        return data == null ? null : data.getLandAt(x, z);
    }

    /**
     * Search for land by name.
     *
     * @param name the land name
     * @return land or nil
     */
    public ClaimedLand getLandByName(String name) {
        // Names are normalized with the same toLookupName used when a land is stored, so lookups
        // work whatever form the name is passed in.
        return landsByName.get(AbstractMemberHolder.toLookupName(name));
    }

    /**
     * Search for land by id.
     *
     * @param id the land id
     * @return land or nil
     */
    @Nullable
    public ClaimedLand getLandById(int id) {
        return landsById.get(id);
    }

    /**
     * Get the player or the NPC player object.
     *
     * @param uuid UUID
     * @return player
     */
    @NotNull
    public PlayerLandData getPlayerOrDefault(@NotNull UUID uuid) {
        // Never returns null for a UUID with no loaded data as long as npcPlayer is set; callers
        // get the shared NPC object instead.
        return players.getOrDefault(uuid, this.npcPlayer);
    }

    /**
     * Get the sender player. If the sender is not a player, the default player object will be returned.
     *
     * @param sender command sender
     * @return the player
     */
    @NotNull
    public PlayerLandData getSenderPlayer(@NotNull CommandSender sender) {
        // Console and other non-player senders get the defaultPlayer object, not the NPC player.
        return sender instanceof Player ? this.getPlayerOrDefault((Player) sender) : getDefaultPlayer();
    }

    /**
     * Gets the player or the NPC player object.
     *
     * @param player player
     * @return player
     */
    @NotNull
    public PlayerLandData getPlayerOrDefault(@NotNull Player player) {
        return players.getOrDefault(player.getUniqueId(), this.npcPlayer);
    }

    /**
     * Loads all the data required to manage this player.
     *
     * @param uuid player uuid
     * @return player data
     */
    public CompletableFuture<PlayerLandData> loadPlayer(UUID uuid) {
        // Runs the back end's loadPlayerData on the player executor; the future completes with
        // null when nothing is stored.
        return CompletableFuture.supplyAsync(() -> loadPlayerData(uuid), getPlayerExecutor());
    }

    /**
     * Loads all the data required to manage this player or create a new object.
     *
     * @param uuid player uuid
     * @return player data
     */
    private CompletableFuture<PlayerLandData> loadPlayerOrCreate(UUID uuid) {
        // Both a null load result and a failed load turn into a new PlayerUser, so the future
        // never completes with null. That object is not added to the players map here.
        return loadPlayer(uuid).thenApply(player -> {
            if (player == null) player = new PlayerUser(uuid);
            return player;
        }).exceptionally(e -> {
            logError("Failed to get player from database: " + uuid, e);
            return new PlayerUser(uuid);
        });
    }

    /**
     * Gets the player.
     *
     * @param uuid player uuid
     * @return player
     */
    @NotNull
    public CompletableFuture<PlayerLandData> getPlayerAsync(@NotNull UUID uuid) {
        // A cached player completes at once without touching storage; otherwise storage is read on
        // the player executor.
        PlayerLandData playerLand = getCachedPlayer(uuid);
        if (playerLand != null) return CompletableFuture.completedFuture(playerLand);

        // Fetch player from database
        return loadPlayerOrCreate(uuid);
    }

    /**
     * Gets the player.
     *
     * @param uuid player uuid
     * @return player
     */
    @Deprecated
    public PlayerLandData getPlayerSync(@NotNull UUID uuid) {
        // Unlike getPlayerAsync, this reads storage on the calling thread and blocks it. A newly
        // created PlayerUser is returned without being cached.
        PlayerLandData playerLand = getCachedPlayer(uuid);
        if (playerLand != null) return playerLand;

        PlayerLandData player = loadPlayerData(uuid);
        if (player != null) return player;

        return new PlayerUser(uuid);
    }

    @Nullable
    public PlayerLandData getCachedPlayer(@NotNull UUID uuid) {
        return players.get(uuid);
    }

    @NotNull
    public Collection<PlayerLandData> getPlayers() {
        return players.values();
    }

    /**
     * Gets the claim data of the world with this name.
     */
    public ClaimedWorld getWorldDataByName(String name) {
        // Linear scan over the loaded worlds comparing the world's exact, case-sensitive name.
        for (ClaimedWorld data : getWorldDatas()) {
            if (data.getWorld().getName().equals(name)) {
                return data;
            }
        }

        return null;
    }

    /**
     * Gets ClaimedWorld from world.
     */
    public ClaimedWorld getWorldData(UUID uuid) {
        return worldData.get(uuid);
    }

    /**
     * Gets ClaimedWorld from world.
     */
    public ClaimedWorld getWorldData(World world) {
        return worldData.get(world.getUID());
    }

    /**
     * Get claim data of worlds.
     */
    public Collection<ClaimedWorld> getWorldDatas() {
        return worldData.values();
    }

    /**
     * Gets all the currently loaded lands.
     */
    public Collection<ClaimedLand> getLands() {
        // Backed directly by the map's live values view, so later adds and removes show through
        // and callers should not modify it.
        return this.landsByName.values();
    }

    /**
     * Gets all the currently loaded lands.
     * Collection of API Land class.
     */
    public Collection<? extends Land> getLandCollection() {
        return this.landsByName.values();
    }

    /**
     * Gets a nation or land by its name.
     */
    public AbstractMemberHolder getLandOrNationByName(String name) {
        ClaimedLand land = getLandByName(name);
        return land == null ? getNationByName(name) : land;
    }

    /**
     * Gets a nation by its id
     */
    public NationImpl getNationById(int id) {
        return this.nationsById.get(id);
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * Gets a nation by its name. Does not load the nation. Null if not loaded.
     */
    @Nullable
    public NationImpl getNationByName(@NotNull String name) {
        return this.nationsByName.get(AbstractMemberHolder.toLookupName(name));
    }

    /**
     * Search for nation by id.
     */
    @Nullable
    public NationImpl findNationById(int id) {
        // Only consults the loaded nations; an id that is not loaded returns null.
        NationImpl nation = this.nationsById.get(id);

        return nation;
    }

    /**
     * Gets all the currently loaded nations.
     */
    public Collection<NationImpl> getNations() {
        return nationsByName.values();
    }

    /**
     * Gets all the currently loaded nations.
     * Collection of API Nation class.
     */
    public Collection<? extends Nation> getNationCollection() {
        return nationsByName.values();
    }

    /**
     * Increases the land/nation idCounter by 1. Does not save changes to database or file!
     * <p>
     * 0 = land
     * 1 = nation
     *
     * @param type id global save getType
     * @return new idCounter
     */
    public int nextId(int type) {
        // Example: with no counter stored, 0 becomes 1, is stored and returned; the next call
        // returns 2. The value lives only in memory until the back end saves it.
        int newId = idCounters.getOrDefault(type, 0);
        newId++;
        idCounters.put(type, newId);
        return newId;
    }

    @Override
    public CompletableFuture<? extends PlayerInfo> fetchPlayer(@NotNull Player player) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Collects the member ids of every land except those the data access marks as ignored. A
     * player in several lands appears once per land.
     */
    @Override
    protected Collection<UUID> getInactivePlayers() {
        LandDataAccess access = LandsLog.getInstance().getDataAccess();
        List<UUID> uuids = new ArrayList<>();

        for (ClaimedLand land : getLands()) {
            land.getMemberIds().forEach(uuid -> {
                if (access.isIgnored(uuid)) {
                    return;
                }

                uuids.add(uuid);
            });
        }

        return uuids;
    }

    /**
     * Gets the data about this offline player.
     *
     * @param player player uuid
     * @return state
     */
    public CompletableFuture<OfflinePlayer> getOfflinePlayer(UUID player) {
        // Looks up the offline cache first, then the loaded players map. Only on a double miss is
        // storage queried.
        OfflinePlayer offlinePlayer = this.offlinePlayerCache.get(player);

        if (offlinePlayer == null) {
            // check if player is cached
            offlinePlayer = this.players.get(player);

            // Only fetched results, including the placeholder OfflineMember created when nothing
            // is stored, go into the expiring offline cache; loaded players are returned without
            // being cached there.
            if (offlinePlayer == null) {
                // Fetch player from database and cache it in the offline player states cache
                return fetchOfflinePlayer(player).thenApply(off -> {
                    if (off == null) off = new OfflineMember(player, null, null);
                    this.offlinePlayerCache.put(player, off);
                    return off;
                });
            }
        }

        return CompletableFuture.completedFuture(offlinePlayer);
    }

    @Override
    @NotNull
    public PlayerInfo getPlayer(Player player) {
        return getPlayerOrDefault(player.getUniqueId());
    }

    @Override
    @NotNull
    public PlayerInfo getPlayerOrDefaultView(UUID uuid) {
        return getPlayerOrDefault(uuid);
    }

    @Override
    public Collection<? extends PlayerInfo> getAllPlayers() {
        return players.values();
    }

    public List<Listing> getPendingEntries() {
        return pendingEntries;
    }

    public int getLandCount() {
        return this.getLands().size();
    }

    public Map<DeclarationRecord, Long> getDeclarations() {
        return declarations;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns 0 for a declaration that was never recorded.
     */
    public long getDeclarationTime(DeclarationRecord declarationSimple) {
        return this.declarations.getOrDefault(declarationSimple, 0L);
    }

    public War getWar(int id) {
        return this.wars.get(id);
    }

    @NotNull
    public Collection<War> getWars() {
        return this.wars.values();
    }

    /**
     * Returns if a natural flag is allowed at the specified location..
     */
    public boolean isNaturalFlagAllowed(Location location, NaturalFlag naturalFlag) {
        final ClaimedWorld data = getWorldData(location.getWorld());
        // Unclaimable worlds allow every natural flag; in claimed worlds the world data decides
        // per location.
        return data == null || data.hasNaturalFlag(location, naturalFlag);
    }

    /**
     * Load all lands, nations and the idCounter.
     */
    public void loadAll() {
        loadWorldsFolder();
        createDataFolder();

        LandsLog.info("Performing initial data load.");
        long start = System.nanoTime();
        initializeLands();

        final List<String> claimWorlds = new ArrayList<>(LandsConfig.getInstance().getClaimWorldNames());
        // Claim worlds are loaded after the lands, so loadWorld's container lookups can find the
        // lands already in the cache.
        claimWorlds.forEach(this::loadWorldIfMissing);

        // A nation load failure is logged and startup carries on without nations.
        if (NationsModule.enabled) {
            try {
                initializeNations();
            } catch (Throwable e) {
                LandsLog.error("Failed to load nations from database.", e);
            }
        }

        // build relations after all lands are loaded
        if (getType() != DatabaseInfo.Type.JSON) {
            loadRelationsFromDatabase();
        } else {
            LandsLog.getScheduler().runTaskLater(() -> {
                for (ClaimedLand land : getLands()) {
                    land.loadRelations();
                }

                for (NationImpl nation : getNations()) {
                    nation.loadRelations();
                }
            }, 50, TimeUnit.MILLISECONDS);
        }

        // don't load wars if not enabled
        if (WarConfig.getInstance().isEnabled()) {
            @Nullable WarHandler custom = Lands.getPlugin().getWarHandler();

            try {
                // Stored wars are loaded first, and a registered third-party war handler may
                // replace the collection. If the handler throws, the stored wars are kept.
                Collection<War> wars = loadWars();
                // check if third party war plugin returns custom wars
                if (custom != null) {
                    try {
                        wars = custom.getAllWarsFromDatabase(wars);

                    } catch (Throwable e) {
                        LandsLog.error("3rd party plugin failed to retrieve wars. Please notify the author of " + custom.getIntegration().getName(), e);
                    }
                }

                // Each war and declaration is loaded in its own try, so one broken entry does not
                // stop the rest.
                wars.forEach(war -> {
                    try {
                        LandsWar.load(war);
                    } catch (Throwable e) {
                        logError(e, "Failed to load war.");
                    }
                });

                loadDeclarations().forEach(declaration -> {
                    try {
                        declaration.register();
                    } catch (Throwable e) {
                        logError(e, "Failed to load declaration.");
                    }
                });
            } catch (Throwable e) {
                LandsLog.error("Failed to load wars from database.", e);
            }
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each online player is first mapped to the shared NPC object until their own data is
            // loaded.
            this.players.put(player.getUniqueId(), this.npcPlayer);
            FlagListener.handleJoin(player);
        }

        // load rest in sync as well
        LandsLog.getScheduler().runTaskLater(() -> {
            claimWorlds.forEach(this::loadWorldIfMissing);

            LandsLog.getScheduler().runTaskAsynchronously(() -> {
                // calculate levels of all lands and nation
                getLands().forEach(land -> {
                    try {
                        // A failure for one land or nation is logged and the loop moves on to the
                        // next.
                        land.calculateLevel(false);
                    } catch (Throwable e2) {
                        LandsLog.error("Failed to caluclate level for land " + land.getName() + ". Please check 3rd party plugins that integrate into Lands.", e2);
                    }
                });

                getNations().forEach(nation -> {
                    try {
                        nation.calculateLevel(false);
                        nation.removeExcessEffects();
                    } catch (Throwable e2) {
                        LandsLog.error("Failed to caluclate level for nation " + nation.getName() + ". Please check 3rd party plugins that integrate into Lands.", e2);
                    }
                });

                for (ClaimedLand land : getLands()) {
                    for (LandContainer container : land.getContainerList()) {
                        try {
                            // Finishes loading the land blocks of every container after levels are
                            // known; each container is guarded separately.
                            container.getLandBlocks().forEach(AbstractLandBlock::finishLoad);
                        } catch (Throwable e) {
                            LandsLog.error("Failed finish land block info load", e);
                        }
                    }
                }
            });
        }, 50, TimeUnit.MILLISECONDS);


        loadLeaderboards();

        logger.info("Initial data load took " + ((System.nanoTime() - start) / 1000000) + " ms.");
        // Flag initialization comes last, so the flag changes it schedules reach every loaded land
        // and world.
        this.initializeFlags();

    }

    public void setIdCounter(int type, int id) {
        idCounters.put(type, id);
    }

    /**
     * Loads all data belonging to the world data if enabled.
     */
    public void loadWorld(String name, LandsConfig.HeightRange heightRange) {
        World world = Bukkit.getWorld(name);

        if (world == null) {
            LandsLog.warning("Can't load world data, because world is not loaded: " + name);
            return;
        }

        if (getWorldData(world) != null) return; // already loaded

        // create new data
        final ClaimedWorld claimedWorld = createWorldData(world, heightRange);

        // add and load container
        addWorld(claimedWorld);
        // The world is registered before its data is loaded, so lookups by world made during
        // loading already find it.
        loadWorldData(claimedWorld, true);

        // claim loaded chunk
        for (Chunk chunk : world.getLoadedChunks()) {
            final int x = chunk.getX();
            final int z = chunk.getZ();

            LandContainer container = claimedWorld.findContainer(x, z, false);
            if (container == null) continue;

            claimedWorld.loadChunk(container, x, z, true);
        }
    }

    /**
     * Adds a new ClaimedWorld.
     */
    public void addWorld(ClaimedWorld data) {
        this.worldData.put(data.getWorld().getUID(), data);
    }

    public boolean isChunkLoaded(World world, int x, int z) {
        final ClaimedWorld data = getWorldData(world);
        return data != null && data.isChunkLoaded(x, z);
    }

    public boolean isChunkLoaded(Location location) {
        final ClaimedWorld data = getWorldData(location.getWorld());
        return data != null && data.isChunkLoaded((location.getBlockX() >> 4), (location.getBlockZ() >> 4));
    }

    /**
     * Checks if the chunk at a location is claimed.
     *
     * @param location the location
     * @return if claimed
     */
    public boolean isChunkClaimed(Location location) {
        return this.isChunkClaimed(location.getWorld(), (location.getBlockX() >> 4), (location.getBlockZ() >> 4));
    }

    public boolean isChunkClaimed(World world, int x, int z) {
        final ClaimedWorld data = getWorldData(world);
        return data != null && data.isClaimed(x, z);
    }

    /**
     * Checks if the id set of this type contains the key.
     */
    public boolean containsIdEntry(int type, Object key) {
        return idSets.get(type).contains(key);
    }

    /**
     * Compares the name held by the claim data; unlike the World overload, this is a linear scan.
     */
    public boolean hasWorldData(String name) {
        for (ClaimedWorld data : getWorldDatas()) {
            if (data.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasWorldData(@NotNull World world) {
        return worldData.containsKey(world.getUID());
    }

    /**
     * Checks if the specified land/nation name is still available.
     *
     * @param current Your current land/nation. Will check against the other. Else it will check against both. Not necessary at all if you want to check before creating the entry
     * @param name    name
     * @return if available
     */
    public boolean isNameAvailable(@Nullable AbstractMemberHolder current, String name) {
        name = net.md_5.bungee.api.ChatColor.stripColor(ColorUtil.colorize(name));

        if (current != null) {
            final ClaimedLand land = getLandByName(name);
            if (land != null && !current.equals(land)) {
                return false;
            }

            // nation
            final NationImpl nation = getNationByName(name);
            return nation == null || current.equals(nation);
        } else {
            return getLandByName(name) == null && getNationByName(name) == null;
        }
    }

    /**
     * Adds a land to the cache.
     */
    public void addLand(ClaimedLand land) {
        ClaimedLand exist = getLandByName(land.getName());

        if (exist != null && !exist.equals(land)) {
            throw new IllegalArgumentException("Can't load a land with the same name multiple times. Origin: " + exist.toString() + " New: " + land.toString());
        }

        this.landsByName.put(land.getLookupName(), land);
        this.landsById.put(land.getId(), land);
        land.locked = true;
    }

    /**
     * Loads or creates the player, attaches the Bukkit player, then loads states only if the
     * player is still online. Any failure completes with a new PlayerUser for that player instead
     * of failing the future.
     */
    @NotNull
    public CompletableFuture<PlayerLandData> loadOnlinePlayer(@NotNull Player player) {
        return this.loadPlayerOrCreate(player.getUniqueId()).thenApply(pl -> {
            pl.addOnlinePlayer(player);
            // A player who logged off during the async load gets no states loaded and no
            // change-save time set.
            if (!player.isOnline()) return pl;

            try {
                pl.loadStates();
            } catch (Throwable e) {
                logError("Failed to load states for player: " + player.toString(), e);
            }


            pl.setChangeSaveTime();
            return pl;
        }).exceptionally(e -> {
            LandsLog.error("Failed to load player from database: " + player.toString(), e);
            return new PlayerUser(player);
        });
    }

    /**
     * Adds a new player to Lands player store.
     *
     * @param player the player
     */
    public void addPlayer(@NotNull PlayerLandData player) {
        // Replaces any existing entry with the same UUID and marks the object as loaded.
        this.players.put(player.getUID(), player);
        player.loaded = true;
    }

    /**
     * Adds a nation to the cache.
     */
    public void addNation(NationImpl nation) {
        NationImpl exist = getNationByName(nation.getName());

        if (exist != null && !exist.equals(nation)) {
            throw new IllegalArgumentException("Can't load a nation with the same name multiple times. Origin: " + exist.toString() + " New: " + nation.toString());
        }

        nationsByName.put(nation.getLookupName(), nation);
        nationsById.put(nation.getId(), nation);
    }

    /**
     * Builds an area from its JSON. Entries without "name" use the short keys "n", "invs" and
     * "dim", which are copied to the long keys first. Any parse failure is logged and returns
     * null.
     */
    @Nullable
    public LandAreaImpl createArea(ClaimedLand area, int id, LandContainer container, @Nullable World world, JsonObject obj) {
        try {
            if (!obj.has("name")) { // old
                obj.add("name", obj.get("n"));
                obj.add("invites", obj.get("invs"));
                obj.add("dimension", obj.get("dim"));
            }

            // new
            final String name = obj.get("name").getAsString();

            // The dimension stays null when no world is given or the JSON has no "dimension"
            // object.
            CuboidRegion2 dimension = null;
            if (world != null) {
                JsonObject dimensionObj = obj.getAsJsonObject("dimension");
                if (dimensionObj != null) {

                    // dimension
                    String[] min = dimensionObj.get("min").getAsString().split(":");
                    String[] max = dimensionObj.get("max").getAsString().split(":");

                    dimension = new CuboidRegion2(new Position2(world, Integer.parseInt(min[0]), Integer.parseInt(min[1]), Integer.parseInt(min[2])),
                            new Position2(world, Integer.parseInt(max[0]), Integer.parseInt(max[1]), Integer.parseInt(max[2])));
                }
            }

            return new LandAreaImpl(area, id, container, dimension, name, obj);

        } catch (Throwable e) {
            logError(e, "Failed to parse area. Land: " + area.getId() + " Area: " + id);
        }

        return null;
    }

    public ClaimedLand createLandFromData(int id, UUID uuid, LandType getType, String name, JsonObject chunks, LandLocation location, long lastActivityVisual, double taxBalance,
                                          String description, JsonArray permissions, JsonObject bankUpkeeps, JsonObject flags, long created, RentInfo rent, JsonObject areas, @Nullable JsonObject ledger,
                                          @Nullable ItemStack costSet, @NotNull List<ItemStack> materials, BaseLevel orderWithout) {

        // CAMP lands become CampLand. That constructor takes neither the ledger, the materials nor
        // the level; every other type gets a full ClaimedLand.
        ClaimedLand land = getType == LandType.CAMP ? new CampLand(id, uuid, getType, name, chunks, location, lastActivityVisual, taxBalance, description, permissions, bankUpkeeps, flags, created, rent, areas, costSet)
                : new ClaimedLand(id, uuid, getType, name, chunks, location, lastActivityVisual, taxBalance, description, permissions, bankUpkeeps, flags, created, rent, areas, ledger, costSet, materials, orderWithout);

        return land;
    }

    /**
     * Loads a world only if Bukkit has it loaded, it has no claim data yet, it has a configured
     * height range and it is a claim world.
     */
    public void loadWorldIfMissing(@NotNull String name) {
        final World world = Bukkit.getWorld(name);
        if (world == null) return;
        if (hasWorldData(world)) return;

        LandsConfig.HeightRange heightRange = LandsConfig.getHeightRange(world.getName());
        if (heightRange == null) return;

        if (LandsConfig.isClaimWorld(world)) {
            loadWorld(world.getName(), heightRange);
        }
    }

    public void removeMetadata(String name) {
        metadata.remove(ColorUtil.toKey(name));
    }

    /**
     * Removed the selected player from the cache.
     *
     * @param uuid the player uuid
     * @return if removed
     */
    public boolean removePlayer(@NotNull UUID uuid) {
        // Removes the player from the cache only; stored data is left alone.
        return players.remove(uuid) != null;
    }

    /**
     * Removes the entry from the list of pending entries.
     *
     * @param listing the entry
     */
    public void removePending(Listing listing) {
        pendingEntries.remove(listing);
    }

    /**
     * Remove war from cache!
     *
     * @param id war id
     */
    public void removeWar(int id) {
        wars.remove(id);
    }

    public CompletableFuture<Void> saveLandAsync(ClaimedLand land) {
        return CompletableFuture.runAsync(() -> saveLand(land), getLandExecutor());
    }

    public CompletableFuture<Void> savePlayersAsync(Collection<PlayerLandData> players) {
        return CompletableFuture.runAsync(() -> savePlayers(players), getPlayerExecutor());
    }

    /**
     * Players with lands are saved, while players without any have their stored data removed, the
     * same rule close applies.
     */
    public CompletableFuture<Void> savePlayerAsync(PlayerLandData player) {
        return CompletableFuture.runAsync(() -> {
            if (player.hasLands()) {
                savePlayer(player);
            } else {
                removePlayerData(player.getUID());
            }
        }, getPlayerExecutor());
    }

    /**
     * Saves a world data entry to the database.
     *
     * @param data instance of the worlds flag data
     */
    public void saveWorldAsync(ClaimedWorld data) {
        CompletableFuture.runAsync(() -> saveWorldAndLands(data), getWorldExecutor());
    }

    public CompletableFuture<Void> saveNationAsync(NationImpl nation) {
        return CompletableFuture.runAsync(() -> saveNation(nation), getNationExecutor());
    }

    public CompletableFuture<Void> saveNationsAsync(Collection<NationImpl> collection) {
        return CompletableFuture.runAsync(() -> saveNations(collection), getNationExecutor());
    }

    public void saveChange(ChangeSaveable changeSaveable) {
        saveHandler.add(changeSaveable);
    }

    public void removeChange(ChangeSaveable changeSaveable) {
        saveHandler.remove(changeSaveable);
    }

    public void setSaveHandler(SaveTask saveHandler) {
        this.saveHandler = saveHandler;
    }

    public void saveWarsAsync() {
        CompletableFuture.runAsync(this::saveWars, getWarExecutor());
    }

    /**
     * Only saves the world through the world executor; removing it from the cache is left to the
     * caller.
     */
    public CompletableFuture<Void> unloadWorldAsync(@NotNull ClaimedWorld world) {
        return CompletableFuture.runAsync(() -> saveWorld(world), getWorldExecutor());
    }

    /**
     * With override false an existing time is kept, so the first recorded time of a declaration
     * wins.
     */
    public void setDeclarationTime(DeclarationRecord declaration, long value, boolean override) {
        if (override) {
            this.declarations.put(declaration, value);
        } else {
            this.declarations.putIfAbsent(declaration, value);
        }
    }

    /**
     * Removes the land from the cache.
     *
     * @param land the land
     */
    public void removeLand(ClaimedLand land) {
        if (landsByName.remove(land.getLookupName()) != null) {
            landsById.remove(land.getId());
        } else {
            return;
        }

        // remove bossbars
        land.removeAllBossBars();
        land.locked = false;
    }

    /**
     * Saves the world data and removes it from the cache.
     *
     * @param world entry
     */
    public void removeWorld(World world) {
        final ClaimedWorld worldData = getWorldData(world);
        if (worldData == null) return;

        saveWorldAsync(worldData);
        this.worldData.remove(world.getUID());
    }

    /**
     * Removes the nation from the cache.
     *
     * @param nation the nation
     * @return if removed
     */
    public boolean removeNation(NationImpl nation) {
        if (nationsByName.remove(nation.getLookupName()) != null) {
            nationsById.remove(nation.getId());
            return true;
        }

        return false;
    }

    /**
     * Records the current time as the start of the cooldown, replacing an earlier start of the
     * same type.
     */
    public void addCooldown(UUID uuid, PlayerCooldown type) {
        cooldowns.computeIfAbsent(uuid, uuid_ -> new HashMap<>()).put(type, System.currentTimeMillis());
    }

    /**
     * Compares the stored version with the current version. If the
     * version is newer, Lands will run versioning tasks.
     */
    public boolean checkVersion(String legacy, String current) {
        if (legacy == null) return false;

        int i = VersionUtil.compare(legacy, current);
        if (i == 0) return false;
        if (i == -1) {
            logger.info("It seems like you're downgrading to a older version of Lands. Please be aware that this is not supported!");

            // backup old data and continue
            createBackup(legacy);
            return false;
        }

        logger.info("You're updating to an new version. Checking for changes. Previous: " + legacy + " New: " + current);

        setMetadata("version_prev", legacy);
        setMetadata("version", current);

        // backup old data and continue
        createBackup(legacy);

        return handleVersionChange(legacy);
    }

    /**
     * Raises the counter past the highest loaded id. With counter 5 and land ids 3 and 9, id
     * becomes 9 and the counter is set to 10. If no id exceeds the counter, it is left as it is.
     */
    public void updateIdCounter(int type) {
        int id = getIdCounter(type);
        boolean found = false;

        // Any type other than TYPE_NATION is treated as lands.
        if (type == TYPE_NATION) {
            for (NationImpl nation : getNations()) {
                if (nation.getId() > id) {
                    id = nation.getId();
                    found = true;
                }
            }
        } else {
            for (ClaimedLand land : getLands()) {
                if (land.getId() > id) {
                    id = land.getId();
                    found = true;
                }
            }
        }

        if (found) {
            setIdCounter(type, id + 1);
        }
    }

    public void setDeclarationNow(DeclarationRecord declarationSimple) {
        this.declarations.put(declarationSimple, System.currentTimeMillis());
    }

    public final CompletableFuture<Void> saveAreasAsync(@NotNull ClaimedWorld data, @NotNull Collection<LandContainer> containers) {
        return CompletableFuture.runAsync(() -> saveAreas(data, containers), getWorldExecutor());
    }

    protected abstract void saveAreas(@NotNull ClaimedWorld data, @NotNull Collection<LandContainer> containers);

    public CompletableFuture<Void> saveLandsAsync(@NotNull Collection<ClaimedLand> lands) {
        return CompletableFuture.runAsync(() -> saveLands(lands), this.getLandExecutor());
    }

    // general
    public abstract void saveLands(@NotNull Collection<ClaimedLand> lands);

    protected abstract void saveNations(Collection<NationImpl> nations);

    protected abstract void saveRelation(AbstractMemberHolder context, AbstractMemberHolder relation);

    /**
     * Initializes the storage.
     */
    @Override
    public abstract void initialize();

    /**
     * Creates a new context for the specified world.
     *
     * @param world the world
     */
    protected ClaimedWorld createWorldData(World world, LandsConfig.HeightRange heightRange) {
        final Set<RoleFlag> roles;
        final Set<NaturalFlag> natural;

        final Object[] data = readWorldData(world);
        if (data == null) {
            roles = new HashSet<>();
            natural = new HashSet<>();

            roles.addAll(Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION).stream().filter(flag -> !flag.isAlwaysAllowInWilderness() && flag.getUpdatePredicate().test(null)).collect(Collectors.toList()));
            natural.addAll(Lands.getPlugin().getFlagRegistry().getNaturalFlags());

            roles.remove(Flags.FLY);
        } else {
            // The back end must return role flags at index 0 and natural flags at index 1.
            roles = (Set<RoleFlag>) data[0];
            natural = (Set<NaturalFlag>) data[1];
        }

        return new ClaimedWorld(world, roles, natural, heightRange);
    }

    protected abstract void saveValue(String key, String value);

    protected abstract void deleteNation(int id);

    /**
     * Update the state of the war in the database.
     */
    protected abstract void updateWarStatus(WarStatus status, int id);

    /**
     * Log error message.
     *
     * @param message error message
     * @param throwable throwable
     */
    protected void logError(String message, Throwable throwable) {
        // Adds the storage type to the message, so logs show which back end failed.
        LandsLog.error(message + " Type: " + getType().toString(), throwable);
    }

    /**
     * Returns a collection with all wars that are in preparation.
     *
     * @return wars
     */
    @NotNull
    protected Collection<SimpleWarDeclaration> getPreparingWars() {
        // Lists each war in preparation once, even when it is the war state of more than one land.
        Collection<SimpleWarDeclaration> declarations = new ArrayList<>();

        for (ClaimedLand land : getLands()) {
            WarState state = land.getWarState();
            if (state == null) continue;

            if (state.getState() == WarStatus.PREPARATION) {
                // A state in PREPARATION is assumed to be a SimpleWarDeclaration; any other type
                // here throws ClassCastException.
                SimpleWarDeclaration declaration = (SimpleWarDeclaration) state;
                if (declarations.contains(declaration)) continue;

                declarations.add(declaration);
            }
        }

        return declarations;
    }

    @NotNull
    protected abstract Collection<ClaimedLand> loadLands();

    @NotNull
    protected abstract Collection<NationImpl> loadNations();

    protected String getBackupPath(String version) {
        // Colons in the date become dots and spaces become underscores, so the folder name is
        // valid on file systems that reject colons.
        return Lands.getPlugin().getDataFolder().getAbsolutePath() + File.separator + "Backups" + File.separator + "VERSION_" + version + "_TIME_" + new Date().toString().replaceAll(":", ".").replaceAll(" ", "_");
    }

    @NotNull
    protected abstract Collection<War> loadWars();

    @NotNull
    protected abstract Collection<SimpleWarDeclaration> loadDeclarations();

    @Nullable
    protected abstract ClaimedLand loadLand(int land, @NotNull String worldName, @Nullable World world);

    /**
     * Collects the lands of the array that are not in a nation.
     *
     * @param array the array
     */
    protected Map<ClaimedLand, NationImpl.NationRole> readLandTypes(JsonArray array) {
        // Lands that are not loaded or already belong to a nation are skipped; each remaining land
        // is given the LAND role. A null array yields an empty map.
        Map<ClaimedLand, NationImpl.NationRole> landTypes = new HashMap<>();
        if (array != null)
            array.forEach(land -> {
                ClaimedLand value = getLandById(land.getAsInt());

                if (value == null || value.nation != null) {
                    return;
                }

                landTypes.put(value, NationImpl.NationRole.LAND);
            });

        return landTypes;
    }

    protected abstract NationImpl loadNation(int id);

    /**
     * Gets the land/nation reference.
     *
     * @param from source
     * @param key  nation or land
     * @return the load
     */
    protected AbstractMemberHolder readLandRef(@NotNull JsonObject from, @NotNull String key) {
        final AbstractMemberHolder holder;

        // A present key holds a land id. Otherwise the same key with an "n" suffix must hold a
        // nation id, and a missing suffix key throws NullPointerException.
        if (from.has(key)) {
            // land
            holder = getLandById(from.get(key).getAsInt());
        } else {
            // nation
            holder = findNationById(from.get(key + "n").getAsInt());
        }

        return holder;
    }

    /**
     * Reads the land context of the teams.
     */
    @Nullable
    protected AbstractMemberHolder[] readWarTeams(JsonObject object) {
        // Reads "att" and "def" as land ids, or "attn" and "defn" as nation ids. Returns null with
        // a warning if either side is no longer loaded, else the array {attacker, defender}.
        AbstractMemberHolder attacker = null;
        AbstractMemberHolder defender = null;

        for (WarTeam team : new WarTeam[]{WarTeam.ATTACKER, WarTeam.DEFENDER}) {
            String side = team == WarTeam.ATTACKER ? "att" : "def";
            AbstractMemberHolder holder;

            if (object.has(side)) {
                holder = getLandById(object.get(side).getAsInt());
            } else {
                holder = findNationById(object.get(side + "n").getAsInt());
            }

            if (holder == null) {
                LandsLog.getInstance();
                LandsLog.warning("The " + team.toString() + " of a declaration does not exist anymore.");
                return null;
            }

            if (team == WarTeam.ATTACKER) {
                attacker = holder;
            } else {
                defender = holder;
            }
        }

        return new AbstractMemberHolder[]{attacker, defender};
    }

    /**
     * Reads the land context of the teams.
     */
    @Nullable
    protected Object[] readWarData(JsonObject obj) {
        // Like readWarTeams, but each side is an object with "id" and "stats". The result is
        // {attacker, attacker stats, defender, defender stats}, or null if a side no longer
        // exists.
        AbstractMemberHolder attacker = null;
        AbstractMemberHolder defender = null;
        ActiveWarStatsData attackerData = null;
        ActiveWarStatsData defenderData = null;

        for (WarTeam team : new WarTeam[]{WarTeam.ATTACKER, WarTeam.DEFENDER}) {
            String side = team == WarTeam.ATTACKER ? "att" : "def";

            AbstractMemberHolder holder;
            boolean l;
            final JsonObject data;

            if (obj.has(side)) {
                // land
                l = true;
                data = obj.getAsJsonObject(side);
            } else {
                // nation
                l = false;
                data = obj.getAsJsonObject(side + "n");
            }

            int value = data.get("id").getAsInt();
            if (l) {
                holder = getLandById(value);
            } else {
                holder = findNationById(value);
            }

            if (holder == null) {
                LandsLog.getInstance();
                LandsLog.warning("The " + team.toString() + " of a war does not exist anymore.");
                return null;
            }

            JsonObject stats = data.getAsJsonObject("stats");

            if (team == WarTeam.ATTACKER) {
                attacker = holder;
                attackerData = new ActiveWarStatsData(stats);
            } else {
                defender = holder;
                defenderData = new ActiveWarStatsData(stats);
            }
        }

        return new Object[]{attacker, attackerData, defender, defenderData};
    }

    /**
     * Reload flag data when changed.
     */

    public abstract CompletableFuture<Void> reloadFlagData();

    /**
     * Saves the cache into the database or flat-files.
     */
    protected abstract void saveCache();

    public abstract void flushPendingChanges();

    /**
     * Reads the data which is retrieved when initializing the claim data of the world.
     *
     * @param world the world
     * @return the role and natural flags of the world or null
     */
    @Nullable
    protected abstract Object[] readWorldData(World world);

    protected abstract void loadRelationsFromDatabase();

    /**
     * Parses a claimed chunk as "x:z:time" with an optional fourth part, where "1" sets the flag.
     * If that fails, it retries the legacy text form: "ChunkCoord{x=3,z=-2,time=500}" becomes
     * "3:-2:500", with the flag false. If both fail, only the first error is logged.
     */
    protected void loadChunkClaim(LandContainer container, String value) {
        try {
            final String[] split = value.split(":");
            ChunkPos2.claim(container, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Long.parseLong(split[2]), split.length > 3 && split[3].equals("1"));
        } catch (Throwable e) {
            // legacy format
            try {
                final String[] split2 = value.replace("ChunkCoord{x=", "").replace(",z=", ":").replace(",time=", ":").replace("}", "").split(":");
                ChunkPos2.claim(container, Integer.parseInt(split2[0]), Integer.parseInt(split2[1]), Long.parseLong(split2[2]), false);
            } catch (Throwable e1) {
                logError(e, "Failed to load claimed chunk to container. Land: " + container.getLand().toString());
            }
        }
    }

    /**
     * For exceptions only!
     *
     * @param message   error message
     * @param throwable throwable
     */
    protected void logError(Throwable throwable, String message) {
        // Prints to the plugin logger and stack trace rather than LandsLog, unlike
        // logError(String, Throwable).
        logger.warning("[Database] ERROR: " + message);
        throwable.printStackTrace();
    }

    @NotNull
    protected Collection<MemberRole> getMemberRoles(JsonArray data, UUID uuid) {
        // Gathers the given player's member roles across the land ids in the array, skipping land
        // ids that are not loaded and lands where the player has no roles.
        List<MemberRole> roles = new ArrayList<>();

        data.forEach(el -> {
            ClaimedLand land = getLandById(el.getAsInt());
            if (land == null) return;

            Collection<MemberRole> memberRoles = land.getMembersOf(uuid);
            if (memberRoles == null) return;

            roles.addAll(memberRoles);
        });

        return roles;
    }

    protected abstract void savePlayers(@NotNull Collection<PlayerLandData> players);

    protected abstract void savePlayer(@NotNull PlayerLandData player);

    protected abstract void saveWars();

    protected abstract void saveWorld(@NotNull ClaimedWorld world);

    protected void logWarning(String s) {
        LandsLog.warning(s);
    }

    private void createDataFolder() {
        new File(dataFolder).mkdirs();
    }

    private boolean handleVersionChange(@NotNull String legacy) {
        // The regex escape splits on literal dots, so "6.32.3" becomes major 6, break 32, minor 3.
        final String[] split = legacy.split("\\.");
        final int major;
        final int break_;
        final int minor;

        try {
            major = Integer.parseInt(split[0]);
            break_ = Integer.parseInt(split[1]);
            minor = Integer.parseInt(split[2]);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        // The parts are compared in order, so "6.32.3" and "5.40.1" delete categories.yml while
        // "6.33.0" and "6.32.4" do not. A version with fewer than three numeric parts fails the
        // parse above and returns false instead.
        if (major < 6 || (major == 6 && (break_ < 32 || (break_ == 32 && minor < 4)))) {
            LandsLog.info("Resetting categories.yml because of required additions.");

            try {
                File file = new File(Lands.getPlugin().getDataFolder().getAbsolutePath() + File.separator + "categories.yml");
                // The result of delete is ignored; a missing file is simply left missing.
                file.delete();
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    /**
     * Writes players first, then each relation pair once, then closes the target so its own close
     * saves lands, nations, wars and worlds.
     */
    private void migrateData(AbstractLandsStorage to, Collection<PlayerLandData> players, CommandSender sender) {
        players.forEach(to::savePlayer);

        // collect each relation once
        Table<AbstractMemberHolder, AbstractMemberHolder, Relation> table = HashBasedTable.create();

        // Reads the target's lands and nations, which share objects with this storage after the
        // putAll copies in migrate.
        Stream.concat(to.getLands().stream(), to.getNations().stream()).forEach(land -> {
            land.getEnemies().forEach(enemy -> {
                // If B already recorded A, the reverse pair is skipped. So A and B being mutual
                // enemies produces one row, A to B. The relation kind is stored in the table but
                // not passed to saveRelation.
                if (!table.contains(enemy, land)) table.put(land, enemy, Relation.ENEMY);
            });

            land.getAllies().forEach(ally -> {
                if (!table.contains(ally, land)) table.put(land, ally, Relation.ALLY);
            });
        });

        table.cellSet().forEach(pair -> to.saveRelation(pair.getRowKey(), pair.getColumnKey()));

        Messages2.getInstance().send(sender, ChatColor.GRAY + "Saving data...");
        // On a failed close, the sender is told and the broadcast below never starts.
        try {
            to.close();
        } catch (Throwable e) {
            Messages2.getInstance().send(sender, ChatColor.RED + "Failed to close new storage: " + e.getMessage());
            e.printStackTrace();
            return;
        }

        // Starts at once and repeats every 2 seconds, telling everyone to switch the configured
        // database type and restart.
        LandsLog.getScheduler().runTaskTimer(() -> {
            Bukkit.broadcastMessage(Messages2.getInstance().getPrefix() + ChatColor.GREEN + "Migration complete. " + ChatColor.RED + "Please enable the new database type in the config and then restart your server.");
        }, 0, 2, TimeUnit.SECONDS);
    }

    @Nullable
    private Sorting<?> parseSorting(JsonObject obj, LeaderboardContext<?> context) {
        // A section without "type" falls back to the "chunks" sorting; an unknown key yields null
        // and the caller skips that section.
        String key = obj.has("type") ? obj.get("type").getAsString() : "chunks";
        return context.getSorting(key);
    }

    private void initializeLands() {
        // Each land is added on its own, so a duplicate name or other failure skips only that
        // land.
        loadLands().forEach(claim -> {
            try {
                addLand(claim);
                claim.setChangeSaveTime();
            } catch (Throwable e) {
                logError(e, "Failed to load land: " + claim.getId());
            }
        });

        // JSON storage keeps no reliable counter, so it is rebuilt from the loaded land ids.
        if (getType() == DatabaseInfo.Type.JSON) {
            updateIdCounter(TYPE_LAND);
        }

        logger.info("There are currently " + getLandCount() + " created land(s).");
    }

    /**
     * Creates sign and hologram leaderboards for one context. Unknown context types are skipped,
     * and both "signs" and "holograms" arrays must be present.
     */
    private void loadLeaderboard(String forType, JsonObject forData) {
        LeaderboardContext<?> context = Lands.getPlugin().getSortingTask().getContext(forType);
        if (context == null) return;

        forData.getAsJsonArray("signs").forEach(element -> {
            JsonObject section = element.getAsJsonObject();

            @Nullable Sorting<?> sorting = parseSorting(section, context);
            if (sorting == null) return;

            new SignLeaderboard(context, sorting, section);
        });

        forData.getAsJsonArray("holograms").forEach(element -> {
            JsonObject section = element.getAsJsonObject();

            @Nullable Sorting<?> sorting = parseSorting(section, context);
            if (sorting == null) return;

            new HologramLeaderboard(context, sorting, section);
        });
    }

    private void loadLeaderboards() {
        File file = new File(dataFolder + File.separator + "leaderboards.json");
        if (!file.exists()) return;

        try (Reader target = new FileReader(file)) {
            JsonObject data = new JsonParser().parse(target).getAsJsonObject();

            // A top-level "signs" array marks the older single-context format, which is read as
            // the "land" context. The newer format has one object per context id.
            if (data.has("signs")) {
                // old
                loadLeaderboard("land", data);
            } else {
                for (LeaderboardContext<?> context : Lands.getPlugin().getSortingTask().getContexts()) {
                    String forType = context.getId();

                    if (data.has(forType)) {
                        loadLeaderboard(forType, data.getAsJsonObject(forType));
                    }
                }
            }
        } catch (Throwable e) {
            LandsLog.getInstance();
            LandsLog.error("Failed to load leaderboards from storage.", e);
        }
    }

    /**
     * Registers each nation separately, so a bad nation is logged and skipped. JSON storage then
     * rebuilds the nation id counter from the loaded ids.
     */
    private void initializeNations() {
        loadNations().forEach(nation -> {
            try {
                nation.register();
                nation.setChangeSaveTime();
            } catch (Throwable e) {
                logError(e, "Failed to load nation: " + nation.getId());
            }
        });

        if (getType() == DatabaseInfo.Type.JSON) {
            updateIdCounter(TYPE_NATION);
        }
    }

    private void initializeFlags() {
        try {
            new BackupCreatorTask();
        } catch (Throwable e) {
            LandsLog.getInstance();
            LandsLog.error("Failed to initialize scheduled backup creator task.", e);
        }

        // Holds the flags that existed on the previous launch; any registered flag not in this set
        // is treated as new.
        final Set<Flag> legacy = new HashSet<>(); // flags of the previous launch
        try {
            // The previous launch's flag names come from metadata. Names that no longer resolve
            // are dropped, and the key is removed afterwards.
            Collection<String> prevFlags = (Collection<String>) getMetadata("prevflags");
            FlagRegistry2 registry = Lands.getPlugin().getFlagRegistry();

            if (prevFlags != null) { // not first launch
                for (String key : prevFlags) {
                    Flag flag = registry.get(key);

                    if (flag == null) { // something changed
                        continue;
                    }

                    legacy.add(flag);
                }

                removeMetadata("prevflags");

                for (RoleFlag flag : registry.getRoleFlags()) {
                    if (!legacy.contains(flag)) { // new flag
                        registry.addNewFlag(flag);
                    }
                }

                for (NaturalFlag flag : registry.getNaturalFlags()) {
                    if (!legacy.contains(flag)) { // new flag
                        registry.addNewFlag(flag);
                    }
                }
            } else { // first launch?
                // With no record of earlier flags, the role flags of every category are registered
                // as new.
                for (List<RoleFlag> roles : registry.getFlagsByCategory(false).values()) {
                    roles.forEach(registry::addNewFlag);
                }
            }
        } catch (Throwable e) {
            LandsLog.error("Failed to collect previous flags.", e);
        }

        // new flags?
        final Collection<Flag> collection = Lands.getPlugin().getFlagRegistry().getNewFlags();
        if (!collection.isEmpty()) {
            final List<Flag> flagsNew = new ArrayList<>();
            final List<RoleFlag> player = new ArrayList<>();

            // Iterates a copy of the new-flag collection. Role flags that do not target players
            // are left out completely; player role flags go to roles.yml, and every flag that is
            // kept goes to flagsNew.
            new ArrayList<>(collection).forEach(flag -> {
                if (flag instanceof RoleFlag) {
                    if (flag.getTarget() != FlagTarget.PLAYER) return;
                    player.add((RoleFlag) flag);
                }

                flagsNew.add(flag);
            });

            Lands plugin = Lands.getPlugin();
            plugin.getRolesConfig().addNewFlags(player);

            // Delayed 50 ms. Every land receives all new flags, while a world only receives flags
            // that are not always allowed in the wilderness and whose predicate or default state
            // is enabled.
            LandsLog.getScheduler().runTaskLater(() -> {
                // add the new flags to all lands
                for (ClaimedLand land : getLands()) {
                    land.addFlags(flagsNew);
                }

                for (Flag flag : flagsNew) {
                    if (flag.isAlwaysAllowInWilderness()) continue;

                    if (flag instanceof RoleFlag) {
                        if (!((RoleFlag) flag).getUpdatePredicate().test(null)) continue;
                    } else if (flag instanceof NaturalFlag) {
                        if (!((NaturalFlag) flag).getDefaultState()) continue;
                    }

                    for (ClaimedWorld data : getWorldDatas()) {
                        data.addFlag(flag); // add to world
                        data.setSaveChange();
                    }
                }

                // send note about updated flags
                FlagListener.sendNewFlagsNote(Bukkit.getConsoleSender());
            }, 50, TimeUnit.MILLISECONDS);

            // print the new flags
            LandsLog.print(plugin, "--> Flags (roles.yml and config.yml)");
            for (Flag flag : collection) {
                LandsLog.print(plugin, "+ " + flag.getName());
            }

            // Flag data is reloaded only when new flags were found; the roles config is saved in
            // every case.
            reloadFlagData();
        }

        Lands.getPlugin().getRolesConfig().saveChanges();
    }

    public CompletableFuture<Void> deleteContainerAsync(String worldName, int landId) {
        return CompletableFuture.runAsync(() -> deleteContainer(worldName, landId), getWorldExecutor());
    }

    /**
     * Saves the world, then the containers every land has in it. A non-persistent empty container
     * is deleted instead of saved, and large batches go through SaveTask.prepareBatch first.
     */
    private void saveWorldAndLands(@NotNull ClaimedWorld worldData) {
        saveWorld(worldData);

        Collection<LandContainer> containers = new ArrayList<>();

        for (ClaimedLand land : getLands()) {
            LandContainer container = land.getContainer(worldData.getWorld());
            if (container == null) continue;

            if (!container.isPersistent() && container.isEmpty()) {
                deleteContainer(worldData.getName(), land.getId());
                continue;
            }

            containers.add(container);
        }

        if (!containers.isEmpty()) {
            // large collections are prepared by the save task first
            if (containers.size() > BATCH_SIZE) {
                containers = SaveTask.prepareBatch(containers);
            }

            saveAreas(worldData, containers);
        }
    }

    private void saveLeaderboards() {
        File file = new File(dataFolder + File.separator + "leaderboards.json");
        JsonObject data;

        // The JSON is built before the file is opened, because FileWriter truncates the file, so a
        // failure here leaves the previous leaderboards file intact.
        try {
            data = Lands.getPlugin().getSortingTask().toJson();
        } catch (Throwable e) {
            LandsLog.getInstance();
            LandsLog.error("Failed to print leaderboards.", e);
            return;
        }

        // now save data
        try (FileWriter target = new FileWriter(file)) {
            target.write(data.toString());
            target.flush();
        } catch (Throwable e) {
            LandsLog.getInstance();
            LandsLog.error("Failed to save leaderboards.", e);
        }
    }
}
