/*
 * Keeps the plug-in's lands, per-world containers, nations, players, wars, war declarations,
 * relations, world flags and one plugin row in SQL tables, reached through a Hikari pool. connect
 * has to run first: it builds the pool, turns off the pool's loggers and creates or migrates every
 * table, and each method after that takes its own connection from getConnection. The load methods
 * read whole tables into objects in an order that depends on lands already being loaded. The save
 * methods bind the subclass statements in a fixed column order and then mark each object as saved.
 * Most methods catch failures and log them, so callers get null, false or an empty collection
 * instead of an exception.
 */
package me.selsarel.lands.data.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import me.selsarel.lands.Lands;
import me.selsarel.lands.api.flags.enums.RoleFlagCategory;
import me.selsarel.lands.api.flags.type.NaturalFlag;
import me.selsarel.lands.api.flags.type.RoleFlag;
import me.selsarel.lands.api.flags.type.parent.Flag;
import me.selsarel.lands.api.framework.blockutil.impl.BlockPosition;
import me.selsarel.lands.api.framework.blockutil.impl.OfflineBlockCoordinate;
import me.selsarel.lands.api.land.block.LandBlockType;
import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.api.player.OfflinePlayer;
import me.selsarel.lands.api.player.chat.ChatMode;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.levels.LevelManager;
import me.selsarel.lands.levels.LandLevel;
import me.selsarel.lands.settings.nation.NationConfig;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.StampType;
import me.selsarel.lands.api.flags.FlagRegistry;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.land.cache.block.AbstractLandBlock;
import me.selsarel.lands.land.cache.block.MainBlock;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandCategoryData;
import me.selsarel.lands.rental.model.RentalOfferBase;
import me.selsarel.lands.rental.model.RentSign;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.area.model.ChunkAreaIndex;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.player.OfflineLandPlayer;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.war.ActiveWar;
import me.selsarel.lands.war.CaptureFlagBlock;
import me.selsarel.lands.war.ActiveWarStatsData;
import me.selsarel.lands.war.declaration.MutualWarDeclaration;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;
import me.selsarel.lands.framework.database.sql.ColumnUtil;
import me.selsarel.lands.framework.database.sql.DatabaseConfig;
import me.selsarel.lands.util.KeyValuePair;
import me.selsarel.lands.util.UlidValue;
import me.selsarel.lands.sync.data.relation.RelationSnapshot;
import me.selsarel.lands.impl.blockcoord.chunk.LandChunkCoord;
import me.selsarel.lands.util.EventUtils.DatabaseType;
import com.zaxxer.hikari.HikariDataSource;
import me.selsarel.lands.util.MessageUtils;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.framework.util.ItemSerializer;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SQL-backed data manager. Subclasses pass in the dialect-specific save statements, each with a
 * {0} placeholder for the prefixed table name. Table names always go through prefixed(), so every
 * table shares the configured prefix.
 */
public abstract class LegacySqlDatabase extends LandsDataManager {
    /**
     * The seven save statements from the subclass are kept as text. Each call prepares one after
     * putting the prefixed table name in place of {0}, so the bind order in the matching save
     * method has to follow that statement's column list.
     */
    protected final String worldSaveSql;
    private final String relationInsertSql;
    private final String pluginUpdateSql;
    private final String landSaveSql;
    private final String containerSaveSql;
    private final String nationSaveSql;
    private final String playerSaveSql;
    /**
     * Query templates filled in by buildQuery. {table} is always replaced, and {id} or {1} only
     * when a replacement is passed. DELETE_BY_ID leaves the id unquoted, while the SELECT and
     * DELETE_QUOTED_ID_2 variants wrap it in quotes.
     */
    private static final String DROP_COLUMN = "ALTER TABLE {table} DROP COLUMN {1};";
    private static final String DELETE_BY_ID = "DELETE FROM {table} WHERE id = {id};";
    private static final String SELECT_IDS = "SELECT id FROM {table};";
    private static final String SELECT_ALL = "SELECT * FROM {table};";
    private static final String SELECT_BY_ID = "SELECT * FROM {table} WHERE id = '{id}';";
    private static final String SELECT_ID_BY_ID = "SELECT id FROM {table} WHERE id = '{id}';";
    private static final String DELETE_QUOTED_ID_2 = "DELETE FROM {table} WHERE id = '{id}';";
    /**
     * Players are keyed by the UUID string, which is 36 characters with dashes.
     */
    private static final String PLAYERS_TABLE_DEF = " (id VARCHAR(36) NOT NULL, lands TEXT, edit INT, invites TEXT, vs TEXT, flags TEXT, PRIMARY KEY(id));";
    /**
     * The width of the name column comes from NameRules.DEFAULT and the width of the title column
     * from NameRules.MAX_TITLE_LENGTH. On MySQL, setupTables applies both widths again with
     * modifyColumn, so an existing table takes the current limits.
     */
    private static final String LANDS_TABLE_DEF = " (id INT NOT NULL, ulid CHAR(26) NOT NULL,  world VARCHAR(36) NOT NULL, type TINYINT(1) NOT NULL, category VARCHAR(12), name VARCHAR(" + NameRules.DEFAULT + ") NOT NULL, area MEDIUMTEXT, members TEXT, created BIGINT, balance FLOAT DEFAULT 0, title VARCHAR(" + NameRules.MAX_TITLE_LENGTH + ") NOT NULL, spawn TEXT, inbox TEXT, vs TEXT, shield BIGINT, stats TEXT, icon TEXT, storage LONGTEXT, level SMALLINT, PRIMARY KEY(id));";
    /**
     * There is one such table for each claim world, named by containersTable. A row holds one
     * land's chunks, areas and blocks in that world, keyed by the land's integer id.
     */
    private static final String CONTAINERS_TABLE_DEF = " (id INT NOT NULL, ulid CHAR(26) NOT NULL,  chunks LONGTEXT, areas LONGTEXT, blocks LONGTEXT, PRIMARY KEY(id));";
    /**
     * capital holds the capital land's integer id and capital_ulid holds its ulid.
     * saveNationRecord writes both, and readNation uses the ulid when there is one.
     */
    private static final String NATIONS_TABLE_DEF = " (id INT NOT NULL, ulid CHAR(26) NOT NULL, name VARCHAR(" + NameRules.DEFAULT + ") NOT NULL, capital INT NOT NULL, capital_ulid CHAR(26) NOT NULL, created BIGINT NOT NULL, taxes float NOT NULL DEFAULT 0, lands TEXT, inbox TEXT, shield BIGINT NOT NULL DEFAULT 0, stats TEXT, effects TEXT, PRIMARY KEY(id));";
    /**
     * This table holds a single row with id 0. saveCache writes it and reloadDatabase reads it.
     * stamps is a JSON object of StampType times, and flags is a JSON object of flag names grouped
     * by plugin.
     */
    private static final String PLUGIN_TABLE_DEF = " (id INT NOT NULL," +
            "version VARCHAR(32) NOT NULL," +
            "version_prev VARCHAR(32) NOT NULL DEFAULT '1.0.0'," +
            "stamps TEXT NOT NULL," +
            "flags TEXT NOT NULL," +
            "PRIMARY KEY(id));";
    /**
     * A war row's teams column holds the attacker and defender JSON that parseWarTeams reads back.
     * started holds the start time in epoch milliseconds.
     */
    private static final String WARS_TABLE_DEF = " (id INT NOT NULL, teams TEXT, started BIGINT, tribute float DEFAULT 0, PRIMARY KEY(id));";
    /**
     * The preparation column that INSERT_DECLARATION and UPDATE_DECLARATION bind is not in this
     * definition. getDeclarationsForLoad adds it with addColumn.
     */
    private static final String DECLARATIONS_TABLE_DEF = " (id INT NOT NULL, ulid CHAR(26) NOT NULL, teams TEXT, tribute float DEFAULT 0, sent BIGINT, mutual BIT NOT NULL DEFAULT 0, PRIMARY KEY(id));";
    /**
     * These four statements take their values as ? binds, and buildQuery fills in only {table}.
     * saveWars and saveDeclarations choose the UPDATE or the INSERT after a SELECT_ID_BY_ID check,
     * and the bind indexes differ between the two.
     */
    private static final String UPDATE_DECLARATION = "UPDATE {table} SET sent = ?, tribute = ?, mutual = ?, preparation = ? WHERE id = ?;";
    private static final String INSERT_DECLARATION = "INSERT INTO {table} (id, ulid, teams, sent, tribute, mutual, preparation) VALUES (?, ?, ?, ?, ?, ?, ?);";
    private static final String INSERT_WAR = "INSERT INTO {table} (id, started, teams, tribute) VALUES (?, ?, ?, ?);";
    private static final String UPDATE_WAR = "UPDATE {table} SET teams = ?, tribute = ? WHERE id = ?;";
    /**
     * Worlds are keyed by the Bukkit world UID string, not by their ulid.
     */
    private static final String WORLDS_TABLE_DEF = " (uid VARCHAR(36) NOT NULL, ulid CHAR(26) NOT NULL, roleflags TEXT, naturalflags TEXT, PRIMARY KEY(uid));";
    /**
     * One row per holder pair. saveRelation and copyAsync both order the pair through
     * getHolderUlids, so inserts and deletes hit the same key.
     */
    private static final String RELATION_TABLE_DEF = " (holders_a CHAR(26) NOT NULL, holders_b CHAR(26) NOT NULL, type VARCHAR(32) NOT NULL, PRIMARY KEY(holders_a, holders_b));";
    /**
     * Five worker threads shared by every async operation here. getAsyncExecutor hands out the
     * same pool.
     */
    private final Executor executor = Executors.newFixedThreadPool(5);
    /**
     * Built once in the constructor from config.yml. It supplies the table prefix through
     * getTableName and the result set concurrency used by the nation and war loads.
     */
    private final DatabaseConfig dbConfig;
    /**
     * This stays null until connect runs. closeDataSource and getConnection use it without a
     * check, while flushCache checks for null first.
     */
    private HikariDataSource dataSource;
    /**
     * A fresh ulid is made on each connect. It is passed as the first argument to unloadArea when
     * a nation row is deleted, and unloadArea builds its delete from the integer id alone.
     */
    private UlidValue defaultUlid;

