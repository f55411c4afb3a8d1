/*
 * Stores the plugin's lands, claims, nations, players, relations, wars, war declarations, worlds
 * and per-server data in a SQL database through a pooled HikariCP data source. Subclasses pass in
 * the save query templates. Before each prepared statement is built, the "{0}" in a template is
 * replaced with the configured table name, and private bind methods then fill the placeholders by
 * position and run the update. connect must run first: it opens the pool that the data methods
 * borrow connections from, silences pool logging, creates the tables in dependency order and
 * writes this server's row. Load methods read whole tables into objects and skip or log rows they
 * cannot resolve, and the static createDatabase picks the concrete store from configuration.
 */
package me.selsarel.lands.data.database.sql;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import me.selsarel.lands.api.player.OfflinePlayer;
import me.selsarel.lands.api.player.chat.ChatMode;
import me.selsarel.lands.api.war.War;
import me.selsarel.lands.common.LandsLogger;
import me.selsarel.lands.data.LandsDatabase;
import me.selsarel.lands.common.util.ConfigUtil;
import me.selsarel.lands.framework.util.ItemSerializer;
import me.selsarel.lands.common.util.NameRules;
import me.selsarel.lands.data.LandsDataManager;
import me.selsarel.lands.data.StampType;
import me.selsarel.lands.data.database.LegacyMysqlDatabase;
import me.selsarel.lands.data.database.LegacySqlDatabase;
import me.selsarel.lands.data.database.LegacySqliteDatabase;
import me.selsarel.lands.flags.registry.FlagRegistryImpl;
import me.selsarel.lands.memberholder.AbstractMemberHolder;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.area.LandCategoryData;
import me.selsarel.lands.area.model.AreaRecord;
import me.selsarel.lands.area.model.ChunkAreaIndex;
import me.selsarel.lands.sync.data.relation.RelationSnapshot;
import me.selsarel.lands.area.model.LandContainer;
import me.selsarel.lands.area.model.LandWorldImpl;
import me.selsarel.lands.impl.nation.NationImpl;
import me.selsarel.lands.player.LandPlayerBase;
import me.selsarel.lands.player.OfflineLandPlayer;
import me.selsarel.lands.player.OnlineLandPlayer;
import me.selsarel.lands.war.ActiveWar;
import me.selsarel.lands.war.ActiveWarStatsData;
import me.selsarel.lands.war.declaration.MutualWarDeclaration;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;
import me.selsarel.lands.framework.database.sql.ColumnUtil;
import me.selsarel.lands.framework.database.sql.DatabaseConfig;
import me.selsarel.lands.framework.persistence.serialize.row.result.ResultRow;
import me.selsarel.lands.framework.persistence.serialize.row.result.source.LoadSource;
import me.selsarel.lands.util.KeyValuePair;
import me.selsarel.lands.util.UlidValue;
import com.zaxxer.hikari.HikariDataSource;
import me.selsarel.lands.util.MessageUtils;
import me.selsarel.lands.settings.Config;
import me.selsarel.lands.settings.LandsConfig;
import me.selsarel.lands.settings.nation.NationConfig;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds SQL persistence to the in-memory data manager. Most methods log failures and return null,
 * an empty or partial collection, or false instead of throwing, so callers must read those results
 * as "not found or failed".
 */
public abstract class SqlDatabase extends LandsDataManager implements LandsDatabase {
    /**
     * Five fixed worker threads run the asynchronous operations that pass this executor: the
     * offline player lookup and the relation save and delete. saveLandsAsync and updatePlayerNames
     * pass no executor, so they run on CompletableFuture's default pool instead.
     */
    private final Executor executor = Executors.newFixedThreadPool(5);
    /**
     * buildQuery fills {table} and {1}; deleteColumn supplies the configured table name and the
     * column to drop.
     */
    private static final String DROP_COLUMN_QUERY = "ALTER TABLE {table} DROP COLUMN {1};";
    /**
     * The subclass supplies this template. Its "{0}" is replaced with the worlds table name, and
     * its six placeholders must follow the order that saveWorldAll sets them.
     */
    protected final String worldSaveQuery;
    /**
     * Each template holds "{0}" where its table name goes, and its placeholders must match the
     * order the matching bind or save method sets them.
     */
    private final String relationSaveQuery, serverSaveQuery, declarationSaveQuery, warSaveQuery, landSaveQuery, containerSaveQuery, nationSaveQuery, playerSaveQuery;
    /**
     * connect or setDataSource sets this field. getConnection dereferences it, so any data call
     * made before one of those has run fails with a NullPointerException.
     */
    private HikariDataSource dataSource;
    /**
     * Despite its name, this holds the full connection settings from the database.mysql-v2 section
     * as well as the table-name lookup that every query uses.
     */
    protected final DatabaseConfig tableNames;

    /**
     * The parameters arrive in a different order from the field declarations. All nine are
     * Strings, so a subclass must pass its templates in exactly this parameter order, because a
     * swap would not be caught at compile time.
     */
    public SqlDatabase(String worldSaveQuery, String relationSaveQuery, String serverSaveQuery, String landSaveQuery, String containerSaveQuery, String nationSaveQuery, String playerSaveQuery, String declarationSaveQuery, String warSaveQuery) {
        super();

        this.worldSaveQuery = worldSaveQuery;
        this.warSaveQuery = warSaveQuery;
        this.declarationSaveQuery = declarationSaveQuery;
        this.relationSaveQuery = relationSaveQuery;
        this.serverSaveQuery = serverSaveQuery;
        this.landSaveQuery = landSaveQuery;
        this.containerSaveQuery = containerSaveQuery;
        this.nationSaveQuery = nationSaveQuery;
        this.playerSaveQuery = playerSaveQuery;
        // The same configuration section is read whichever subclass is being built, because the
        // table prefix also comes from it.
        String section = "database.mysql-v2";
        LandsConfig config = LandsConfig.getInstance();
        // Spaces are stripped from the table prefix, so a configured "my lands_" becomes
        // "mylands_". The address, port, database, username and password are passed on as read.
        this.tableNames = new DatabaseConfig(getSettings(),
                config.getString(section + ".address"),
                config.getString(section + ".port"),
                config.getString(section + ".database"),
                config.getString(section + ".username"),
                config.getString(section + ".password"),
                config.getString(section + ".table-prefix").replace(" ", "")
        );
    }

    @Override
    public void closeDataSource() {
        // Unlike flushCache, this has no null check, so connect or setDataSource must have run
        // first.
        dataSource.close();
    }

    @Override
    public Executor getExecutor() {
        // Exposed so that other work can share the same five worker threads.
        return executor;
    }

    /**
     * There is nothing to prepare here; connect sets up the pool and the tables.
     */
    @Override
    public void onInit() {

    }

    @Override
    public void deleteContainer(@NotNull String worldName, @NotNull UlidValue worldUlid, @NotNull UlidValue landUlid, int id) {
        // Deletes the one claim row keyed by this land and this world; the id appears only in the
        // error message.
        try (Connection connection = getConnection()) {
            connection.createStatement().execute("DELETE FROM " + getTableNameFor("lands_claims") + " WHERE land = '" + landUlid.toString() + "' AND world = '" + worldUlid.toString() + "';");
        } catch (Throwable e) {
            logError("Failed to delete container from database: " + id, e);
        }
    }

    @Override
    public void evictArea(@NotNull UlidValue land, int landId) {
        // Removes the land row. The schema declares ON DELETE CASCADE for lands_claims and the
        // nation capital, and ON DELETE SET NULL for players.edit_land, on this key, so where the
        // database enforces foreign keys those rows follow.
        try (Connection connection = getConnection()) {
            connection.createStatement().execute("DELETE FROM " + getTableNameFor("lands") + " WHERE ulid = '" + land.toString() + "';");
        } catch (Throwable e) {
            logError("Failed to delete land from database: " + landId, e);
        }
    }

