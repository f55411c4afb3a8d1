package me.selsarel.lands.framework.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.selsarel.lands.api.applicationframework.cache.NodeType;
import me.selsarel.lands.framework.player.LandPlayerData;
import me.selsarel.lands.framework.database.handler.Handler;
import me.selsarel.lands.framework.database.sql.DatabaseConfig;
import me.selsarel.lands.framework.player.AreaFilter;
import me.selsarel.lands.util.EventUtils.DatabaseType;
import me.selsarel.lands.util.KeyValuePair;
import me.selsarel.lands.util.UlidValue;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of a plugin storage: where it keeps its files, whether it is open, the cache of known
 * players (name, server and connection state, kept in players.json), and the holders that were
 * removed while the storage is open. Storages that are not SQL keep the SQL members' defaults.
 */
public abstract class AbstractDatabase {

    private static final String PLAYER_CACHE_FILE = "players.json";

    protected final Plugin plugin;
    protected final Server server;
    /**
     * Folder of the storage files: "Data" inside the plugin's data folder.
     */
    protected final String dataFolder;
    private final Map<UUID, LandPlayerData> playerCache = new ConcurrentHashMap<>();
    /**
     * Holders removed while the storage was open, by holder type.
     */
    private final Map<Integer, Set<UlidValue>> removed = new ConcurrentHashMap<>();
    private volatile boolean closed = true;

    protected AbstractDatabase(@NotNull Plugin plugin) {
        this.plugin = plugin;
        this.server = plugin.getServer();
        this.dataFolder = plugin.getDataFolder().getAbsolutePath() + File.separator + "Data";
    }

    // storage type

    @NotNull
    public abstract DatabaseType getSettings();

    @NotNull
    public final DatabaseType getType() {
        return getSettings();
    }

    // life cycle

    public boolean isClosed() {
        return closed;
    }

    /**
     * Opening the storage reads the player cache and runs {@link #onInit()}.
     */
    public void setClosed(boolean closed) {
        boolean opening = this.closed && !closed;
        this.closed = closed;

        if (opening) {
            loadPlayerCache();
            onInit();
        }
    }

    /**
     * Runs when the storage is opened.
     */
    public void onInit() {
    }

    /**
     * Opens the connection to the storage.
     */
    public abstract void connect();

    /**
     * Marks the storage closed. Subclasses save their data and then call
     * {@link #onStorageClosed()}.
     */
    public void closeStorage() {
        this.closed = true;
    }

    /**
     * Runs after everything has been saved on close: the removal marks are dropped and the
     * handler, if any, is told.
     */
    protected void onStorageClosed() {
        removed.clear();
        Handler handler = getHandler();

        if (handler != null) {
            handler.onClose(this);
        }
    }

    @Nullable
    protected abstract Handler getHandler();

    // removed holders

    public void markRemoved(int type, @NotNull UlidValue ulid) {
        removed.computeIfAbsent(type, k -> ConcurrentHashMap.newKeySet()).add(ulid);
    }

    public boolean isRecentlyRemoved(int type, @NotNull UlidValue ulid) {
        Set<UlidValue> set = removed.get(type);
        return set != null && set.contains(ulid);
    }

    // players

    @Nullable
    public abstract AreaFilter findPlayerData(UUID uuid);

    @NotNull
    public abstract AreaFilter getPlayerInfo(Player player);

    @NotNull
    public abstract AreaFilter getPlayerInfo(UUID uuid);

    public abstract Collection<? extends AreaFilter> getPlayerInfos();

    public abstract CompletableFuture<? extends AreaFilter> loadPlayer(@NotNull Player player, @NotNull NodeType source);

    public abstract void onPlayerQuit(@NotNull UUID uuid, @NotNull NodeType source);

    public abstract LandPlayerData newPlayerData(UUID uuid, String name, @Nullable String server, boolean online);

    public abstract LandPlayerData newPlayerData(JsonObject object);

    /**
     * Every known player with the name stored for them, "unresolved" where none is known.
     */
    protected abstract Collection<KeyValuePair<UUID, String>> getUnresolvedNames();

    public abstract CompletableFuture<Boolean> updatePlayerNames(@NotNull Collection<KeyValuePair<UUID, String>> names);

    @Nullable
    public LandPlayerData getCachedPlayer(@NotNull UUID uuid) {
        return playerCache.get(uuid);
    }

    protected void loadPlayerCache() {
        File file = new File(dataFolder, PLAYER_CACHE_FILE);

        if (!file.exists()) {
            return;
        }

        try (Reader reader = new FileReader(file)) {
            JsonElement root = JsonParser.parseReader(reader);

            if (!root.isJsonArray()) {
                return;
            }

            for (JsonElement element : root.getAsJsonArray()) {
                try {
                    LandPlayerData data = newPlayerData(element.getAsJsonObject());
                    playerCache.put(data.getUniqueId(), data);
                } catch (Throwable e) {
                    logError("Skipping invalid player cache entry: " + element, e);
                }
            }
        } catch (Throwable e) {
            logError("Failed to load player cache.", e);
        }
    }

    /**
     * Writes the player cache to players.json in the data folder.
     */
    protected void savePlayerCache() {
        JsonArray array = new JsonArray();
        Map<UUID, LandPlayerData> copy = new LinkedHashMap<>(playerCache);
        copy.values().forEach(data -> array.add(data.toJson()));

        File folder = new File(dataFolder);
        folder.mkdirs();

        try (Writer writer = new FileWriter(new File(folder, PLAYER_CACHE_FILE))) {
            writer.write(array.toString());
        } catch (Throwable e) {
            logError("Failed to save player cache.", e);
        }
    }

    // SQL members; storages without SQL keep these defaults

    @NotNull
    public Connection getConnection() throws SQLException {
        throw new SQLException(getSettings() + " storage has no SQL connection.");
    }

    @Nullable
    public HikariDataSource getDataSource() {
        return null;
    }

    public void setDataSource(@NotNull HikariDataSource dataSource) {
        throw new UnsupportedOperationException(getSettings() + " storage has no SQL data source.");
    }

    public void closeDataSource() {
    }

    @Nullable
    public DatabaseConfig getTableNames() {
        return null;
    }

    @NotNull
    public String getTableName(@NotNull String original) {
        return original;
    }

    /**
     * Table name mapped to its column definitions, in creation order. Empty without SQL.
     */
    public Map<String, String> getTableDefinitions() {
        return Collections.emptyMap();
    }

    /**
     * Creates the missing tables. Storages without SQL have none.
     */
    public void setupTables() {
    }

    /**
     * Drops a column of a table. Storages without SQL have none.
     */
    protected void deleteColumn(String tableName, String column) {
    }

    // logging

    protected void logMessage(String message) {
        plugin.getLogger().info(message);
    }

    protected void logError(String message, Throwable error) {
        plugin.getLogger().log(Level.SEVERE, message, error);
    }
}