    /**
     * The settings under "database.mysql" are read while the object is built, so LandsConfig must
     * already be loaded, because its instance is used without a null check. getSettings is a
     * subclass method and is called here before the subclass constructor body runs.
     */
    public LegacySqlDatabase(
            @NotNull String worldSaveSql,
            @NotNull String relationInsertSql,
            @NotNull String pluginUpdateSql,
            @NotNull String landSaveSql,
            @NotNull String containerSaveSql,
            @NotNull String nationSaveSql,
            @NotNull String playerSaveSql
    ) {
        this.worldSaveSql = worldSaveSql;
        this.relationInsertSql = relationInsertSql;
        this.pluginUpdateSql = pluginUpdateSql;
        this.landSaveSql = landSaveSql;
        this.containerSaveSql = containerSaveSql;
        this.nationSaveSql = nationSaveSql;
        this.playerSaveSql = playerSaveSql;

        String sect = "database.mysql";
        LandsConfig config = LandsConfig.getInstance();

        // Spaces are stripped from the table prefix, because the prefix is pasted straight into
        // table names in the SQL text.
        this.dbConfig = new DatabaseConfig(
                getSettings(),
                config.getString(sect + ".ip-address"),
                config.getString(sect + ".port"),
                config.getString(sect + ".database"),
                config.getString(sect + ".username"),
                config.getString(sect + ".password"),
                config.getString(sect + ".table-prefix").replace(" ", "")
        );
    }

    /**
     * This requires that connect has run, because dataSource is used without a null check.
     * flushCache does the same close but checks for null first.
     */
    @Override
    public void closeDataSource() {
        dataSource.close();
    }

    /**
     * There is nothing to do here. The pool and the tables are set up by connect.
     */
    @Override
    public void onInit() {
    }