    @Override
    public void evictPlayer(@NotNull UUID uuid) {
        try (Connection connection = getConnection()) {
            connection.createStatement().execute("DELETE FROM " + getTableNameFor("players") + " WHERE uuid = '" + uuid.toString() + "';");
        } catch (Throwable e) {
            logError("Failed to delete player from database.", e);
        }
    }

    @Override
    public CompletableFuture<Void> deleteRelationAsync(AbstractMemberHolder from, AbstractMemberHolder to) {
        // Runs on the five-thread executor. Errors are only logged, so the returned future
        // completes normally even when the delete failed.
        return CompletableFuture.runAsync(() -> {
            // The delete uses the same ordered pair that bindRelation writes as the row key.
            UlidValue[] ids = sortKeys(from, to);
            try (Connection connection = getConnection()) {
                connection.createStatement().executeUpdate("DELETE FROM " + getTableNameFor("relations") + " WHERE " +
                        "party_one = '" + ids[0].toString() + "' AND " +
                        "party_two = '" + ids[1].toString() + "';");
            } catch (Throwable e) {
                LandsLogger.logError("Failed to delete ralation", e);
            }
        }, executor);
    }

    @Override
    @NotNull
    public Collection<KeyValuePair<UUID, String>> getNameEntries() {
        // Collects every uuid and name pair from the players table. On an error the pairs read so
        // far are returned, so the list can be partial.
        Collection<KeyValuePair<UUID, String>> result = new ArrayList<>();

        try (Connection connection = getConnection()) {
            // Only the uuid and name columns are read. A malformed uuid string throws, which ends
            // the loop with the pairs read before it.
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT uuid,name FROM " + getTableNameFor("players") + ";");

            while (resultSet.next()) {
                result.add(new KeyValuePair<>(UUID.fromString(resultSet.getString("uuid")), resultSet.getString("name")));
            }
        } catch (Throwable e) {
            logError("Failed to get all player ids from database.", e);
        }

        return result;
    }

    @Override
    @Nullable
    public OnlineLandPlayer getUserData(@NotNull UUID uuid) {
        // Reads the full player row and passes it to the shared player serializer. The result is
        // null when no row matches or the read fails.
        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("players") + " WHERE uuid = '" + uuid.toString() + "';");

            if (resultSet.next()) {
                // Only the first row is used; uuid is the primary key, so at most one row can
                // match.
                return LandPlayerBase.PLAYER_SERIALIZER.fromResult(new ResultRow(resultSet, LoadSource.DATABASE));
            }
        } catch (Throwable e) {
            logError("Failed to get player from database: " + uuid, e);
        }

        return null;
    }

    @Override
    @NotNull
    public CompletableFuture<OfflinePlayer> getOfflinePlayer(@NotNull UUID uuid) {
        // Runs on the five-thread executor and reads only the name and edit_land columns. The
        // trusted lands come from getTrustedLands, and the edit land is resolved through
        // getLandByKey.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = getConnection()) {
                ResultSet resultSet = connection.createStatement().executeQuery("SELECT name,edit_land FROM " + getTableName("players") + " WHERE uuid = '" + uuid.toString() + "';");

                if (resultSet.next()) {
                    String editLandId = resultSet.getString("edit_land");
                    ClaimedLand editLand = null;

                    // A NULL edit_land column leaves the edit land null.
                    if (editLandId != null) {
                        editLand = getLandByKey(UlidValue.parse(editLandId));
                    }

                    // A new OfflineLandPlayer is built on every call rather than returned from a
                    // cache.
                    return new OfflineLandPlayer(uuid, resultSet.getString("name"), getTrustedLands(uuid), editLand);
                }
            } catch (Throwable e) {
                logError("Failed to get offline player from database: " + uuid.toString(), e);
            }
            // The future completes with null, not exceptionally, when no row exists or the query
            // fails.
            return null;
        }, executor);
    }

    @NotNull
    public LandContainer readContainer(LandWorldImpl world, ResultSet resultSet) {
        ResultRow start = new ResultRow(resultSet, LoadSource.DATABASE);
        return Objects.requireNonNull(LandContainer.load(start, world), "expected container");
    }

    @Override
    public final Collection<ChunkAreaIndex> getAreaIndexes() {
        Collection<ChunkAreaIndex> positions = new ArrayList<>();

        try (Connection connection = getConnection()) {
            String worldsTable = getTableNameFor("worlds");
            String serverName = LandsLogger.getServer().getServerName();

            // The != filter keeps only worlds registered under other server names, so this
            // server's own claims are not part of the result.
            String query = "SELECT claims.land, claims.chunks, claims.areas_amount, worlds.ulid, worlds.server, worlds.name FROM " + getTableNameFor("lands_claims") + " claims " +
                    "INNER JOIN " + worldsTable + " worlds ON claims.world = worlds.ulid AND " +
                    "worlds.server != '" + serverName + "';";
            ResultSet resultSet = connection.createStatement().executeQuery(query);

            while (resultSet.next()) {
                ClaimedLand land = getLandByKey(UlidValue.parse(resultSet.getString("land")));

                // A claim whose land is not loaded here is skipped, not deleted.
                if (land == null) {
                    continue;
                }

                // The row wrapper lets ChunkAreaIndex read the claim columns selected above.
                ChunkAreaIndex position = ChunkAreaIndex.load(land, UlidValue.parse(resultSet.getString("ulid")), resultSet.getString("server"), resultSet.getString("name"), new ResultRow(resultSet, LoadSource.DATABASE));
                positions.add(position);
            }
        } catch (Throwable e) {
            LandsLogger.logError("Failed to get server container info from database.", e);
        }

        return positions;
    }

    @NotNull
    public final Collection<AreaRecord> getServerWorlds() {
        Collection<AreaRecord> worlds = new ArrayList<>();
        String serverName = LandsLogger.getServer().getServerName();

        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT ulid, server, name FROM " + getTableNameFor("worlds") + " WHERE server = '" + serverName + "';");
            while (resultSet.next()) {
                worlds.add(new AreaRecord(UlidValue.parse(resultSet.getString("ulid")), resultSet.getString("server"), resultSet.getString("name")));
            }
        } catch (Throwable e) {
            LandsLogger.logError("Failed to get worlds from database.", e);
        }

        return worlds;
    }

    @Override
    @Nullable
    public LandContainer getContainer(@NotNull ClaimedLand area, @NotNull LandWorldImpl world) {
        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("lands_claims") + " WHERE land = '" + area.getUlid().toString() + "' AND world = '" + world.getUlidKey().toString() + "';");

            if (resultSet.next()) {
                return readContainer(world, resultSet);
            }
        } catch (Throwable e) {
            LandsLogger.logError("Failed to get container from db", e);
        }

        return null;
    }

    @Override
    public void loadContainers(@NotNull LandWorldImpl world, boolean repair) {
        String landsClaimsTableName = getTableNameFor("lands_claims");
        Collection<UlidValue> invalid = new ArrayList<>();
        // Writing the world row first makes sure this world's ulid, server, name and flags are in
        // the worlds table, which lands_claims rows reference through their world key.
        saveWorldAll(world);

        try (Connection connection = getConnection()) {
            // SELECT * is used so that readContainer sees every claim column.
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + landsClaimsTableName + " WHERE world = '" + world.getUlidKey().toString() + "';");
            while (resultSet.next()) {
                UlidValue landUlid = UlidValue.parse(resultSet.getString("land"));
                ClaimedLand area = getLandByKey(landUlid);

                if (area == null) {
                    // A recently removed land only produces a warning and its row stays in place.
                    // Otherwise the row is queued for deletion, but only when
                    // ColumnUtil.isValidRow accepts it.
                    if (isRecentlyRemoved(1, landUlid)) {
                        LandsLogger.logWarning("Land " + landUlid + " does not exist any longer.");
                    } else {
                        LandsLogger.logWarning("Land " + landUlid + " does not exist any longer. Deleting world container for land " + landUlid + ".");

                        if (ColumnUtil.isValidRow(resultSet)) {
                            invalid.add(landUlid);
                        }
                    }

                    continue;
                }

                // If readContainer throws for a row, the exception ends the loop at the outer
                // catch, so the queued cleanup deletes below are skipped for that call.
                LandContainer container = readContainer(world, resultSet);
                area.setContainer(container);
            }

            // The deletes wait until the read loop has finished, so no rows are deleted while the
            // result set is still being read. Each delete matches on land alone, which removes
            // that land's claims in every world.
            if (!invalid.isEmpty()) {
                LandsLogger.logWarning("Deleting containers, for which lands do not exist anymore.");

                Statement statement = connection.createStatement();

                for (UlidValue landUlid : invalid) {
                    statement.execute("DELETE FROM " + landsClaimsTableName + " WHERE land = '" + landUlid.toString() + "';");
                }
            }
        } catch (Throwable e) {
            logError("Failed to load world from database: " + world.getName(), e);
        }
    }

    /**
     * Fills the seven placeholders of the container template: land ulid, world ulid, chunks JSON,
     * chunk count, areas JSON, area count and blocks JSON. An empty JSON collection is stored as
     * NULL while its count is still written, so a land with 3 chunks and no areas stores the chunk
     * array, 3, NULL and 0.
     */
    private void bindContainer(PreparedStatement statement, LandContainer container) {
        try {
            int i = 1;
            statement.setString(i++, container.getLandData().getUlid().toString());
            statement.setString(i++, container.getWorld().getULID().toString());

            JsonArray chunks = container.getChunksJson();
            int chunksAmount = chunks.size();

            statement.setString(i++, chunksAmount > 0 ? chunks.toString() : null);
            statement.setInt(i++, chunksAmount);

            JsonArray areas = container.getAreasJson();
            int areasAmount = areas.size();

            statement.setString(i++, areasAmount > 0 ? areas.toString() : null);
            statement.setInt(i++, areasAmount);

            JsonObject blocks = container.getLandBlocksJson();
            // The last index is used without incrementing, so i ends at 7, matching the seventh
            // placeholder.
            statement.setString(i, blocks.size() > 0 ? blocks.toString() : null);

            statement.executeUpdate();

            // The container is stamped as saved and marked modified only after executeUpdate
            // succeeds. Any failure skips both and is rethrown unchecked to the caller's
            // per-container catch.
            container.setChangeSaveTime();
            container.setModified(true);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void saveChunks(@NotNull LandWorldImpl world, @NotNull Collection<LandContainer> containers) {
        try (Connection connection = getConnection()) {
            // The "{0}" in the subclass template becomes the configured name of the claims table.
            PreparedStatement statement = connection.prepareStatement(containerSaveQuery.replace("{0}", getTableNameFor("lands_claims")));
            containers.forEach(con -> {
                try {
                    bindContainer(statement, con);
                } catch (Throwable e) {
                    logError("Failed to save container for land: " + con.getLandData().getUlid(), e);
                }
            });
        } catch (Throwable e) {
            logError("Failed to save containers", e);
        }
    }

    /**
     * Binds 20 values in a fixed order that the land template must follow. This order differs from
     * the table's declared column order: the category is fifth in the table but seventeenth here.
     * A null nation, spawn, category or storage becomes SQL NULL.
     */
    private void bindLand(PreparedStatement statement, ClaimedLand land) {
        try {
            int i = 1;
            statement.setString(i++, land.getUlid().toString());
            statement.setString(i++, land.getServerName());
            statement.setString(i++, land.getWorldUlid().toString());
            statement.setString(i++, land.getLandType().toString());
            statement.setString(i++, ConfigUtil.encode(land.getColorName(), true));

            NationImpl nation = land.getNation();
            statement.setString(i++, nation == null ? null : nation.getUlid().toString());
            // The default area, the members, the inbox, the limits and the stats are each
            // serialized to JSON text before binding.
            statement.setString(i++, land.defaultArea().toJson().toString());
            statement.setString(i++, land.getMembersJson().toString());
            statement.setTimestamp(i++, land.getCreatedAt());
            statement.setDouble(i++, land.getBalance());
            statement.setString(i++, land.getTitle());

            JsonObject spawn = land.getSpawnJson();
            statement.setString(i++, spawn == null ? null : spawn.toString());

            statement.setString(i++, land.getInboxJson().toString());
            statement.setString(i++, land.getLimitsJson().toString());
            statement.setLong(i++, land.getWarshield());
            statement.setString(i++, land.getStatsData().toJson().toString());

            LandCategoryData category = land.getCategoryOrNull();
            statement.setString(i++, category == null ? null : category.getKey());

            statement.setString(i++, ItemSerializer.serialize(land.getIcon()));

            JsonArray storage = land.getStorageJson();
            statement.setString(i++, storage == null ? null : storage.toString());

            // The level position goes last, at index 20, without incrementing i.
            statement.setInt(i, land.getLevelInfo().position);
            statement.executeUpdate();

            // The land is stamped as saved only when the update above did not throw.
            land.setChangeSaveTime();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    @NotNull
    public final CompletableFuture<Void> saveLandsAsync(@NotNull ClaimedLand... lands) {
        // No executor is passed, so saveLands runs on CompletableFuture's default pool rather than
        // the five-thread executor. saveLands logs its own errors, so this future still completes
        // normally.
        return CompletableFuture.runAsync(() -> saveLands(lands));
    }

    @Override
    public void saveLands(@NotNull ClaimedLand... lands) {
        try (Connection connection = getConnection()) {
            PreparedStatement statement = connection.prepareStatement(landSaveQuery.replace("{0}", getTableNameFor("lands")));
            for (ClaimedLand land : lands) {
                try {
                    bindLand(statement, land);
                } catch (Throwable e) {
                    logError("Failed to save land to db: " + land.getUlid(), e);
                }
            }
        } catch (Throwable e) {
            logError("Failed to save lands to database", e);
        }
    }

    @Override
    public void saveLand(@NotNull ClaimedLand land) {
        try (Connection connection = getConnection()) {
            PreparedStatement statement = connection.prepareStatement(landSaveQuery.replace("{0}", getTableNameFor("lands")));
            bindLand(statement, land);
        } catch (Throwable e) {
            logError("Failed to save land to database: " + land.getUlid(), e);
        }
    }

    /**
     * Binds ten values in this order: ulid, server, creation time, encoded colour name, capital
     * land ulid, tax, inbox JSON, war shield, stats JSON and effects JSON. The land is stamped as
     * saved only after the update succeeds.
     */
    private void bindNation(PreparedStatement statement, NationImpl nation) {
        try {
            int i = 1;
            statement.setString(i++, nation.getUlid().toString());
            statement.setString(i++, nation.getServerName());
            statement.setTimestamp(i++, nation.getCreatedAt());
            statement.setString(i++, ConfigUtil.encode(nation.getColorName(), true));
            // The capital is dereferenced without a null check, so a nation needs a capital land
            // to be saved.
            statement.setString(i++, nation.getCapitalLand().getUlid().toString());
            statement.setDouble(i++, nation.getTax());
            statement.setString(i++, nation.getInboxJson().toString());
            statement.setLong(i++, nation.getWarshield());
            statement.setString(i++, nation.getStatsData().toJson().toString());
            statement.setString(i, nation.effectsToJson().toString());

            statement.executeUpdate();

            nation.setChangeSaveTime();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void saveNations(NationImpl... nations) {
        try (Connection connection = getConnection()) {
            PreparedStatement statement = connection.prepareStatement(nationSaveQuery.replace("{0}", getTableNameFor("nations")));
            for (NationImpl nation : nations) {
                try {
                    bindNation(statement, nation);
                } catch (Throwable e) {
                    logError("Failed to save nation to db: " + nation.getUlid(), e);
                }
            }
        } catch (Throwable e) {
            logError("Failed to save nations to database", e);
        }
    }

    @Override
    public void saveNation(@NotNull NationImpl nation) {
        try (Connection connection = getConnection()) {
            PreparedStatement statement = connection.prepareStatement(nationSaveQuery.replace("{0}", getTableNameFor("nations")));
            bindNation(statement, nation);
        } catch (Throwable e) {
            logError("Failed to save nation to database: " + nation.getUlid(), e);
        }
    }

    /**
     * The ulid pair comes from sortKeys, the same pair deleteRelationAsync deletes by. The type is
     * written as "ALLY" or "ENEMY"; loadRelations treats anything other than "ALLY" as enemy.
     */
    private void bindRelation(PreparedStatement statement, AbstractMemberHolder one, AbstractMemberHolder two) throws SQLException {
        UlidValue[] ids = sortKeys(one, two);
        statement.setString(1, ids[0].toString());
        statement.setString(2, ids[1].toString());
        statement.setString(3, one.isAlly(two) ? "ALLY" : "ENEMY");

        statement.executeUpdate();
    }

    @Override
    protected void updateRelation(AbstractMemberHolder one, AbstractMemberHolder two) {
        try (Connection connection = getConnection()) {
            PreparedStatement statement = connection.prepareStatement(relationSaveQuery.replace("{0}", getTableNameFor("relations")));
            bindRelation(statement, one, two);
        } catch (Throwable e) {
            LandsLogger.logError("Failed to save relation", e);
        }
    }

    @Override
    public CompletableFuture<Void> saveRelationAsync(AbstractMemberHolder one, AbstractMemberHolder two) {
        return CompletableFuture.runAsync(() -> updateRelation(one, two), executor);
    }

    @Override
    public void flushCache() {
        if (dataSource != null) {
            dataSource.close();
        }
    }

    @Override
    public void connect() {
        dataSource = ColumnUtil.createDataSource(tableNames, "database_v2");
        configureLogging();
        setupTables();
        logger.info("Successfully connected to SQL database.");
    }

    @Override
    protected void deleteColumn(String tableName, String column) {
        try (Connection connection = getConnection()) {
            connection.createStatement().execute(buildQuery(DROP_COLUMN_QUERY, getTableNameFor(tableName), new String[] {"{1}"}, new String[] {column}));
        } catch (Throwable e) {
            logError("Failed to delete column " + column + " in table " + tableName, e);
        }
    }

    @Override
    public void unloadArea(@NotNull UlidValue nationUlid, int nationId) {
        try (Connection connection = getConnection()) {
            connection.createStatement().execute("DELETE FROM " + getTableNameFor("nations") + " WHERE ulid = '" + nationUlid.toString() + "';");
        } catch (Throwable e) {
            logError("Failed to delete nation from database: " + nationId, e);
        }
    }

    @Override
    public boolean checkWar(@NotNull War war) {
        try (Connection connection = getConnection()) {
            return connection.createStatement().executeUpdate("DELETE FROM " + getTableNameFor("wars") + " WHERE attacker = '" + war.getAttacker().getULID().toString() + "' AND defender = '" + war.getDefender().getULID().toString() + "';") > 0;
        } catch (Throwable e) {
            LandsLogger.logError("Failed to delete war from db", e);
        }

        return false;
    }

    @Override
    public boolean deleteDeclaration(int id, @NotNull UlidValue attackerUlid, @NotNull UlidValue defenderUlid) {
        try (Connection connection = getConnection()) {
            return connection.createStatement().executeUpdate("DELETE FROM " + getTableNameFor("wars_declarations") + " WHERE attacker = '" + attackerUlid.toString() + "' AND defender = '" + defenderUlid.toString() + "';") > 0;
        } catch (Throwable e) {
            LandsLogger.logError("Failed to delete war from db", e);
        }

        return false;
    }

    @Override
    @NotNull
    protected Collection<ClaimedLand> getLandsForLoad() {
        Collection<ClaimedLand> lands = new ArrayList<>();

        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("lands") + ";");
            while (resultSet.next()) {
                try {
                    ClaimedLand land = readLand(resultSet);

                    // A null from the persister means the row was rejected without an exception;
                    // it is skipped and not marked as removed.
                    if (land == null) {
                        continue;
                    }

                    lands.add(land);
                } catch (Throwable e) {
                    // If reading the ulid column fails inside this catch, that exception escapes
                    // to the outer catch and ends the whole load with an IllegalStateException.
                    markRemoved(1, UlidValue.parse(resultSet.getString("ulid")));
                    LandsLogger.logError("Failed to get land from db.", e);
                }
            }
        } catch (Throwable e) {
            // Without the lands the load has failed (e.g. no connection): the caller of the load
            // decides whether players may join.
            throw new IllegalStateException("Failed to retrieve all lands from database.", e);
        }

        return lands;
    }

    @Override
    @NotNull
    protected Collection<NationImpl> getNationsForLoad() {
        Collection<NationImpl> nations = new ArrayList<>();

        try (Connection connection = getConnection()) {
            Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, tableNames.resultSetConcurrency);
            ResultSet resultSet = statement.executeQuery("SELECT * FROM " + getTableNameFor("nations") + ";");
            while (resultSet.next()) {
                NationImpl nation;

                try {
                    nation = readNation(resultSet);

                    if (nation == null) {
                        continue;
                    }
                } catch (DatabaseException e) {
                    UlidValue ulid = UlidValue.parse(resultSet.getString("ulid"));
                    logMessage("The capital of nation " + ulid + " does not exist anymore. Deleting nation.");

                    // The deletion is scheduled 50 ms later on an asynchronous task, where
                    // unloadArea borrows its own connection. It is scheduled only when
                    // ColumnUtil.isValidRow returns false for the row.
                    if (!ColumnUtil.isValidRow(resultSet)) {
                        LandsLogger.getScheduler().runTaskLaterAsynchronously(() -> unloadArea(ulid, -1), 50, TimeUnit.MILLISECONDS);
                    }

                    continue;
                }
                nations.add(nation);
            }
        } catch (Throwable e) {
            logError("Failed to retrieve all nations from database.", e);
        }

        return nations;
    }

    /**
     * Builds an active war from the current row. It returns null when either side's ulid no longer
     * resolves to a holder, and rethrows JSON or SQL errors unchecked for the caller to log.
     */
    private War readWar(ResultSet resultSet) {
        try {
            AbstractMemberHolder attacker = getHolder(UlidValue.parse(resultSet.getString("attacker")));
            AbstractMemberHolder defender = getHolder(UlidValue.parse(resultSet.getString("defender")));

            // A row whose holder is gone is logged through logInvalidRow and left in the table.
            if (attacker == null || defender == null) {
                LandsLogger.logInvalidRow(resultSet);
                return null;
            }

            Timestamp started = resultSet.getTimestamp("started_at");
            double tribute = resultSet.getDouble("tribute");
            // Each stats column must hold a JSON object; otherwise getAsJsonObject throws and the
            // row is rejected.
            ActiveWarStatsData attackerData = new ActiveWarStatsData(JsonParser.parseString(resultSet.getString("attacker_stats")).getAsJsonObject());
            ActiveWarStatsData defenderData = new ActiveWarStatsData(JsonParser.parseString(resultSet.getString("defender_stats")).getAsJsonObject());

            return new ActiveWar(attacker, defender, attackerData, defenderData, started, tribute);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final War findWar(@NotNull UlidValue attackerUlid, @NotNull UlidValue defenderUlid) {
        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("wars") + " WHERE attacker = '" + attackerUlid.toString() + "' AND  defender = '" + defenderUlid.toString() + "';");

            if (resultSet.next()) {
                try {
                    return readWar(resultSet);
                } catch (Throwable e) {
                    logError("Failed to get war from database.", e);
                }
            }

        } catch (Throwable e) {
            logError("Failed to get all wars from database.", e);
        }

        return null;
    }

    @Override
    @NotNull
    protected Collection<War> getWarsForLoad() {
        Collection<War> wars = new ArrayList<>();
        JsonParser parser = new JsonParser();

        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("wars") + ";");
            while (resultSet.next()) {
                try {
                    War war = readWar(resultSet);
                    if (war != null) {
                        wars.add(war);
                    }
                } catch (Throwable e) {
                    logError("Failed to get war from database.", e);
                }
            }
        } catch (Throwable e) {
            logError("Failed to get all wars from database.", e);
        }

        return wars;
    }

    @Override
    @Nullable
    public UnilateralWarDeclaration getWarDeclaration(@NotNull UlidValue attackerUlid, @NotNull UlidValue defenderUlid) {
        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("wars_declarations") + " WHERE attacker = '" + attackerUlid.toString() + "' AND defender = '" + defenderUlid.toString() + "';");

            if (resultSet.next()) {
                return readDeclaration(resultSet);
            }
        } catch (Throwable e) {
            LandsLogger.logError("Failed to get war declaration from db", e);
        }

        return null;
    }

    /**
     * The mutual column chooses between the two declaration classes. Both receive the same
     * attacker, defender, tribute, send time and preparation time.
     */
    private UnilateralWarDeclaration readDeclaration(ResultSet resultSet) throws SQLException {
        AbstractMemberHolder attacker = getHolder(UlidValue.parse(resultSet.getString("attacker")));
        AbstractMemberHolder defender = getHolder(UlidValue.parse(resultSet.getString("defender")));

        if (attacker == null || defender == null) {
            LandsLogger.logInvalidRow(resultSet);
            return null;
        }

        double tribute = resultSet.getDouble("tribute");
        Timestamp sentAt = resultSet.getTimestamp("sent_at");
        // JDBC getLong returns 0 for SQL NULL, so NULL, 0 and negative values all become a null
        // preparation time, while a stored 6000 stays 6000.
        @Nullable Long preparationTime = resultSet.getLong("preparation_time");
        if (preparationTime < 1) {
            preparationTime = null;
        }

        final UnilateralWarDeclaration declaration;

        if (resultSet.getBoolean("mutual")) {
            declaration = new MutualWarDeclaration(attacker, defender, tribute, sentAt, preparationTime);
        } else {
            declaration = new UnilateralWarDeclaration(attacker, defender, tribute, sentAt, preparationTime);
        }

        return declaration;
    }

    @Override
    @NotNull
    protected Collection<UnilateralWarDeclaration> getDeclarationsForLoad() {
        Collection<UnilateralWarDeclaration> declarations = new ArrayList<>();

        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("wars_declarations") + ";");
            while (resultSet.next()) {
                try {
                    UnilateralWarDeclaration declaration = readDeclaration(resultSet);
                    if (declaration != null) {
                        declarations.add(declaration);
                    }
                } catch (Throwable e) {
                    logError("Failed to get declaration from database.", e);
                }
            }
        } catch (Throwable e) {
            logError("Failed to get declarations from database.", e);
        }

        return declarations;
    }

    @Nullable
    private ClaimedLand readLand(ResultSet resultSet) {
        return ClaimedLand.PERSISTER.fromResult(new ResultRow(resultSet, LoadSource.DATABASE));
    }

    @Override
    @Nullable
    public ClaimedLand getLand(@NotNull UlidValue ulid, int worldId) {
        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("lands") + " WHERE ulid = '" + ulid.toString() + "';");

            if (resultSet.next()) {
                return readLand(resultSet);
            }
        } catch (Throwable e) {
            logError("Failed to get land from database: " + ulid.toString(), e);
            markRemoved(1, ulid);
        }

        return null;
    }

    /**
     * An unchecked marker with no message. getNationsForLoad and getNation catch it around
     * readNation and treat it as a nation whose capital land no longer exists.
     */
    public static class DatabaseException extends RuntimeException {
    }

    @Nullable
    private NationImpl readNation(ResultSet resultSet) {
        return NationImpl.PERSISTER.fromResult(new ResultRow(resultSet, LoadSource.DATABASE));
    }

    @Override
    public NationImpl getNation(@NotNull UlidValue nationUlid, int nationId) {
        boolean delete = true;

        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("nations") + " WHERE ulid = '" + nationUlid.toString() + "';");

            if (resultSet.next()) {
                try {
                    return readNation(resultSet);
                } catch (DatabaseException e) {
                    // Removal happens only when ColumnUtil.isValidRow rejects the row; otherwise
                    // the nation is simply not returned.
                    if (!ColumnUtil.isValidRow(resultSet)) {
                        logMessage("The capital of nation " + nationId + " does not exist anymore. Deleting nation.");
                        delete = false;
                    }
                }
            }

        } catch (Throwable e) {
            logError("Failed to get nation from database: " + nationId, e);
        }

        if (!delete) {
            unloadArea(nationUlid, nationId);
        }

        return null;
    }

    @Override
    public void saveCache(boolean update) {
        try (Connection connection = getConnection()) {
            String tableName = getTableNameFor("servers");
            String serverName = LandsLogger.getServer().getServerName();

            // With update set to true, an existing row is left untouched, so setupTables only
            // inserts the row when none exists yet. saveVersion passes false to overwrite the row.
            if (update) {
                ResultSet result = connection.createStatement().executeQuery("SELECT COUNT(1) FROM " + tableName + " WHERE server = '" + serverName + "';");

                if (result.next()) {
                    int amount = result.getInt(1);

                    if (amount > 0) {
                        return;
                    }
                }
            }

            // From here the row is always written, with six placeholders in this order: server,
            // version, previous version, last seen, timestamps and flags.
            PreparedStatement statement = connection.prepareStatement(serverSaveQuery.replace("{0}", tableName));
            statement.setString(1, serverName);

            String version = Lands.getPlugin().getDescription().getVersion();
            statement.setString(2, version);

            Object versionPrev = getSetting("version_prev");
            // When no version_prev setting is stored, the current version fills both version
            // columns, which satisfies their NOT NULL constraints.
            statement.setString(3, versionPrev == null ? version : versionPrev.toString());

            statement.setTimestamp(4, new Timestamp(System.currentTimeMillis()));

            // Each StampType contributes its name and current time; for example, a type named A
            // with time 1000 gives {"A":1000}.
            JsonObject timestamps = new JsonObject();
            for (StampType type : StampType.values()) {
                timestamps.addProperty(type.toString(), type.getTime());
            }

            statement.setString(5, timestamps.size() > 0 ? timestamps.toString() : null);

            // Flags are grouped by owning plugin; for example, a plugin P with flags a and b gives
            // {"P":["a","b"]}.
            Map<Plugin, List<Flag<?>>> flags = Lands.getPlugin().getFlagRegistry().getFlagsByPlugin(true);
            JsonObject pluginFlags = new JsonObject();

            if (!flags.isEmpty()) {
                for (Map.Entry<Plugin, List<Flag<?>>> entry : flags.entrySet()) {
                    JsonArray array = new JsonArray();
                    entry.getValue().forEach(flag -> array.add(flag.getName()));
                    pluginFlags.add(entry.getKey().getName(), array);
                }
            }

            // An empty map is stored as NULL, and reloadDatabase then leaves prevflags unset.
            statement.setString(6, pluginFlags.size() > 0 ? pluginFlags.toString() : null);
            statement.executeUpdate();
        } catch (Throwable e) {
            LandsLogger.logError("Failed to save general plugin data to database.", e);
        }
    }

    @Override
    public void reloadDatabase() {
        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("servers") + " WHERE server = '" + LandsLogger.getServer().getServerName() + "';");

            if (resultSet.next()) {
                setSetting("version", resultSet.getString("version"));
                String timestampsText = resultSet.getString("timestamps");

                if (timestampsText != null) {
                    new JsonParser().parse(timestampsText).getAsJsonObject().entrySet().forEach(entry -> {
                        StampType type;

                        try {
                            // Stored names that no longer match a StampType constant are ignored.
                            type = StampType.valueOf(entry.getKey());
                        } catch (IllegalArgumentException ignore) {
                            return;
                        }

                        type.setTime(entry.getValue().getAsLong());
                    });
                }

                String flagText = resultSet.getString("flags");

                if (flagText != null) {
                    JsonObject object = new JsonParser().parse(flagText).getAsJsonObject();

                    // The plugin grouping is dropped here, so {"P":["a"],"Q":["b"]} becomes the
                    // list [a, b].
                    List<String> flags = new ArrayList<>();

                    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                        entry.getValue().getAsJsonArray().forEach(element -> flags.add(element.getAsString()));
                    }

                    // This is set only when the column is not NULL, so a row stored without plugin
                    // flags leaves any earlier prevflags value unchanged.
                    setSetting("prevflags", flags);
                }
            } else {
                // A missing server row means a first run. prevflags then becomes every role and
                // natural flag currently registered, and the first-run information is sent.
                List<String> existing = new ArrayList<>();
                Lands.getPlugin().getFlagRegistry().getRoleFlags().forEach(flag -> existing.add(flag.getName()));
                Lands.getPlugin().getFlagRegistry().getNaturalFlags().forEach(flag -> existing.add(flag.getName()));
                setSetting("prevflags", existing);
                MessageUtils.sendFirstRunInfo();
            }
        } catch (Throwable e) {
            LandsLogger.logError("Failed to load general plugin data from database.", e);
        }
    }

    @Override
    protected LandWorldImpl createWorld(World world, LandsConfig.WorldHeight height) {
        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("worlds") + " WHERE server = '" + LandsLogger.getServer().getServerName() + "' AND uid = '" + world.getUID().toString() + "';");

            if (resultSet.next()) {
                FlagRegistryImpl registry = Lands.getPlugin().getFlagRegistry();
                JsonParser parser = new JsonParser();

                Set<RoleFlag> role = new HashSet<>();
                Set<NaturalFlag> natural = new HashSet<>();

                String flagsRole = resultSet.getString("flags_role");

                if (flagsRole != null) {
                    // Flags are restored by name, and names the registry no longer knows are
                    // dropped.
                    parser.parse(flagsRole).getAsJsonArray().forEach(element -> {
                        RoleFlag flag = registry.getRole(element.getAsString());
                        if (flag != null) {
                            role.add(flag);
                        }
                    });
                }

                String flagsNatural = resultSet.getString("flags_natural");

                if (flagsNatural != null) {
                    parser.parse(flagsNatural).getAsJsonArray().forEach(element -> {
                        NaturalFlag flag = registry.getNatural(element.getAsString());
                        if (flag != null) {
                            natural.add(flag);
                        }
                    });
                }

                // The stored ulid is reused, so the existing claim rows still point at this world.
                return new LandWorldImpl(UlidValue.parse(resultSet.getString("ulid")), world, role, natural, height);
            }
        } catch (Throwable e) {
            LandsLogger.logError("Failed to retrieve world misc data from storage.", e);
            return null;
        }

        // A new world gets a fresh ulid, the ACTION-category role flags that are not always
        // allowed in wilderness and whose update predicate accepts null, and every natural flag.
        // Nothing is written here; saveWorldAll stores the world.
        return new LandWorldImpl(UlidValue.newUlid(), world, new HashSet<>(Lands.getPlugin().getFlagRegistry().getRoleFlags(RoleFlagCategory.ACTION).stream().filter(flag -> !flag.isAlwaysAllowInWilderness() && flag.getUpdatePredicate().test(null)).collect(Collectors.toList())), new HashSet<>(Lands.getPlugin().getFlagRegistry().getNaturalFlags()), height);
    }

    @Override
    protected void loadRelations() {
        try (Connection connection = getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + getTableNameFor("relations") + ";");
            while (resultSet.next()) {
                try {
                    AbstractMemberHolder one = getHolder(UlidValue.parse(resultSet.getString("party_one")));
                    AbstractMemberHolder two = getHolder(UlidValue.parse(resultSet.getString("party_two")));

                    // A row naming a holder that is not loaded is logged and kept in the table.
                    if (one == null || two == null) {
                        LandsLogger.logInvalidRow(resultSet);
                        continue;
                    }

                    // The type is read as column 3 by position, which relies on the declared
                    // column order party_one, party_two, type.
                    if (resultSet.getString(3).equalsIgnoreCase("ALLY")) {
                        one.addAlly(two);
                        two.addAlly(one);
                    } else {
                        one.addEnemy(two);
                        two.addEnemy(one);
                    }
                } catch (Throwable e) {
                    LandsLogger.logError("Failed to load relation", e);
                }
            }
        } catch (Throwable e) {
            LandsLogger.logError("Failed to load relations", e);
        }
    }

    @Override
    @NotNull
    public RelationSnapshot getRelations(@NotNull AbstractMemberHolder holder) {
        Set<AbstractMemberHolder> allies = new HashSet<>();
        Set<AbstractMemberHolder> enemies = new HashSet<>();
        String ulid = holder.getUlid().toString();

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT party_one, party_two, type FROM " + getTableNameFor("relations") + " WHERE party_one = ? OR party_two = ?;")) {
            statement.setString(1, ulid);
            statement.setString(2, ulid);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // A row holds a relation once; the holder may be either party.
                    String one = resultSet.getString("party_one");
                    // Example: for holder A, the row (B, A, ALLY) gives other = B, which is added
                    // to the allies. Holders that no longer resolve are skipped.
                    AbstractMemberHolder other = getHolder(UlidValue.parse(ulid.equals(one) ? resultSet.getString("party_two") : one));

                    if (other == null) {
                        continue;
                    }

                    if (resultSet.getString("type").equalsIgnoreCase("ALLY")) {
                        allies.add(other);
                    } else {
                        enemies.add(other);
                    }
                }
            }
        } catch (Throwable e) {
            LandsLogger.logError("Failed to load relations of " + holder.getName(), e);
        }

        return new RelationSnapshot(allies, enemies);
    }

    /**
     * Binds seven values in this order: uuid, name, edit land ulid, invites JSON, limits JSON,
     * chat mode and flags JSON. The player is stamped as saved only after the update succeeds.
     */
    private void bindPlayer(PreparedStatement statement, LandPlayerBase player) {
        try {
            int i = 1;
            statement.setString(i++, player.getUID().toString());
            // Names are cut to 16 characters to fit the VARCHAR(16) name column.
            statement.setString(i++, ConfigUtil.truncate(player.getName(), 16));

            ClaimedLand editLand = player.getEditLandRef();
            // The edit land is stored only when its reference is set and the land is cached;
            // otherwise the column gets NULL.
            statement.setString(i++, editLand == null || !editLand.isCached() ? null : player.editLand.getUlid().toString());

            JsonArray array = player.invitesToJson();
            // Empty invites or limits are stored as NULL.
            statement.setString(i++, array.size() > 0 ? array.toString() : null);

            JsonObject limits = player.limitsToJson();
            statement.setString(i++, limits.size() > 0 ? limits.toString() : null);

            ChatMode chatMode = player.getChatMode();
            statement.setString(i++, chatMode == null ? null : chatMode.toString());
            // The flags text is bound as given, without the empty-to-NULL rule used for invites
            // and limits.
            statement.setString(i, player.getFlagsJson());

            statement.executeUpdate();
            player.setChangeSaveTime();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void savePlayerList(@NotNull Collection<LandPlayerBase> players) {
        try (Connection connection = getConnection()) {
            PreparedStatement statement = connection.prepareStatement(playerSaveQuery.replace("{0}", getTableNameFor("players")));
            players.forEach(rel -> {
                try {
                    bindPlayer(statement, rel);
                } catch (Throwable e) {
                    logError("Failed to save player to db: " + rel.getUID().toString(), e);
                }
            });
        } catch (Throwable e) {
            logError("Failed to save players to database", e);
        }
    }

    @Override
    protected void savePlayer(@NotNull LandPlayerBase relation) {
        try (Connection connection = getConnection()) {
            PreparedStatement statement = connection.prepareStatement(playerSaveQuery.replace("{0}", getTableNameFor("players")));
            bindPlayer(statement, relation);
        } catch (Throwable e) {
            logError("Failed to save player to database: " + relation.getUID().toString(), e);
        }
    }

    @Override
    public void saveWars(War... wars) {
        if (wars.length == 0) {
            return;
        }

        try (Connection connection = getConnection()) {
            PreparedStatement statement = connection.prepareStatement(warSaveQuery.replace("{0}", getTableNameFor("wars")));
            for (War war : wars) {
                // Each war binds six values: attacker ulid, defender ulid, start time, tribute,
                // and the two stats objects as JSON.
                statement.setString(1, war.getAttacker().getULID().toString());
                statement.setString(2, war.getDefender().getULID().toString());
                statement.setTimestamp(3, war.getStarted());
                statement.setDouble(4, war.getTribute());
                statement.setString(5, ActiveWarStatsData.toJson(war.getAttackerStats()).toString());
                statement.setString(6, ActiveWarStatsData.toJson(war.getDefenderStats()).toString());
                statement.executeUpdate();
            }
        } catch (Throwable e) {
            LandsLogger.logError("Failed to save wars", e);
        }
    }

    @Override
    public void saveDeclarations(UnilateralWarDeclaration... declarations) {
        if (declarations.length == 0) {
            return;
        }

        try (Connection connection = getConnection()) {
            PreparedStatement statement = connection.prepareStatement(declarationSaveQuery.replace("{0}", getTableNameFor("wars_declarations")));
            for (UnilateralWarDeclaration declaration : declarations) {
                statement.setString(1, declaration.getAttackerHolder().getUlid().toString());
                statement.setString(2, declaration.getDefenderHolder().getUlid().toString());
                statement.setDouble(3, declaration.getTribute());
                statement.setTimestamp(4, declaration.sentAt);
                statement.setBoolean(5, declaration.isMutual());
                // Binds attacker, defender, tribute, send time, mutual flag and preparation time;
                // readDeclaration reads these back by column name.
                statement.setLong(6, declaration.getPreparationTime());
                statement.executeUpdate();
            }
        } catch (Throwable e) {
            LandsLogger.logError("Failed to save declarations", e);
        }
    }

    @Override
    protected void saveWorldAll(@NotNull LandWorldImpl world) {
        try (Connection connection = getConnection()) {
            PreparedStatement statement = connection.prepareStatement(worldSaveQuery.replace("{0}", getTableNameFor("worlds")));
            statement.setString(1, world.getUlidKey().toString());
            statement.setString(2, LandsLogger.getServer().getServerName());
            statement.setString(3, world.getName());
            statement.setString(4, world.getWorldUid().toString());

            JsonArray naturalFlags = world.naturalFlagsToJson();
            statement.setString(5, naturalFlags.size() > 0 ? naturalFlags.toString() : null);

            JsonArray roleFlags = world.roleFlagsToJson();
            statement.setString(6, roleFlags.size() > 0 ? roleFlags.toString() : null);

            statement.executeUpdate();
        } catch (Throwable e) {
            LandsLogger.logError("Failed to save world: " + world.getName(), e);
        }
    }

    /**
     * Turns java.util.logging output off for these pool logger names, so their messages do not
     * reach the console. A failure here is only logged.
     */
    private void configureLogging() {
        try {
            Logger.getLogger("me.selsarel.lands.hikari.pool.PoolBase").setLevel(Level.OFF);
            Logger.getLogger("me.selsarel.lands.hikari.pool.HikariPool").setLevel(Level.OFF);
            Logger.getLogger("me.selsarel.lands.hikari.HikariDataSource").setLevel(Level.OFF);
            Logger.getLogger("me.selsarel.lands.hikari.HikariConfig").setLevel(Level.OFF);
            Logger.getLogger("me.selsarel.lands.hikari.util.DriverDataSource").setLevel(Level.OFF);
        } catch (Throwable e) {
            logError("Failed to configure logging.", e);
        }
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS with {table} replaced by the given table and the column
     * definition appended. An SQL error prints a console message and a stack trace instead of
     * propagating.
     */
    private void createTable(Statement statement, String name, String table) {
        try {
            statement.execute(buildQuery("CREATE TABLE IF NOT EXISTS {table} " + name, table, null, null));
        } catch (SQLException e) {
            Bukkit.getConsoleSender().sendMessage("[Lands] " + ChatColor.GRAY + "Failed to create table: " + table + ChatColor.RED + " PLEASE MAKE SURE YOUR SQL SERVER IS SETUP CORRECTLY. MORE INFO: https://docs.example/wiki/Database");
            e.printStackTrace();
        }
    }

    @Override
    @NotNull
    @SneakyThrows
    public final Connection getConnection() {
        return dataSource.getConnection();
    }

    /**
     * This and getTableName both delegate to tableNames, so the two are interchangeable.
     */
    private String getTableNameFor(String name) {
        return tableNames.getTableName(name);
    }

    @NotNull
    private String buildQuery(String table, String name, @Nullable String[] what, @Nullable String[] with) {
        String result = table.replace("{table}", name);

        if (what != null) {
            result = StringUtils.replaceEach(result, what, with);
        }

        return result;
    }

    @Override
    @NotNull
    public DatabaseConfig getTableNames() {
        return tableNames;
    }

    @Override
    @NotNull
    public String getTableName(@NotNull String original) {
        return tableNames.getTableName(original);
    }

    @Override
    public HikariDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(@NotNull HikariDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Map<String, String> getTableDefinitions() {
        Map<String, String> tables = new LinkedHashMap<>();

        tables.put("servers", "(" +
                "server VARCHAR(32) NOT NULL, " +
                "last_seen TIMESTAMP NOT NULL, " +
                "version TINYTEXT NOT NULL, " +
                "version_prev TINYTEXT NOT NULL, " +
                "timestamps TEXT, " +
                "flags TEXT, " +
                "PRIMARY KEY(server)" +
                ");");

        tables.put("worlds", "(" +
                "ulid CHAR(26) NOT NULL, " +
                "server VARCHAR(32) NOT NULL, " +
                "name TINYTEXT NOT NULL, " +
                "uid CHAR(36) NOT NULL, " +
                "flags_role TEXT, " +
                "flags_natural TEXT, " +
                "FOREIGN KEY(server) REFERENCES " + getTableName("servers") + "(server) ON DELETE CASCADE, " +
                "PRIMARY KEY(ulid)" +
                ");");

        tables.put("lands", "(" +
                "ulid CHAR(26) NOT NULL, " +
                "server VARCHAR(32) NOT NULL, " +
                "world CHAR(26) NOT NULL, " +
                "type TINYTEXT NOT NULL, " +
                "category TINYTEXT, " +
                "name TINYTEXT NOT NULL, " +
                "nation CHAR(26), " +
                "area MEDIUMTEXT NOT NULL, " +
                "members TEXT NOT NULL, " +
                "created_at TIMESTAMP NOT NULL, " +
                "balance FLOAT NOT NULL DEFAULT 0, " +
                "title VARCHAR(" + NameRules.MAX_TITLE_LENGTH + "), " +
                "spawn TEXT, " +
                "inbox TEXT, " +
                "limits TEXT, " +
                "shield BIGINT NOT NULL DEFAULT 0, " +
                "stats TEXT, " +
                "icon TEXT, " +
                "storage LONGTEXT, " +
                "level SMALLINT NOT NULL, " +
                "FOREIGN KEY(server) REFERENCES " + getTableName("servers") + "(server) ON DELETE CASCADE, " +
                "FOREIGN KEY(world) REFERENCES " + getTableName("worlds") + "(ulid) ON DELETE NO ACTION, " +
                "PRIMARY KEY(ulid)" +
                ");");

        // Holds one row per land per world; the composite primary key is what lets getContainer
        // expect a single result.
        tables.put("lands_claims", "(" +
                "land CHAR(26) NOT NULL, " +
                "world CHAR(26) NOT NULL, " +
                "chunks LONGTEXT, " +
                "chunks_amount MEDIUMINT UNSIGNED, " +
                "areas LONGTEXT, " +
                "areas_amount MEDIUMINT UNSIGNED, " +
                "blocks LONGTEXT, " +
                "FOREIGN KEY(land) REFERENCES " + getTableNameFor("lands") + "(ulid) ON DELETE CASCADE, " +
                "FOREIGN KEY(world) REFERENCES " + getTableNameFor("worlds") + "(ulid) ON DELETE CASCADE, " +
                "PRIMARY KEY(land, world)" +
                ");");

        // The nation, relation and war tables are defined only when their features are enabled, so
        // setupTables skips them otherwise. The lands table keeps its nation column either way.
        if (NationConfig.getInstance().isEnabled()) {
            tables.put("nations", "(" +
                    "ulid CHAR(26) NOT NULL, " +
                    "server VARCHAR(32) NOT NULL, " +
                    "name TINYTEXT NOT NULL, " +
                    "capital CHAR(26) NOT NULL, " +
                    "created_at TIMESTAMP NOT NULL, " +
                    "taxes float NOT NULL DEFAULT 0, " +
                    "inbox TEXT, " +
                    "shield BIGINT NOT NULL DEFAULT 0, " +
                    "stats TEXT, " +
                    "effects TEXT, " +
                    "FOREIGN KEY(server) REFERENCES " + getTableName("servers") + "(server) ON DELETE CASCADE, " +
                    "FOREIGN KEY(capital) REFERENCES " + getTableNameFor("lands") + "(ulid) ON DELETE CASCADE, " +
                    "PRIMARY KEY(ulid)" +
                    ");");
        }

        //RELATIONS
        if (LandsConfig.getInstance().areRelationsEnabled()) {
            // party_one and party_two form the key, and writes go through sortKeys, so each pair
            // has one row.
            tables.put("relations", "(" +
                    "party_one CHAR(26) NOT NULL, " +
                    "party_two CHAR(26) NOT NULL, " +
                    "type TINYTEXT NOT NULL, " +
                    "PRIMARY KEY(party_one, party_two)" +
                    ");");
        }

        //TABLE FOR PLAYERS
        tables.put("players", "(" +
                "uuid CHAR(36) NOT NULL, " +
                "name VARCHAR(16) NOT NULL, " +
                "edit_land CHAR(26), " +
                "invites TEXT, " +
                "limits TEXT, " +
                "chatmode TINYTEXT, " +
                "flags TEXT, " +
                "FOREIGN KEY(edit_land) REFERENCES " + getTableNameFor("lands") + "(ulid) ON DELETE SET NULL, " +
                "PRIMARY KEY(uuid)" +
                ");");

        // Attacker and defender form the primary key, so there is at most one war and one
        // declaration per ordered pair. (A, B) and (B, A) are separate rows.
        if (Config.getInstance().isEnabled()) {
            tables.put("wars_declarations", "(" +
                    "attacker CHAR(26) NOT NULL, " +
                    "defender CHAR(26) NOT NULL, " +
                    "tribute float NOT NULL DEFAULT 0, " +
                    "sent_at TIMESTAMP NOT NULL, " +
                    "mutual BIT NOT NULL DEFAULT 0, " +
                    "preparation_time BIGINT, " +
                    "PRIMARY KEY(attacker, defender)" +
                    ");");

            tables.put("wars", "(" +
                    "attacker CHAR(26) NOT NULL, " +
                    "defender CHAR(26) NOT NULL, " +
                    "started_at TIMESTAMP NOT NULL, " +
                    "tribute float NOT NULL DEFAULT 0, " +
                    "attacker_stats TEXT NOT NULL, " +
                    "defender_stats TEXT NOT NULL, " +
                    "PRIMARY KEY(attacker, defender)" +
                    ");");
        }

        return tables;
    }

    /**
     * After an update or downgrade the tables are brought up to the current layout and the
     * server row records the versions.
     */
    @Override
    public void onVersionChange(String previous) {
        setupTables();
        saveVersion(Lands.getPlugin().getDescription().getVersion(), previous);
    }

    @Override
    protected void saveVersion(String version, String previous) {
        setSetting("version", version);
        setSetting("version_prev", previous == null ? version : previous);
        saveCache(false);
    }

    @NotNull
    public static LandsDataManager createDatabase() {
        LandsConfig config = LandsConfig.getInstance();

        if (config.getBoolean("database.mysql-v2.enabled")) {
            return new MySqlDatabase();
        } else if (config.getBoolean("database.sqlite-v2")) {
            return new SqliteDatabase();
        } else if (config.getBoolean("database.mysql.enabled")) {
            return new LegacyMysqlDatabase();
        } else {
            if (new File(Lands.getPlugin().getDataFolder().getAbsoluteFile() + File.separator + "Data" + File.separator + "database.db").exists()) {
                return new LegacySqliteDatabase();
            } else {
                return new SqliteDatabase();
            }
        }
    }

    public static void warnIfOutdated(LandsDataManager database) {
        // For a legacy store, schedules an asynchronous console warning that starts at once and
        // repeats every 30 seconds. Other stores get no warning.
        if (database instanceof LegacySqlDatabase) { //send warn
            LandsLogger.getScheduler().runTaskTimerAsynchronously(() -> {
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[Lands] You're still using an outdated SQL database schema. Please migrate to a new database schema, by following these instructions: https://docs.example/wiki/Database#" + database.getSettings().toString());
            }, 0, 30, TimeUnit.SECONDS);
        }
    }

    @Override
    public CompletableFuture<Boolean> updatePlayerNames(@NotNull Collection<KeyValuePair<UUID, String>> names) {
        if (names.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }

        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = getConnection()) {
                // One statement is prepared and reused; a failing row is logged and the loop moves
                // on to the next name.
                PreparedStatement statement = connection.prepareStatement("UPDATE " + getTableName("players") + " SET name = ? WHERE uuid = ?;");
                names.forEach(pair -> {
                    try {
                        statement.setString(1, pair.getValue());
                        statement.setString(2, pair.getKey().toString());
                        statement.executeUpdate();
                    } catch (SQLException e) {
                        LandsLogger.logError("Failed to update player name to db", e);
                    }
                });
            } catch (Throwable e) {
                LandsLogger.logError("Failed to save player names", e);
            }
            return true;
        });
    }

    @Override
    public final void setupTables() {
        LandsLogger.logInfo("Setting up tables...");

        try (Connection connection = getConnection()) {
            for (Map.Entry<String, String> entry : getTableDefinitions().entrySet()) {
                // Each key goes through the table-name lookup, and its value is appended as the
                // column list.
                connection.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS " + getTableName(entry.getKey()) + " " + entry.getValue());
            }

            ColumnUtil.addColumn(getTableNameFor("worlds"), "name VARCHAR(255) NOT NULL DEFAULT 'undefined';", connection.createStatement());
            ColumnUtil.addColumn(getTableName("players"), "name VARCHAR(16) NOT NULL DEFAULT 'unresolved'", connection.createStatement());
        } catch (SQLException e) {
            LandsLogger.logError("Failed to setup SQL tables.", e);
        }

        // This runs even when table setup failed. saveCache logs its own errors, so a missing
        // servers table does not stop connect.
        saveCache(true);

        try (Connection connection = getConnection()) {
            try {
                // The metadata is read only for the log line, and a failure here is logged without
                // affecting setup.
                DatabaseMetaData metaData = connection.getMetaData();
                String databaseProductName = metaData.getDatabaseProductName();
                logger.info("Your SQL DBMS version: " + metaData.getDatabaseProductVersion() + " (" + databaseProductName + ") Wiki: https://docs.example/wiki/Database");
            } catch (Throwable e) {
                LandsLogger.logError("Failed to check for outdated MySQL server version.", e);
            }
        } catch (Throwable e) {
            logError("Failed to setup tables in database.", e);
        }

    }

    // Rethrows the given throwable unchanged, without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast means the throwable is thrown as it is. Declaring a RuntimeException
        // return type lets callers write "throw sneakyThrow(t)", so the compiler sees that the
        // branch ends.
        throw (T) thrown;
    }
}