    /**
     * Removes the row whose id equals oldVersion from the containers table of the world named by
     * type. subIdentifier and id are not used to build the query.
     */
    @Override
    public void deleteContainer(@NotNull String type, @NotNull UlidValue subIdentifier, @NotNull UlidValue id, int oldVersion) {
        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();
            statement.execute(buildQuery(DELETE_QUOTED_ID_2, containersTable(type), new String[]{"{id}"}, new String[]{String.valueOf(oldVersion)}));
        } catch (Throwable ex) {
            logError("Failed to delete container from database: " + oldVersion, ex);
        }
    }

    /**
     * Deletes the land's row from the lands table by its integer id. subIdentifier does not appear
     * in the query.
     */
    @Override
    public void evictArea(@NotNull UlidValue subIdentifier, int id) {
        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();
            statement.execute(buildQuery(DELETE_QUOTED_ID_2, prefixed("lands"), new String[]{"{id}"}, new String[]{String.valueOf(id)}));
        } catch (Throwable ex) {
            logError("Failed to delete land from database: " + id, ex);
        }
    }

    /**
     * The players table is keyed by the UUID string, so the row is matched on uuid.toString()
     * inside the quoted delete.
     */
    @Override
    public void evictPlayer(@NotNull UUID uuid) {
        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();
            statement.execute(buildQuery(DELETE_QUOTED_ID_2, prefixed("players"), new String[]{"{id}"}, new String[]{uuid.toString()}));
        } catch (Throwable ex) {
            logError("Failed to delete player from database.", ex);
        }
    }

    /**
     * Runs on this class's five-thread pool. The future completes normally even when the delete
     * fails, because the failure is only logged.
     */
    @Override
    public CompletableFuture<Void> deleteRelationAsync(AbstractMemberHolder key, AbstractMemberHolder target) {
        return CompletableFuture.runAsync(() -> {
            // sortKeys gives the two ulids in the order saveRelation stores them, holders_a first,
            // so this delete matches the row's primary key whichever holder is passed as key.
            UlidValue[] ulids = sortKeys(key, target);

            try (Connection con = getConnection()) {
                String query = "DELETE FROM " + prefixed("relation") + " WHERE holders_a = '" + ulids[0].toString() + "' AND holders_b = '" + ulids[1].toString() + "';";
                con.createStatement().executeUpdate(query);
            } catch (Throwable ex) {
                LandsLogger.logError("Failed to delete ralation", ex);
            }
        }, executor);
    }

    /**
     * Each row of the players table becomes an entry pairing its UUID with the text "unresolved",
     * because this layout has no name column. If an id is not a valid UUID, fromString throws and
     * the loop stops. The entries read before that row are still returned.
     */
    @Override
    public @NotNull Collection<KeyValuePair<UUID, String>> getNameEntries() {
        Collection<KeyValuePair<UUID, String>> collection = new ArrayList<>();

        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();
            ResultSet result = statement.executeQuery(buildQuery(SELECT_IDS, prefixed("players"), null, null));

            while (result.next()) {
                UUID uuid = UUID.fromString(result.getString("id"));
                collection.add(new KeyValuePair<>(uuid, "unresolved"));
            }
        } catch (Throwable ex) {
            logError("Failed to get all player ids from database.", ex);
        }

        return collection;
    }

    /**
     * Reads the player's row on the calling thread. The result is null when there is no row or
     * when any read or parse fails, for example a NULL invites or vs value that the JSON parser
     * cannot take.
     */
    @Override
    public @Nullable OnlineLandPlayer getUserData(@NotNull UUID uuid) {
        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();
            ResultSet result = statement.executeQuery(buildQuery(SELECT_BY_ID, prefixed("players"), new String[]{"{id}"}, new String[]{uuid.toString()}));

            if (result.next()) {
                JsonParser parser = new JsonParser();

                // The edit column holds a land id. Zero is what savePlayerRecord writes when no
                // land is being edited.
                Collection inviteCollection = loadInvites(parser.parse(result.getString("invites")).getAsJsonArray(), uuid);
                ClaimedLand land = getLandById(result.getInt("edit"));

                JsonObject vs = parser.parse(result.getString("vs")).getAsJsonObject();
                String state = result.getString("flags");

                ChatMode mode;

                // A missing chatmode column value or an unknown enum name both give a null mode
                // rather than failing the whole load.
                try {
                    mode = ChatMode.valueOf(result.getString("chatmode"));
                } catch (IllegalArgumentException | NullPointerException exception) {
                    mode = null;
                }

                // A NULL flags value or the literal "default" means no stored flag state, and null
                // is passed on.
                return new OnlineLandPlayer(uuid, null, land, inviteCollection, vs, state != null && !state.equalsIgnoreCase("default") ? parser.parse(state).getAsJsonArray() : null, mode);
            }
        } catch (Throwable ex) {
            logError("Failed to get player from database: " + uuid, ex);
        }

        return null;
    }

    /**
     * Returns the same five-thread pool that the async methods here run on.
     */
    @Override
    public Executor getExecutor() {
        return executor;
    }

    /**
     * Nothing to do here. saveVersion writes version changes to the plugin row.
     */
    @Override
    public void onVersionChange(String oldVersion) {
    }

    /**
     * Runs on the pool and completes with null when the row is missing or the read fails. It never
     * completes exceptionally, because the lambda catches everything. The lands come from
     * getTrustedLands, not from the row's lands column.
     */
    @Override
    public @NotNull CompletableFuture<OfflinePlayer> getOfflinePlayer(@NotNull UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection con = getConnection()) {
                Statement statement = con.createStatement();
                ResultSet result = statement.executeQuery(buildQuery(SELECT_BY_ID, prefixed("players"), new String[]{"{id}"}, new String[]{uuid.toString()}));

                if (result.next()) {
                    ClaimedLand land = getLandById(result.getInt("edit"));
                    return new OfflineLandPlayer(uuid, null, getTrustedLands(uuid), land);
                }
            } catch (Throwable ex) {
                logError("Failed to get offline player from database: " + uuid.toString(), ex);
            }

            return null;
        }, executor);
    }

    @SneakyThrows
    public LandContainer loadContainer(@NotNull ClaimedLand claimedLand, LandWorldImpl landWorld, ResultSet result) {
        LandContainer container = claimedLand.getOrCreateContainer(landWorld.getWorld(), true, true);
        JsonParser parser = new JsonParser();

        // chunks

        JsonArray jsonChunks = parser.parse(result.getString("chunks")).getAsJsonArray();
        // Each chunk string goes through loadChunk, which logs and skips a chunk it cannot read,
        // so one bad entry does not stop the rest of the container.
        jsonChunks.forEach(entry -> loadChunk(container, entry.getAsString()));

        // areas

        Map<AbstractArea, String> rented = new HashMap<>();
        JsonObject areas = parser.parse(result.getString("areas")).getAsJsonObject();

        // Area keys are numeric ids as strings. An area without a stored ulid gets a freshly
        // generated one, and an area that fails to load is logged and skipped. Its rented sign is
        // then skipped too.
        areas.entrySet().forEach(entry -> {
            JsonObject object = entry.getValue().getAsJsonObject();
            ClaimedArea area;

            try {
                area = createArea(claimedLand, parseUlid(object.has("ulid") ? object.get("ulid").getAsString() : null, true), Integer.parseInt(entry.getKey()), container, landWorld.getWorld(), object);
            } catch (Throwable exception) {
                logError("Failed to load area from database. World: " + landWorld.getName() + " Land: " + claimedLand.getUlidValue(), exception);
                return;
            }

            // Areas in the older layout keep their rental sign as a "world:x:y:z" string. These
            // are collected here and turned into sign blocks only after the blocks column has been
            // read.
            if (object.has("rented")) {
                JsonObject obj = object.getAsJsonObject("rented");

                if (obj.has("sign")) {
                    // The sign string is kept in a map keyed by the area, so the loop after the
                    // blocks can build a RentSign from that area's rental offer.
                    rented.put(area, obj.get("sign").getAsString());
                }
            }
        });

        // blocks

        String json = result.getString("blocks");

        // The blocks column may be NULL on tables created before it existed. Blocks with an
        // unknown type name or an unreadable position are dropped without logging.
        if (json != null) {
            parser.parse(json).getAsJsonObject().entrySet().forEach(entry -> {
                JsonObject obj = entry.getValue().getAsJsonObject();
                LandBlockType type;

                try {
                    type = LandBlockType.valueOf(obj.get("type").getAsString());
                } catch (IllegalArgumentException exception) {
                    return;
                }

                BlockPosition position = BlockPosition.fromJson(obj.getAsJsonObject("position"));
                if (position == null) return;
                String identifier = entry.getKey();
                AbstractLandBlock block = null;

                switch (type) {
                    case MAIN:
                        // The hologram flag is false when the key is absent.
                        block = new MainBlock(container, position, obj.has("hologram") && obj.get("hologram").getAsBoolean());
                        break;

                    case CAPTURE_FLAG:
                        block = new CaptureFlagBlock(container, position);
                        break;

                    // A rental block is only recreated when its identifier still resolves to an
                    // area that has a rental offer. Otherwise it is dropped.
                    case RENTAL:
                        AbstractArea area = RentalOfferBase.parseArea(container.getLandData(), identifier);

                        if (area != null) {
                            RentalOfferBase offer = area.getRentalOffer();

                            if (offer != null) {
                                // The stored sign data is optional. Without a "sign" object the
                                // RentSign gets null.
                                block = new RentSign(identifier, container, position, offer, obj.has("sign") ? RentSign.SignData.fromJson(obj.getAsJsonObject("sign")) : null);
                            }
                        }

                        break;

                    default:
                        // An unknown type name was already skipped above. A known LandBlockType
                        // other than MAIN, CAPTURE_FLAG or RENTAL reaches this branch, is logged
                        // with its identifier and is not added.
                        LandsLogger.logError("Invalid land block: " + identifier, new IllegalArgumentException("invalid land block type: " + type.toString()));
                        return;
                }

                if (block != null) {
                    // Blocks read from the blocks column are added without a callback, unlike
                    // converted legacy signs.
                    container.addLandBlock(block, null);
                }
            });
        }

        // Stays true only if no legacy sign was converted. A converted container must not be
        // marked as just saved, or the new sign block would never be written out.
        boolean save = true;
        for (Map.Entry<AbstractArea, String> entry : rented.entrySet()) {
            AbstractArea area = entry.getKey();
            String encoded = entry.getValue();
            // An area that no longer has a rental offer is skipped here, and its legacy sign
            // string is discarded.
            RentalOfferBase offer = area.getRentalOffer();

            if (offer == null) {
                continue;
            }

            // The coordinates are parsed as doubles and truncated toward zero. For example
            // "world:10.0:64.0:-3.5" gives the block at 10, 64, -3.
            String[] a = encoded.split(":");
            // The first part of the "world:x:y:z" string is the world name that Bukkit.getWorld
            // looks up.
            World world = Bukkit.getWorld(a[0]);

            // Signs in worlds that are not loaded or not managed are left out.
            if (world == null || getWorld(world) == null) {
                continue;
            }

            RentSign sign = new RentSign(
                    offer.getRentalKey(),
                    container,
                    new BlockPosition(
                            world,
                            (int) Double.parseDouble(a[1]),
                            (int) Double.parseDouble(a[2]),
                            (int) Double.parseDouble(a[3])
                    ),
                    offer,
                    null);

            // A sign in a loaded chunk can be refreshed right away. Otherwise it is registered
            // with a callback that flags the container for saving once the block is handled.
            if (sign.getPosition2().isChunkLoaded()) {
                // refresh is called only when the chunk that holds the sign is loaded.
                sign.refresh();
            } else {
                container.addLandBlock(sign, () -> {
                    container.setSaveChange();
                });
            }

            // Set for every converted sign, whether it was refreshed or registered with a
            // callback, so a single conversion keeps the container from being marked as saved.
            save = false;
        }

        if (save) {
            container.setChangeSaveTime();
        }

        return container;
    }

    /**
     * Lands have to be loaded before this runs, because each row is matched to a land that is
     * already loaded, either by ulid or by legacy integer id. playersLoaded is not read here.
     */
    @Override
    public void loadContainers(@NotNull LandWorldImpl world, boolean playersLoaded) {
        // The world name passes through ConfigUtil.sanitize before it becomes part of the table
        // name, matching the names that setupTables created.
        String table = containersTable(world.getName());
        Collection<Object> toRemove = new ArrayList<>();

        try (Connection con = getConnection()) {
            // Older tables lack the ulid column. Rows without a ulid are matched by the legacy
            // integer id instead.
            ColumnUtil.addColumn(table, "ulid CHAR(26)", con.createStatement());
            // The whole table is selected only after addColumn, so the ulid column read below
            // exists even on old tables.
            ResultSet result = con.createStatement().executeQuery(buildQuery(SELECT_ALL, table, null, null));

            while (result.next()) {
                Object identifier;
                ClaimedLand land;

                String ulidString = result.getString("ulid");

                if (ulidString == null) {
                    // identifier holds a boxed Integer in this branch, so the cast back to int for
                    // getLandById is valid.
                    identifier = result.getInt("id");
                    land = getLandById((int) identifier);
                } else {
                    identifier = UlidValue.parse(ulidString);
                    land = getLandByUlid((UlidValue) identifier);
                }

                if (land == null) {
                    // Lands that failed to load were recorded by loadLandsData as failed entries
                    // in stage 1. Their containers are kept so the data survives a partial load.
                    int rowId = result.getInt("id");
                    if (!isInStage(1, Integer.valueOf(rowId))) {
                        LandsLogger.info("Land " + identifier + " does not exist any longer. Deleting world container for land " + identifier + ".");
                        // The row's integer id is queued even when the land was looked up by ulid,
                        // because the delete below matches on the id column.
                        toRemove.add(rowId);
                    } else {
                        LandsLogger.info("Land " + identifier + " does not exist any longer.");
                    }

                    continue;
                }

                // loadContainer returns the container it created or reused for the land, and the
                // land then adds it.
                land.addContainer(loadContainer(land, world, result));
            }

            // Deletions wait until the result set has been fully read. Rows are removed by their
            // integer id, written with toString into the quoted delete.
            if (!toRemove.isEmpty()) {
                LandsLogger.info("Deleting containers, for which lands do not exist anymore.");
                Statement statement = con.createStatement();

                for (Object id : toRemove) {
                    statement.execute(buildQuery(DELETE_QUOTED_ID_2, table, new String[]{"{id}"}, new String[]{id.toString()}));
                }
            }
        } catch (Throwable ex) {
            logError("Failed to load world from database: " + world.getName(), ex);
        }
    }

    /**
     * The bind order must match containerSaveSql: id, ulid, chunks, areas, blocks. The container
     * is marked saved only after executeUpdate returns, so a failed write leaves it pending.
     */
    private void saveContainer(PreparedStatement preparedStatement, @NotNull LandContainer container) throws SQLException {
        int i = 1;
        preparedStatement.setInt(i++, container.getLandData().getId());
        preparedStatement.setString(i++, container.getLandData().getUlidValue().toString());
        preparedStatement.setString(i++, container.getChunksJson().toString());
        preparedStatement.setString(i++, container.getAreasJsonObject().toString());
        preparedStatement.setString(i++, container.getLandBlocksJson().toString());
        preparedStatement.executeUpdate();

        container.setChangeSaveTime();
        container.setModified(true);
    }

    /**
     * One prepared statement for the world's containers table is reused for every container. A
     * failure on one container is logged and the rest go on. A failure to connect or to prepare
     * skips them all.
     */
    @Override
    protected void saveChunks(@NotNull LandWorldImpl world, @NotNull Collection<LandContainer> containers) {
        try (Connection con = getConnection()) {
            PreparedStatement preparedStatement = con.prepareStatement(containerSaveSql.replace("{0}", containersTable(world.getName())));
            containers.forEach((ph) -> {
                try {
                    saveContainer(preparedStatement, ph);
                } catch (Throwable ex) {
                    logError("Failed to save container for land: " + ph.getLandData().getUlidValue(), ex);
                }
            });
        } catch (Throwable ex) {
            logError("Failed to save containers", ex);
        }
    }

    /**
     * Keys are tried as ulids first. A key that is not a ulid is read as a legacy integer id.
     * Unknown lands and lands already in a nation are left out. A null array gives an empty map.
     */
    protected Map<ClaimedLand, NationImpl.NationRole> parseLandMembers(JsonArray members) {
        Map<ClaimedLand, NationImpl.NationRole> collection = new HashMap<>();

        if (members != null) {
            members.forEach(element -> {
                ClaimedLand land;
                String key = element.getAsString();

                try {
                    // ulid
                    land = getLandByUlid(UlidValue.parse(key));
                } catch (IllegalArgumentException exception) {
                    // legacy
                    land = getLandById(Integer.parseInt(key));
                }

                if (land == null || land.getNationOrNull() != null) {
                    return;
                }

                collection.put(land, NationImpl.NationRole.LAND);
            });
        }

        return collection;
    }

    @SneakyThrows
    private void saveLandRecord(PreparedStatement statement, ClaimedLand land) {
        // An id of -1 means the land has no id yet. The exception thrown here is caught and logged
        // by saveLands or saveLand, so nothing is written for that land.
        if (land.getId() == -1) {
            throw new IllegalArgumentException("Land not setup: " + land.toString());
        }

        int i = 1;
        statement.setInt(i++, land.getId());
        statement.setString(i++, land.getUlidValue().toString());
        statement.setString(i++, UUID.randomUUID().toString());
        statement.setInt(i++, land.landType.id);
        statement.setString(i++, ConfigUtil.encode(land.getColoredName(), true));
        statement.setString(i++, land.defaultArea().toJson().toString());
        statement.setString(i++, land.getMembersJson().toString());
        statement.setLong(i++, land.getCreationTime());
        statement.setDouble(i++, land.getBalance());
        String title = land.getTitle();
        // The title column is NOT NULL, so a missing title is stored as an empty string.
        statement.setString(i++, title != null ? title : "");
        JsonObject spawn = land.getSpawnJson();
        // A land without a spawn stores SQL NULL. readLand treats NULL, or any value that is not a
        // JSON object, as no spawn.
        statement.setString(i++, spawn == null ? null : spawn.toString());
        statement.setString(i++, land.getInboxJson().toString());
        // The vs column holds the land's limits JSON, and readLand reads it back from the same
        // column.
        statement.setString(i++, land.getLimitsJson().toString());
        statement.setLong(i++, land.getWarshield());
        statement.setString(i++, land.getStatsData().toJson().toString());

        LandCategoryData holder = land.getCategoryOrNull();
        // Stores the category key, or NULL when the land has no category. readLand passes the
        // stored value to the category config's getCategory.
        statement.setString(i++, holder == null ? null : holder.getKey());

        statement.setString(i++, ItemSerializer.serialize(land.getIcon()));

        String json = null;

        // Storage contents are written only when database storage is enabled. Null slots are
        // filtered out, and otherwise the column is set to NULL.
        if (LandsConfig.getInstance().isDatabaseStorage()) {
            // Only the non-null storage slots are serialized, as one string, so their positions in
            // the storage are not kept.
            String preArray = ItemSerializer.serializeAll(Arrays.stream(land.getStorage().getStorageContents()).filter(Objects::nonNull).collect(Collectors.toList()));

            if (preArray != null) {
                json = preArray.toString();
            }
        }

        statement.setString(i++, json);

        // Stores the level's position. readLand reads it with getInt, so a NULL column comes back
        // as level position 0.
        statement.setInt(i++, land.getLevelInfo().position);
        statement.executeUpdate();

        // Marked saved only after a successful update. A throw from any bind skips this.
        land.setChangeSaveTime();
    }

    /**
     * Same pattern as saveChunks: one statement reused for every land, with per-land failures
     * logged so the other lands are still saved.
     */
    @Override
    public void saveLands(@NotNull ClaimedLand... lands) {
        try (Connection con = getConnection()) {
            PreparedStatement preparedStatement = con.prepareStatement(landSaveSql.replace("{0}", prefixed("lands")));

            for (ClaimedLand land : lands) {
                try {
                    saveLandRecord(preparedStatement, land);
                } catch (Throwable ex) {
                    logError("Failed to save land to db: " + land.getUlidValue(), ex);
                }
            }
        } catch (Throwable ex) {
            logError("Failed to save lands to database", ex);
        }
    }

    @Override
    public void saveLand(@NotNull ClaimedLand land) {
        try (Connection con = getConnection()) {
            saveLandRecord(con.prepareStatement(landSaveSql.replace("{0}", prefixed("lands"))), land);
        } catch (Throwable ex) {
            logError("Failed to save land to database: " + land.getUlidValue(), ex);
        }
    }

    /**
     * This class always returns null here.
     */
    @Override
    public @Nullable ClaimedLand getLand(@NotNull UlidValue world, int id) {
        return null;
    }

    /**
     * The binds follow nationSaveSql: id, ulid, created, name, capital, capital_ulid, taxes,
     * lands, inbox, shield, stats, effects. The last bind uses i without incrementing, because
     * effects is the twelfth and final column.
     */
    @SneakyThrows
    private void saveNationRecord(PreparedStatement statement, NationImpl nation) {
        int i = 1;

        statement.setInt(i++, nation.getId());
        statement.setString(i++, nation.getUlid().toString());
        statement.setLong(i++, nation.getCreationTime());
        statement.setString(i++, ConfigUtil.encode(nation.getColoredName(), true));
        // getCapitalLand must return a land. Otherwise getId throws, and the caller logs the
        // nation as not saved.
        ClaimedLand land = nation.getCapitalLand();
        statement.setInt(i++, land.getId());
        // The capital's integer id and its ulid are both written, so readNation can resolve the
        // capital either way.
        statement.setString(i++, land.getUlidValue().toString());
        statement.setDouble(i++, nation.getTax());
        // Member lands besides the capital, which readNation takes from its own column, are stored
        // only when there is more than one member land. Otherwise the column is NULL, and
        // readNation turns that into an empty map.
        statement.setString(i++, nation.getMemberCount() > 1 ? nation.membersToJson().toString() : null);
        statement.setString(i++, nation.getInboxJson().toString());
        statement.setLong(i++, nation.getWarshield());
        statement.setString(i++, nation.getStatsData().toJson().toString());
        statement.setString(i, nation.effectsToJson().toString());
        statement.executeUpdate();

        // Marked as saved only after executeUpdate returns, so a failed write leaves the nation
        // pending.
        nation.setChangeSaveTime();
    }

    /**
     * One statement is reused for all nations. A failure on one nation is logged and the loop
     * moves on.
     */
    @Override
    public void saveNations(NationImpl... nations) {
        try (Connection con = getConnection()) {
            PreparedStatement preparedStatement = con.prepareStatement(nationSaveSql.replace("{0}", prefixed("nations")));

            for (NationImpl nation : nations) {
                try {
                    saveNationRecord(preparedStatement, nation);
                } catch (Throwable ex) {
                    logError("Failed to save nation to db: " + nation.getUlid(), ex);
                }
            }
        } catch (Throwable ex) {
            logError("Failed to save nations to database", ex);
        }
    }

    @Override
    public void saveNation(@NotNull NationImpl nation) {
        try (Connection con = getConnection()) {
            saveNationRecord(con.prepareStatement(nationSaveSql.replace("{0}", prefixed("nations"))), nation);
        } catch (Throwable ex) {
            logError("Failed to save nation to database: " + nation.getUlid(), ex);
        }
    }

    /**
     * The type string is either "ALLY" or "ENEMY". loadRelations treats anything that is not
     * "ALLY", ignoring case, as an enemy.
     */
    private void saveRelation(PreparedStatement preparedStatement, AbstractMemberHolder key, AbstractMemberHolder target) throws SQLException {
        // The bind order follows relationInsertSql: holders_a, holders_b, type. The ally or enemy
        // state is taken from key.isAlly(target) at the time of the save.
        UlidValue[] ulids = sortKeys(key, target);
        preparedStatement.setString(1, ulids[0].toString());
        preparedStatement.setString(2, ulids[1].toString());
        preparedStatement.setString(3, key.isAlly(target) ? "ALLY" : "ENEMY");
        preparedStatement.executeUpdate();
    }

    /**
     * Runs on the calling thread with its own connection, and logs any failure. saveRelationAsync
     * runs it on the pool.
     */
    @Override
    protected void updateRelation(AbstractMemberHolder key, AbstractMemberHolder target) {
        try (Connection con = getConnection()) {
            saveRelation(con.prepareStatement(relationInsertSql.replace("{0}", prefixed("relation"))), key, target);
        } catch (Throwable ex) {
            LandsLogger.logError("Failed to save relation", ex);
        }
    }

    /**
     * The future completes normally even if the save fails, because updateRelation logs the
     * failure instead of throwing.
     */
    @Override
    public CompletableFuture<Void> saveRelationAsync(AbstractMemberHolder key, AbstractMemberHolder target) {
        return CompletableFuture.runAsync(() -> {
            updateRelation(key, target);
        }, executor);
    }

    /**
     * Closes the pool if one exists, so connections taken after this come from a closed pool until
     * connect runs again.
     */
    @Override
    public void flushCache() {
        if (this.dataSource != null) {
            this.dataSource.close();
        }
    }

    /**
     * The order matters: the pool must exist before setupTables calls getConnection. A new
     * defaultUlid is created on each connect.
     */
    @Override
    public void connect() {
        this.defaultUlid = UlidValue.newUlid();
        this.dataSource = ColumnUtil.createDataSource(dbConfig, "database");
        this.configureLogging();
        this.setupTables();

        logger.info("Successfully connected to SQL database.");
    }

    /**
     * The column name is put into the ALTER TABLE text through the {1} placeholder, and the table
     * name goes through prefixed.
     */
    @Override
    protected void deleteColumn(String table, String column) {
        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();
            statement.execute(buildQuery(DROP_COLUMN, prefixed(table), new String[]{"{1}"}, new String[]{column}));
        } catch (Throwable ex) {
            logError("Failed to delete column " + column + " in table " + table, ex);
        }
    }

    /**
     * Deletes the row with this integer id from the nations table. getNationsForLoad and getNation
     * call it after a capital has gone missing. subIdentifier is not part of the query.
     */
    @Override
    public void unloadArea(@NotNull UlidValue subIdentifier, int id) {
        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();
            statement.execute(buildQuery(DELETE_QUOTED_ID_2, prefixed("nations"), new String[]{"{id}"}, new String[]{String.valueOf(id)}));
        } catch (Throwable ex) {
            logError("Failed to delete nation from database: " + id, ex);
        }
    }

    /**
     * Removes the war's row and returns true only when a row was deleted.
     */
    @Override
    public boolean checkWar(@NotNull War war) {
        return deleteWarRow(war.getId());
    }

    /**
     * The id is an int, so it goes into the unquoted DELETE_BY_ID template. executeUpdate
     * returning a count above zero means a row existed. Any failure gives false.
     */
    private boolean deleteWarRow(int id) {
        String table = prefixed("wars");

        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();
            return statement.executeUpdate(buildQuery(DELETE_BY_ID, table, new String[]{"{id}"}, new String[]{String.valueOf(id)})) > 0;
        } catch (Throwable ex) {
            logError("Failed to delete war from database: " + id, ex);
        }

        return false;
    }

    /**
     * Deletes by integer id only; the two ulid arguments take no part. Returns true when at least
     * one row was removed.
     */
    @Override
    public boolean deleteDeclaration(int id, @NotNull UlidValue territoryKey, @NotNull UlidValue territoryTarget) {
        String table = prefixed("declarations");
        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();
            return statement.executeUpdate(buildQuery(DELETE_BY_ID, table, new String[]{"{id}"}, new String[]{String.valueOf(id)})) > 0;
        } catch (Throwable ex) {
            logError("Failed to delete war declaration from database: " + id, ex);
        }

        return false;
    }

    /**
     * Migrations run before the SELECT: the category and icon columns are added and nuid is
     * dropped, so readLand can read every column it expects. Each row that throws is logged and
     * skipped, and the loop goes on.
     */
    @Override
    protected @NotNull Collection<ClaimedLand> getLandsForLoad() {
        Collection<ClaimedLand> collection = new ArrayList<>();

        try (Connection con = getConnection()) {
            String table = prefixed("lands");
            ColumnUtil.addColumn(table, "category VARCHAR(100)", con.createStatement());
            ColumnUtil.addColumn(table, "icon TEXT", con.createStatement());
            ColumnUtil.dropColumn(table, "nuid", con.createStatement());

            Statement statement = con.createStatement();
            ResultSet result = statement.executeQuery(buildQuery(SELECT_ALL, table, null, null));

            while (result.next()) {
                try {
                    ClaimedLand land = readLand(result);
                    if (land == null) continue;
                    collection.add(land);
                } catch (Throwable ex) {
                    // Failed rows are recorded under stage 1. saveLand(world) checks this and
                    // keeps those lands' containers instead of deleting them.
                    int id = result.getInt("id");
                    addHandler(1, Integer.valueOf(id));
                    LandsLogger.logError("Failed to get land from db.", ex);
                }
            }
        } catch (Throwable ex) {
            logError("Failed to retrieve all lands from database.", ex);
        }

        return collection;
    }

    /**
     * Lands must already be loaded, because readNation resolves the capital and the member lands
     * among them. The result set concurrency comes from dbConfig. JDBC can delete a row through a
     * result set only when that result set is updatable, which is what ColumnUtil.deleteRow is
     * given below.
     */
    @Override
    protected @NotNull Collection<NationImpl> getNationsForLoad() {
        Collection<NationImpl> collection = new ArrayList<>();

        try (Connection con = getConnection()) {
            String table = prefixed("nations");
            ColumnUtil.addColumn(table, "effects TEXT", con.createStatement());

            Statement statement = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, dbConfig.resultSetConcurrency);
            ResultSet result = statement.executeQuery(buildQuery(SELECT_ALL, table, null, null));

            while (result.next()) {
                NationImpl nation;

                try {
                    nation = readNation(result);
                    // Null means the capital's own row failed to load. The nation is then left out
                    // without being deleted.
                    if (nation == null) continue;
                    // This layout keeps a land's nation only in the nation's row, so the capital
                    // and the member lands are put into the nation here.
                    nation.getMemberLands().forEach(land -> land.setNation(nation));
                } catch (MissingCapitalException exception) {
                    int id = result.getInt("id");
                    logMessage("The capital of nation " + id + " does not exist anymore. Deleting nation.");

                    // If the in-place delete is not possible, the row is deleted by id 50 ms later
                    // on an async task, after this connection is released.
                    if (!ColumnUtil.deleteRow(result)) {
                        LandsLogger.getScheduler().runTaskLaterAsynchronously(() -> {
                            unloadArea(defaultUlid, id);
                        }, 50L, TimeUnit.MILLISECONDS);
                    }

                    continue;
                }

                collection.add(nation);
            }
        } catch (Throwable ex) {
            logError("Failed to retrieve all nations from database.", ex);
        }

        return collection;
    }

    /**
     * Returns {attacker holder, attacker stats, defender holder, defender stats}, in that order,
     * which getWarsForLoad casts index by index. The result is null when there is no "attacker"
     * key or when either ulid does not resolve to a loaded holder.
     */
    @Nullable
    protected Object[] parseWarTeams(JsonObject teams) {
        if (teams.has("attacker")) {
            JsonObject key = teams.getAsJsonObject("attacker");
            JsonObject target = teams.getAsJsonObject("defender");

            AbstractMemberHolder keyHolder = getHolder(UlidValue.parse(key.get("ulid").getAsString()));
            AbstractMemberHolder targetHolder = getHolder(UlidValue.parse(target.get("ulid").getAsString()));

            if (keyHolder == null || targetHolder == null) {
                return null;
            }

            ActiveWarStatsData keyStats = new ActiveWarStatsData(key.getAsJsonObject("stats"));
            ActiveWarStatsData targetStats = new ActiveWarStatsData(target.getAsJsonObject("stats"));

            return new Object[]{keyHolder, keyStats, targetHolder, targetStats};
        }

        return null;
    }

    /**
     * Each row is read on its own, and a row that throws is logged and skipped. The teams column
     * is parsed by parseWarTeams, and the started and tribute columns go straight into the
     * ActiveWar.
     */
    @Override
    protected @NotNull Collection<War> getWarsForLoad() {
        Collection<War> collection = new ArrayList<>();
        JsonParser parser = new JsonParser();

        try (Connection con = getConnection()) {
            String table = prefixed("wars");

            ColumnUtil.addColumn(table, "captures TEXT", con.createStatement());
            Statement statement = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, dbConfig.resultSetConcurrency);
            ResultSet result = statement.executeQuery(buildQuery(SELECT_ALL, table, null, null));

            while (result.next()) {
                try {
                    long started = result.getLong("started");
                    double tribute = result.getDouble("tribute");

                    Object[] o = parseWarTeams(parser.parse(result.getString("teams")).getAsJsonObject());

                    // Wars whose teams cannot be resolved are removed from the table instead of
                    // being loaded.
                    if (o == null) {
                        if (!ColumnUtil.deleteRow(result)) {
                            int id = result.getInt("id");
                            // When the row cannot be deleted through the result set, deleteWarRow
                            // removes it by id 50 ms later on an async task, after this connection
                            // has been released.
                            LandsLogger.getScheduler().runTaskLaterAsynchronously(() -> {
                                deleteWarRow(id);
                            }, 50L, TimeUnit.MILLISECONDS);
                        }
                        continue;
                    }

                    AbstractMemberHolder team_1 = (AbstractMemberHolder) o[0];
                    AbstractMemberHolder team_2 = (AbstractMemberHolder) o[2];

                    ActiveWarStatsData stats_1 = (ActiveWarStatsData) o[1];
                    ActiveWarStatsData stats_2 = (ActiveWarStatsData) o[3];

                    if (team_1 != null && team_2 != null) {
                        // started is stored in epoch milliseconds and wrapped in a Timestamp for
                        // the war.
                        War war = new ActiveWar(team_1, team_2, stats_1, stats_2, new Timestamp(started), tribute);
                        collection.add(war);
                    }
                } catch (Throwable ex) {
                    logError("Failed to get war from database.", ex);
                }
            }
        } catch (Throwable ex) {
            logError("Failed to get wars from database.", ex);
        }

        return collection;
    }

    /**
     * The mutual and preparation columns are added before the SELECT, so the reads of both columns
     * below work on tables created before those columns existed.
     */
    @Override
    protected @NotNull Collection<UnilateralWarDeclaration> getDeclarationsForLoad() {
        Collection<UnilateralWarDeclaration> collection = new ArrayList<>();
        JsonParser parser = new JsonParser();

        try (Connection con = getConnection()) {
            String table = prefixed("declarations");

            ColumnUtil.addColumn(table, "mutual BIT NOT NULL DEFAULT 0", con.createStatement());
            ColumnUtil.addColumn(table, "preparation BIGINT", con.createStatement());
            Statement statement = con.createStatement();
            ResultSet result = statement.executeQuery(buildQuery(SELECT_ALL, table, null, null));

            while (result.next()) {
                try {
                    // Declarations whose teams cannot be resolved are skipped but kept in the
                    // table.
                    AbstractMemberHolder[] holders = parseWarTeamsHolders(parser.parse(result.getString("teams")).getAsJsonObject());
                    if (holders == null) continue;

                    double tribute = result.getDouble("tribute");
                    long sent = result.getLong("sent");

                    // JDBC getLong returns 0 for SQL NULL, so both NULL and non-positive values
                    // mean no preparation time.
                    Long preparation = result.getLong("preparation");
                    if (preparation < 1) preparation = null;

                    // A sent time of 0, including a NULL column, is replaced with the current
                    // time.
                    if (sent == 0) {
                        sent = System.currentTimeMillis();
                    }

                    AbstractMemberHolder key = holders[0];
                    AbstractMemberHolder target = holders[1];
                    UnilateralWarDeclaration declaration;

                    // The mutual bit decides which declaration class is created. Both get the same
                    // arguments.
                    if (result.getBoolean("mutual")) {
                        declaration = new MutualWarDeclaration(key, target, tribute, new Timestamp(sent), preparation);
                    } else {
                        declaration = new UnilateralWarDeclaration(key, target, tribute, new Timestamp(sent), preparation);
                    }

                    collection.add(declaration);
                } catch (Throwable ex) {
                    logError("Failed to get declaration from database.", ex);
                }
            }
        } catch (Throwable ex) {
            logError("Failed to get declarations from database.", ex);
        }

        return collection;
    }

    /**
     * A NULL area, members, inbox, vs or stats value makes the JSON parse throw. getLandsForLoad
     * catches that and records the land's id as failed. The ulid column goes through parseUlid
     * with create set to true, so a row without a ulid gets a freshly generated one.
     */
    @Nullable
    @SneakyThrows
    private ClaimedLand readLand(ResultSet result) {
        int id = result.getInt("id");
        JsonParser parser = new JsonParser();
        JsonObject area = parser.parse(result.getString("area")).getAsJsonObject();

        LandType type;

        try {
            // An unknown type id falls back to LAND instead of dropping the land.
            type = LandType.getById(result.getInt("type"));
        } catch (IllegalArgumentException exception) {
            logMessage("Land type invalid while retrieving from database. Land: " + id);
            type = LandType.LAND;
        }

        String name = result.getString("name");
        JsonObject members = parser.parse(result.getString("members")).getAsJsonObject();
        OfflineBlockCoordinate spawn = null;

        // The spawn stays null when the column is NULL or holds JSON that is not an object, such
        // as a JSON null or an array.
        String json = result.getString("spawn");

        if (json != null) {
            JsonElement el = parser.parse(json);

            if (el.isJsonObject()) {
                spawn = OfflineBlockCoordinate.fromJson(el.getAsJsonObject());
            }
        }

        long created = result.getLong("created");
        double balance = result.getDouble("balance");
        String title = result.getString("title");
        JsonArray inbox = parser.parse(result.getString("inbox")).getAsJsonArray();
        JsonObject vs = parser.parse(result.getString("vs")).getAsJsonObject();
        JsonObject stats = parser.parse(result.getString("stats")).getAsJsonObject();
        long shield = result.getLong("shield");
        ItemStack icon = ItemSerializer.deserialize(result.getString("icon"));

        String storageJson = result.getString("storage");
        // A NULL storage column gives an empty list.
        @NotNull List<ItemStack> storage = storageJson == null ? new ArrayList<>() : ItemSerializer.deserializeAll(storageJson);

        // The stored level position is looked up in the levels config. getInt reads a NULL column
        // as 0.
        LandLevel level = Lands.getPlugin().getLevelsConfig().getLandLevel(result.getInt("level"));

        return new ClaimedLand(parseUlid(result, true), id, name, UlidValue.newUlid(), type, LandsLogger.getCore().getServerName(), area, spawn, new Timestamp(created), balance, null, inbox, members, vs, shield, Lands.getPlugin().getCategoryConfig().getCategory(result.getString("category")), stats, title, null, icon, storage, level, new ArrayList<>(), new HashSet<>(), new HashSet<>());
    }

    /**
     * This class always returns null here.
     */
    @Nullable
    @Override
    public LandContainer getContainer(@NotNull ClaimedLand land, @NotNull LandWorldImpl landWorld) {
        return null;
    }

    /**
     * Thrown by readNation when the capital is not loaded and its id was not recorded as failed.
     * getNationsForLoad and getNation catch it and delete the nation's row.
     */
    public static class MissingCapitalException extends RuntimeException {
    }

    /**
     * A null ulid becomes a freshly generated one when create is true, and stays null otherwise. A
     * non-null string that fails to parse throws.
     */
    private static UlidValue parseUlid(String ulid, boolean create) {
        if (ulid == null) return create ? UlidValue.newUlid() : null;
        else return UlidValue.parse(ulid);
    }

    /**
     * Reads the "ulid" column of the row the result set is currently on.
     */
    private static UlidValue parseUlid(ResultSet result, boolean create) throws SQLException {
        return parseUlid(result.getString("ulid"), create);
    }

    @Nullable
    @SneakyThrows
    private NationImpl readNation(ResultSet result) {
        String name = result.getString("name");

        int capitalId = result.getInt("capital");
        // Rows written before capital_ulid existed have it NULL, so the legacy integer capital id
        // is used for them.
        UlidValue ulid = parseUlid(result.getString("capital_ulid"), false);
        ClaimedLand capital;

        if (ulid == null) {
            // The legacy integer capital column is used only when capital_ulid is NULL.
            capital = getLandById(capitalId);
        } else {
            capital = getLandByUlid(ulid);
        }

        if (capital == null) {
            // A capital whose row failed to load is recorded under stage 1 by getLandsForLoad;
            // its nation is then kept in the table.
            if (!isInStage(1, Integer.valueOf(capitalId))) {
                throw new MissingCapitalException();
            } else {
                return null;
            }
        }

        int id = result.getInt("id");
        long created = result.getLong("created");
        double tax = result.getDouble("taxes");
        JsonParser parser = new JsonParser();
        String landsJson = result.getString("lands");

        Map<ClaimedLand, NationImpl.NationRole> lands;

        if (landsJson != null) {
            // Member lands go through parseLandMembers, so unknown lands, and lands that already
            // belong to a nation, are left out of this nation.
            lands = parseLandMembers(parser.parse(landsJson).getAsJsonArray());
        } else {
            lands = new HashMap<>();
        }

        String inboxJson = result.getString("inbox");
        String effects = result.getString("effects");

        // A NULL inbox or effects value is passed on as null, but stats must hold JSON, because it
        // is parsed without a null check.
        return new NationImpl(parseUlid(result, true), id, LandsLogger.getCore().getServerName(), name, capital, new Timestamp(created), tax, lands, result.getLong("shield"), parser.parse(result.getString("stats")).getAsJsonObject(), inboxJson != null ? parser.parse(inboxJson).getAsJsonArray() : null, effects == null ? null : parser.parse(effects).getAsJsonObject(), null, null, null, new ArrayList<>(), LevelManager.defaultNationLevel, new HashSet<>(), new HashSet<>());
    }

    /**
     * Reads one nation row. When the capital is missing, the row is deleted through unloadArea
     * after the first connection has been closed, and null is returned. A missing row or any other
     * failure also gives null.
     */
    @Override
    public NationImpl getNation(@NotNull UlidValue subIdentifier, int id) {
        boolean result = true;

        try (Connection con = getConnection()) {
            ResultSet resultSet = con.createStatement().executeQuery(buildQuery(SELECT_BY_ID, prefixed("nations"), new String[]{"{id}"}, new String[]{String.valueOf(id)}));

            if (resultSet.next()) {
                try {
                    return readNation(resultSet);
                } catch (MissingCapitalException exception) {
                    result = false;
                }
            }
        } catch (Throwable ex) {
            logError("Failed to get nation from database: " + id, ex);
        }

        if (!result) {
            logMessage("The capital of nation " + id + " does not exist anymore. Deleting nation.");
            unloadArea(defaultUlid, id);
        }

        return null;
    }

    /**
     * async is not read, so the write always happens on the calling thread. The binds follow
     * pluginUpdateSql: id 0, version, version_prev, stamps, flags.
     */
    @Override
    public void saveCache(boolean async) {
        try (Connection con = getConnection()) {
            PreparedStatement statement = con.prepareStatement(pluginUpdateSql.replace("{0}", prefixed("plugin")));
            statement.setInt(1, 0);
            String version = Lands.getPlugin().getDescription().getVersion();
            statement.setString(2, version);

            Object prev = getSetting("version_prev");
            // version_prev keeps the previously stored value. It falls back to the current version
            // only when nothing is stored.
            statement.setString(3, prev == null ? version : prev.toString());

            JsonObject stamps = new JsonObject();
            for (StampType stamp : StampType.values()) {
                // toString on an enum gives the constant's name, for example "ECONOMIC", which
                // reloadDatabase maps back with valueOf.
                stamps.addProperty(stamp.toString(), stamp.getTime());
            }

            statement.setString(4, stamps.toString());

            Map<Plugin, List<Flag<?>>> map = Lands.getPlugin().getFlagRegistry().getFlagsByPlugin(true);
            JsonObject flags = new JsonObject();

            // Flag names are grouped under the name of the plugin that registered them.
            // reloadDatabase flattens them back into a single list.
            if (!map.isEmpty()) {
                for (Map.Entry<Plugin, List<Flag<?>>> entry : map.entrySet()) {
                    JsonArray array = new JsonArray();

                    entry.getValue().forEach(flag -> {
                        array.add(flag.getName());
                    });

                    // The result looks like {"PluginName": ["flag-a", "flag-b"]}, with one array
                    // for each registering plugin.
                    flags.add(entry.getKey().getName(), array);
                }
            }

            statement.setString(5, flags.toString());
            statement.executeUpdate();
        } catch (Throwable ex) {
            LandsLogger.logError("Failed to save general plugin data to database.", ex);
        }
    }

    /**
     * Reads the plugin row with id 0. When the row exists, the versions, stamp times and earlier
     * flag names are restored. When it does not, the flags registered now become the earlier flags
     * and the first-run message is sent.
     */
    @Override
    public void reloadDatabase() {
        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();
            ResultSet result = statement.executeQuery("SELECT * FROM " + prefixed("plugin") + " WHERE id = 0;");

            if (result.next()) {
                setSetting("version", (Object) result.getString("version"));
                setSetting("version_prev", (Object) result.getString("version_prev"));

                String str = result.getString("stamps");

                if (str != null) {
                    new JsonParser().parse(str).getAsJsonObject().entrySet().forEach(entry -> {
                        StampType stamp;

                        try {
                            // A stored name that is no longer a StampType constant is skipped, so
                            // the other stamps still load.
                            stamp = StampType.valueOf(entry.getKey());
                        } catch (IllegalArgumentException exception) {
                            return;
                        }

                        stamp.setTime(entry.getValue().getAsLong());
                    });
                }

                str = result.getString("flags");

                if (str != null) {
                    JsonObject flags = new JsonParser().parse(str).getAsJsonObject();
                    Collection<String> prev = new ArrayList<>();

                    // The plugin grouping is dropped, and every name goes into one list under
                    // "prevflags".
                    for (Map.Entry<String, JsonElement> entry : flags.entrySet()) {
                        JsonArray array = entry.getValue().getAsJsonArray();

                        array.forEach(element -> {
                            prev.add(element.getAsString());
                        });
                    }

                    setSetting("prevflags", prev);
                }
            } else {
                // Without a row, the earlier flags are every role flag and natural flag registered
                // now. With no difference to compare, flags registered now do not count as new on
                // a first run.
                Collection<String> prevflags = new ArrayList<>();
                Lands.getPlugin().getFlagRegistry().getRoleFlags().forEach(f -> prevflags.add(f.getName()));
                Lands.getPlugin().getFlagRegistry().getNaturalFlags().forEach(f -> prevflags.add(f.getName()));
                setSetting("prevflags", prevflags);
                MessageUtils.sendFirstRunInfo();
            }
        } catch (Throwable ex) {
            LandsLogger.logError("Failed to load general plugin data from database.", ex);
        }
    }

    /**
     * Looks up the world's row by its Bukkit UID. A stored row gives a world with its stored ulid
     * and flags. No row gives a new world with default flags. A failure gives null.
     */
    @Override
    protected LandWorldImpl createWorld(World world, LandsConfig.WorldHeight worldHeight) {
        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();
            ResultSet result = statement.executeQuery("SELECT ulid,roleflags,naturalflags FROM " + prefixed("worlds") + " WHERE uid = '" + world.getUID().toString() + "';");

            if (result.next()) {
                FlagRegistry flagRegistry = Lands.getPlugin().getFlagRegistry();

                JsonParser parser = new JsonParser();
                Set<RoleFlag> roleFlags = new HashSet<>();
                Set<NaturalFlag> naturalFlags = new HashSet<>();

                // Flag names that are no longer registered are dropped.
                parser.parse(result.getString("roleflags")).getAsJsonArray().forEach(entry -> {
                    RoleFlag flag = flagRegistry.getRole(entry.getAsString());
                    if (flag != null) roleFlags.add(flag);
                });

                parser.parse(result.getString("naturalflags")).getAsJsonArray().forEach(entry -> {
                    NaturalFlag flag = flagRegistry.getNatural(entry.getAsString());
                    if (flag != null) naturalFlags.add(flag);
                });

                // A row with a NULL ulid gets a freshly generated one.
                return new LandWorldImpl(parseUlid(result, true), world, roleFlags, naturalFlags, worldHeight);
            }
        } catch (Throwable ex) {
            LandsLogger.logError("Failed to retrieve world misc data from storage.", ex);
            // Null here differs from the no-row case: a read failure gives no world at all, while
            // a missing row gives a world with default flags.
            return null;
        }

        // The defaults are the ACTION role flags that are not always allowed in wilderness and
        // whose update predicate accepts null, plus every registered natural flag.
        return new LandWorldImpl(UlidValue.newUlid(), world, new HashSet<>(Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION).stream().filter(flag -> !flag.isAlwaysAllowInWilderness() && flag.getUpdatePredicate().test(null)).collect(Collectors.toList())), new HashSet<>(Lands.getPlugin().getFlagRegistry().getNaturalFlags()), worldHeight);
    }

    /**
     * Lands and nations must already be loaded, because both the migration and the load resolve
     * holders among them. The legacy relations table is migrated first, then the relation table is
     * read.
     */
    @Override
    protected void loadRelations() {
        String oldRelation = prefixed("relations");
        String newRelation = prefixed("relation");

        try (Connection con = getConnection()) {
            // Migrate relations from the legacy table
            if (ColumnUtil.tableExists(con, oldRelation)) {
                // Legacy rows hold integer ids that may belong to a land or to a nation. The land
                // lookup comes first, so if both land 5 and nation 5 exist, id 5 becomes the land.
                try (ResultSet result = con.createStatement().executeQuery("SELECT holder_a,holder_b FROM " + oldRelation + ";")) {
                    // One prepared statement is reused for every migrated pair. Each pair's type
                    // is taken from isAlly at the time of migration, since the old table's type is
                    // not read.
                    PreparedStatement preparedStatement = con.prepareStatement(relationInsertSql.replace("{0}", newRelation));

                    while (result.next()) {
                        int aId = result.getInt(1);
                        int bId = result.getInt(2);
                        AbstractMemberHolder a = getLandById(aId);

                        if (a == null) {
                            a = getNationById(aId);
                        }

                        AbstractMemberHolder b = getLandById(bId);

                        if (b == null) {
                            b = getNationById(bId);
                        }

                        if (a != null && b != null) {
                            // Pairs in which either side no longer exists are not migrated, and
                            // they are lost when the old table is dropped.
                            saveRelation(preparedStatement, a, b);
                        }
                    }
                }

                // The old table is dropped 20 server ticks later on the main thread, on a fresh
                // connection, after the migration above has finished.
                Bukkit.getScheduler().runTaskLater(Lands.getPlugin(), () -> {
                    try (Connection c = getConnection()) {
                        ColumnUtil.dropTable(oldRelation, c.createStatement());
                    } catch (SQLException exception) {
                        LandsLogger.logError("Failed to drop table", exception);
                    }
                }, 20);
            }

            // Each stored pair is applied in both directions, so a single row makes both holders
            // allies or both enemies.
            ResultSet result = con.createStatement().executeQuery("SELECT holders_a,holders_b,type FROM " + newRelation + ";");

            while (result.next()) {
                try {
                    // A string that is not a ulid makes parse throw. The catch below logs that row
                    // and goes on to the next.
                    AbstractMemberHolder a = getHolder(UlidValue.parse(result.getString(1)));
                    AbstractMemberHolder b = getHolder(UlidValue.parse(result.getString(2)));

                    if (a == null || b == null) {
                        continue;
                    }

                    if (result.getString(3).equalsIgnoreCase("ALLY")) {
                        a.addAllyUnchecked(b);
                        b.addAllyUnchecked(a);
                    } else {
                        a.addEnemyUnchecked(b);
                        b.addEnemyUnchecked(a);
                    }
                } catch (Throwable ex) {
                    LandsLogger.logError("Failed to load relation", ex);
                }
            }
        } catch (Throwable ex) {
            LandsLogger.logError("Failed to load relations", ex);
        }
    }

    /**
     * The binds follow playerSaveSql: id, lands, edit, invites, vs, flags. vs holds the player's
     * limits JSON. The chatmode column that getUserData reads is not written here.
     */
    @SneakyThrows
    private void savePlayerRecord(PreparedStatement preparedStatement, LandPlayerBase lp) {
        int i = 1;
        preparedStatement.setString(i++, lp.getUID().toString());
        preparedStatement.setString(i++, lp.landsJsonArray().toString());
        // A player who is not editing a land is stored with 0, which getUserData and
        // getOfflinePlayer pass to getLandById.
        preparedStatement.setInt(i++, lp.editLand != null ? lp.editLand.getId() : 0);
        preparedStatement.setString(i++, lp.invitesToJson().toString());
        preparedStatement.setString(i++, lp.limitsToJson().toString());
        preparedStatement.setString(i, lp.getFlagsJson());
        preparedStatement.executeUpdate();
        lp.setChangeSaveTime();
    }

    /**
     * One statement is reused for every player. A failure on one player is logged and the rest are
     * still saved.
     */
    @Override
    protected void savePlayerList(@NotNull Collection<LandPlayerBase> toSave) {
        try (Connection con = getConnection()) {
            PreparedStatement preparedStatement = con.prepareStatement(playerSaveSql.replace("{0}", prefixed("players")));
            toSave.forEach(p -> {
                try {
                    savePlayerRecord(preparedStatement, p);
                } catch (Throwable ex) {
                    logError("Failed to save player to db: " + p.getUID().toString(), ex);
                }
            });
        } catch (Throwable ex) {
            logError("Failed to save players to database", ex);
        }
    }

    @Override
    protected void savePlayer(@NotNull LandPlayerBase player) {
        try (Connection con = getConnection()) {
            savePlayerRecord(con.prepareStatement(playerSaveSql.replace("{0}", prefixed("players"))), player);
        } catch (Throwable ex) {
            logError("Failed to save player to database: " + player.getUID().toString(), ex);
        }
    }

    /**
     * An empty array returns before a connection is taken. For each war, a SELECT on its id
     * decides between update and insert, and a new statement is prepared for each war.
     */
    @Override
    public void saveWars(@NotNull War... wars) {
        if (wars.length == 0) return;

        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();

            for (War war : wars) {
                try {
                    ResultSet result_ = statement.executeQuery(buildQuery(SELECT_ID_BY_ID, prefixed("wars"), new String[]{"{id}"}, new String[]{String.valueOf(war.getId())}));
                    boolean exists = result_.next();
                    result_.close();

                    // Indexes differ by branch. An insert binds id, started, teams, tribute as 1
                    // to 4. An update binds teams, tribute as 1 and 2, then the id as 3 for the
                    // WHERE clause.
                    int i = 1;
                    PreparedStatement prep;

                    if (exists) {
                        prep = con.prepareStatement(buildQuery(UPDATE_WAR, prefixed("wars"), null, null));
                    } else {
                        prep = con.prepareStatement(buildQuery(INSERT_WAR, prefixed("wars"), null, null));
                        prep.setInt(i++, war.getId());
                        prep.setLong(i++, war.getStarted().getTime());
                    }

                    // The teams column is written from ActiveWar.statsToJson, in the form that
                    // parseWarTeams reads on load.
                    prep.setString(i++, ActiveWar.statsToJson(war).toString());
                    prep.setDouble(i++, war.getTribute());

                    if (exists) {
                        prep.setInt(i, war.getId());
                    }

                    prep.executeUpdate();
                } catch (Throwable ex) {
                    logError("Failed to save war to database: " + war.getId(), ex);
                }
            }
        } catch (Throwable ex) {
            logError("Failed to save wars to database.", ex);
        }
    }

    /**
     * An empty array returns before a connection is taken. The teams JSON is bound only on insert,
     * so a declaration's stored teams stay as first written while sent, tribute, mutual and
     * preparation are updated.
     */
    @Override
    public void saveDeclarations(UnilateralWarDeclaration... declarations) {
        if (declarations.length == 0) return;

        try (Connection con = getConnection()) {
            Statement statement = con.createStatement();

            for (UnilateralWarDeclaration declaration : declarations) {
                try {
                    ResultSet result_ = statement.executeQuery(buildQuery(SELECT_ID_BY_ID, prefixed("declarations"), new String[]{"{id}"}, new String[]{String.valueOf(declaration.getId())}));
                    boolean exists = result_.next();
                    result_.close();

                    // An insert binds id, ulid, teams, sent, tribute, mutual, preparation as 1 to 7.
                    // An update binds sent, tribute, mutual, preparation as 1 to 4, then the id as 5.
                    int i = 1;
                    PreparedStatement prep;

                    if (exists) {
                        prep = con.prepareStatement(buildQuery(UPDATE_DECLARATION, prefixed("declarations"), null, null));
                    } else {
                        prep = con.prepareStatement(buildQuery(INSERT_DECLARATION, prefixed("declarations"), null, null));
                        prep.setInt(i++, declaration.getId());
                        prep.setString(i++, declaration.getULID().toString());
                        prep.setString(i++, declaration.toJson().toString());
                    }

                    // sentAt is stored in epoch milliseconds. On load, 0 is replaced with the
                    // current time.
                    prep.setLong(i++, declaration.sentAt.getTime());
                    prep.setDouble(i++, declaration.getTribute());
                    prep.setBoolean(i++, declaration.isMutual());
                    // getDeclarationsForLoad treats any stored value below 1 as no preparation
                    // time.
                    prep.setLong(i++, declaration.getPreparationTime());

                    if (exists) {
                        prep.setInt(i, declaration.getId());
                    }

                    prep.executeUpdate();
                } catch (Throwable ex) {
                    this.logError("Failed to save declaration to database: " + declaration.getId(), ex);
                }
            }
        } catch (Throwable ex) {
            this.logError("Failed to save warstates to database.", ex);
        }
    }

    /**
     * The binds follow worldSaveSql: the world's Bukkit UID, its ulid, then the role and natural
     * flag name arrays that createWorld reads back.
     */
    @Override
    protected void saveWorldAll(@NotNull LandWorldImpl world) {
        try (Connection con = getConnection()) {
            PreparedStatement statement2 = con.prepareStatement(worldSaveSql.replace("{0}", prefixed("worlds")));
            statement2.setString(1, world.getWorld().getUID().toString());
            statement2.setString(2, world.getUlidKey().toString());
            statement2.setString(3, world.roleFlagsToJson().toString());
            statement2.setString(4, world.naturalFlagsToJson().toString());
            statement2.executeUpdate();
        } catch (Throwable ex) {
            LandsLogger.getCore();
            LandsLogger.logError("Failed to save additional data for world: " + world.getName(), ex);
        }
    }

    /**
     * Turns off the bundled Hikari pool loggers so pool messages do not reach the console.
     */
    private void configureLogging() {
        try {
            Logger.getLogger("me.selsarel.lands.hikari.pool.PoolBase").setLevel(Level.OFF);
            Logger.getLogger("me.selsarel.lands.hikari.pool.HikariPool").setLevel(Level.OFF);
            Logger.getLogger("me.selsarel.lands.hikari.HikariDataSource").setLevel(Level.OFF);
            Logger.getLogger("me.selsarel.lands.hikari.HikariConfig").setLevel(Level.OFF);
            Logger.getLogger("me.selsarel.lands.hikari.util.DriverDataSource").setLevel(Level.OFF);
        } catch (Throwable ex) {
            logError("Failed to configure logging.", ex);
        }
    }

    /**
     * This class always returns null here.
     */
    @Override
    public @Nullable UnilateralWarDeclaration getWarDeclaration(@NotNull UlidValue attacker, @NotNull UlidValue defender) {
        return null;
    }

    /**
     * The table parameter holds the column definition and id holds the table name. A failure is
     * reported and printed but not thrown, so setupTables goes on with the remaining tables.
     */
    private void createTable(Statement preparedStatement, String table, String id) {
        // buildQuery puts the table name into {table}, and the column definition in table is
        // appended after it.
        try {
            preparedStatement.execute(buildQuery("CREATE TABLE IF NOT EXISTS {table} " + table, id, null, null));
        } catch (SQLException exception) {
            Bukkit.getConsoleSender().sendMessage("[Lands] " + ChatColor.GRAY + "Failed to create table: " + id + ChatColor.RED + " PLEASE MAKE SURE YOUR SQL SERVER IS SETUP CORRECTLY. MORE INFO: https://wiki.example/database");
            exception.printStackTrace();
        }
    }

    /**
     * Each caller closes the connection with try-with-resources, which returns it to the pool.
     * connect must have run first.
     */
    public Connection getConnection() throws SQLException {
        return this.dataSource.getConnection();
    }

    /**
     * Every table name passes through here, so each one gets the prefix from
     * "database.mysql.table-prefix" with spaces removed.
     */
    private String prefixed(String table) {
        return dbConfig.getTableName(table);
    }

    private String miscTable(String name) {
        return prefixed("misc_" + ConfigUtil.sanitize(name));
    }

    /**
     * The world name goes through ConfigUtil.sanitize before it is joined, and loadContainers,
     * saveChunks and setupTables all reach the same table through this method.
     */
    private String containersTable(String name) {
        return prefixed("containers_" + ConfigUtil.sanitize(name));
    }

    /**
     * {table} is replaced first, then the placeholders pair up with the replacements by index
     * through StringUtils.replaceEach. For example, DELETE_BY_ID with table "t_wars", {"{id}"} and
     * {"7"} gives "DELETE FROM t_wars WHERE id = 7;".
     */
    @NotNull
    private String buildQuery(String preQuery, String table, @Nullable String[] placeholders, @Nullable String[] replacements) {
        String query = preQuery.replace("{table}", table);

        if (placeholders != null) {
            query = StringUtils.replaceEach(query, placeholders, replacements);
        }

        return query;
    }

    /**
     * Creates or migrates every table. Nations only exist when the nation module is enabled, and
     * wars and declarations only when wars are enabled.
     */
    public void setupTables() {
        // The tables are set up in the order worlds, plugin, each claim world's containers, lands,
        // players, nations, wars and declarations, then relation. Each createTable logs its own
        // failure, so one table failing does not stop the others.
        Logger logger = Lands.getPlugin().getLogger();
        logger.info("Setting up tables...");

        try (Connection con = getConnection()) {
            // Most DDL shares this one statement. The players migrations each use a new statement.
            Statement statement = con.createStatement();

            try {
                DatabaseMetaData databaseMetaData = con.getMetaData();
                String name = databaseMetaData.getDatabaseProductName();
                String version = databaseMetaData.getDatabaseProductVersion();

                String str = "Your SQL DBMS version: " + version + " (" + name + ") " + "Wiki: https://wiki.example/database";

                logger.info(str);
            } catch (Throwable ex) {
                LandsLogger.logError("Failed to check for outdated MySQL server version.", ex);
            }

            String tWorlds = prefixed("worlds");
            createTable(statement, WORLDS_TABLE_DEF, tWorlds);
            // Each addColumn follows its createTable, so tables created before a column existed
            // gain it, while new tables already have it.
            ColumnUtil.addColumn(tWorlds, "ulid CHAR(26)", statement);

            String tPlugin = prefixed("plugin");
            createTable(statement, PLUGIN_TABLE_DEF, tPlugin);
            ColumnUtil.addColumn(tPlugin, "version_prev VARCHAR(32) NOT NULL DEFAULT '1.0.0'", statement);

            // A containers table is created only for the claim world names in the current config.
            for (String name : LandsConfig.getInstance().getClaimWorldNames()) {
                String containersTable = containersTable(name);
                createTable(statement, CONTAINERS_TABLE_DEF, containersTable);
                ColumnUtil.addColumn(containersTable, "blocks LONGTEXT", statement);
            }

            String tLands = prefixed("lands");
            createTable(statement, LANDS_TABLE_DEF, tLands);
            ColumnUtil.addColumn(tLands, "storage LONGTEXT", statement);
            ColumnUtil.addColumn(tLands, "level SMALLINT", statement);
            ColumnUtil.addColumn(tLands, "ulid CHAR(26)", statement);

            // Name and title columns are widened only on MySQL. Other databases keep their created
            // definition.
            if (getSettings() == DatabaseType.MYSQL) {
                ColumnUtil.modifyColumn(tLands, "name VARCHAR(" + NameRules.DEFAULT + ") NOT NULL", statement);
                ColumnUtil.modifyColumn(tLands, "title VARCHAR(" + NameRules.MAX_TITLE_LENGTH + ") NOT NULL", statement);
            }

            // Seeds id handler 0 with the highest land id. An empty table yields SQL NULL, which
            // getInt reads as 0.
            try (ResultSet result = statement.executeQuery("SELECT MAX(id) FROM " + tLands + ";")) {
                if (result.next()) setLastId(0, result.getInt("MAX(id)"));
            }

            String tPlayers = prefixed("players");
            createTable(statement, PLAYERS_TABLE_DEF, tPlayers);

            try {
                // This drop has its own catch, so a failure is logged and the rest of the setup
                // still runs.
                ColumnUtil.dropColumn(tPlayers, "playtime_minutes", con.createStatement());
            } catch (SQLException exception) {
                LandsLogger.logError("Failed to drop column: playtime_minutes", exception);
            }

            ColumnUtil.addColumn(tPlayers, "flags TEXT", con.createStatement());
            ColumnUtil.addColumn(tPlayers, "chatmode VARCHAR(100)", con.createStatement());

            if (NationConfig.getInstance().isEnabled()) {
                String nationsTable = prefixed("nations");

                createTable(statement, NATIONS_TABLE_DEF, nationsTable);

                if (getSettings() == DatabaseType.MYSQL) {
                    ColumnUtil.modifyColumn(nationsTable, "name VARCHAR(" + NameRules.DEFAULT + ") NOT NULL", statement);
                }

                ColumnUtil.addColumn(nationsTable, "capital_ulid CHAR(26)", statement);
                ColumnUtil.addColumn(nationsTable, "ulid CHAR(26)", statement);

                // Seeds id handler 1 with the highest nation id, in the same way as for lands.
                try (ResultSet result = statement.executeQuery("SELECT MAX(id) FROM " + nationsTable + ";")) {
                    if (result.next()) setLastId(1, result.getInt("MAX(id)"));
                }
            }

            if (Config.getInstance().isEnabled()) {
                String warsTable = prefixed("wars");
                createTable(statement, WARS_TABLE_DEF, warsTable);
                // The captures and ulid columns are removed from the wars table, because saveWars
                // and getWarsForLoad do not read or write them.
                ColumnUtil.dropColumn(warsTable, "captures", statement);
                ColumnUtil.dropColumn(warsTable, "ulid", statement);
                createTable(statement, DECLARATIONS_TABLE_DEF, prefixed("declarations"));
            }

            // The relation table is created whatever the nation and war settings are, since lands
            // can hold relations without nations.
            createTable(statement, RELATION_TABLE_DEF, prefixed("relation"));
        } catch (Throwable ex) {
            logError("Failed to setup tables in database.", ex);
        }
    }

    /**
     * This class always returns null here.
     */
    @Override
    public War findWar(@NotNull UlidValue territoryKey, @NotNull UlidValue territoryTarget) {
        return null;
    }

    /**
     * This layout keeps no area index, so the list is always empty.
     */
    @Override
    public Collection<ChunkAreaIndex> getAreaIndexes() {
        return Collections.emptyList();
    }

    /**
     * Claims a stored chunk for the container. Chunks are stored as "x:z:time", with a fourth
     * part "1" for a chunk that was claimed for free; older rows hold
     * "ChunkCoord{x=3,z=-7,time=1200}". A chunk that cannot be read is logged and skipped.
     */
    protected void loadChunk(@NotNull LandContainer container, @NotNull String value) {
        // For example, "3:-7:1200:1" claims chunk x 3, z -7 with time 1200 as a free claim, and
        // "3:-7:1200" claims the same chunk as not free. A legacy "ChunkCoord{x=3,z=-7,time=1200}"
        // is rewritten to "3:-7:1200" and always claimed as not free.
        try {
            String[] split = value.split(":");
            LandChunkCoord.createAndRegister(container, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Long.parseLong(split[2]), split.length > 3 && split[3].equals("1"));
        } catch (Throwable ex) {
            try {
                String[] split = value.replace("ChunkCoord{x=", "").replace(",z=", ":").replace(",time=", ":").replace("}", "").split(":");
                LandChunkCoord.createAndRegister(container, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Long.parseLong(split[2]), false);
            } catch (Throwable ignored) {
                // The exception logged is the one from the first format, not the one from the
                // legacy attempt.
                logError("Failed to load claimed chunk " + value + " of land " + container.getLandData().getUlid(), ex);
            }
        }
    }

    /**
     * The attacker and defender of the teams column of a declaration, as saveDeclarations writes
     * it: {"attacker": ulid, "defender": ulid}. Null when one of them is not loaded.
     */
    @Nullable
    protected AbstractMemberHolder[] parseWarTeamsHolders(@NotNull JsonObject teams) {
        AbstractMemberHolder key = getHolder(UlidValue.parse(teams.get("attacker").getAsString()));
        AbstractMemberHolder target = getHolder(UlidValue.parse(teams.get("defender").getAsString()));

        return key == null || target == null ? null : new AbstractMemberHolder[]{key, target};
    }

    /**
     * Reads only the rows that contain this holder on either side, with the ulid bound as a
     * parameter. A failure is logged and gives whatever sets were filled by then, possibly empty.
     */
    @Override
    @NotNull
    public RelationSnapshot getRelations(@NotNull AbstractMemberHolder holder) {
        Set<AbstractMemberHolder> allies = new HashSet<>();
        Set<AbstractMemberHolder> enemies = new HashSet<>();
        String ulid = holder.getUlid().toString();

        try (Connection con = getConnection();
             PreparedStatement statement = con.prepareStatement("SELECT holders_a, holders_b, type FROM " + prefixed("relation") + " WHERE holders_a = ? OR holders_b = ?;")) {
            statement.setString(1, ulid);
            statement.setString(2, ulid);

            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // The holder may stand on either side of the pair.
                    String a = result.getString("holders_a");
                    // With this holder as X, a row (X, Y) gives Y and a row (Z, X) gives Z. Other
                    // holders that are not loaded are skipped.
                    AbstractMemberHolder other = getHolder(UlidValue.parse(ulid.equals(a) ? result.getString("holders_b") : a));

                    if (other == null) {
                        continue;
                    }

                    // Any type other than "ALLY", ignoring case, counts as an enemy, matching
                    // loadRelations.
                    if (result.getString("type").equalsIgnoreCase("ALLY")) {
                        allies.add(other);
                    } else {
                        enemies.add(other);
                    }
                }
            }
        } catch (Throwable ex) {
            LandsLogger.logError("Failed to load relations of " + holder.getName(), ex);
        }

        return new RelationSnapshot(allies, enemies);
    }

    /**
     * The versions go to the plugin row, which saveCache writes.
     */
    @Override
    protected void saveVersion(String version, String previous) {
        // A null previous version is stored as the current version, and saveCache then writes the
        // whole plugin row on the calling thread.
        setSetting("version", version);
        setSetting("version_prev", previous == null ? version : previous);
        saveCache(false);
    }

    /**
     * This table layout keeps no player names (getNameEntries gives "unresolved" for all), so no
     * name is stored and the future completes with false.
     */
    @Override
    public CompletableFuture<Boolean> updatePlayerNames(@NotNull Collection<KeyValuePair<UUID, String>> names) {
        return CompletableFuture.completedFuture(false);
    }
}
