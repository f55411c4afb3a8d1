package me.selsarel.lands.framework.database.sql;

import java.sql.ResultSet;

import me.selsarel.lands.util.EventUtils.DatabaseType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Connection settings of an SQL storage and the prefix of its table names. The address, port,
 * database, user and password are used by MySQL only; SQLite keeps its data in a file.
 */
public class DatabaseConfig {

    public final DatabaseType type;
    public final String address;
    public final String port;
    public final String database;
    public final String username;
    public final String password;
    public final String tablePrefix;
    /**
     * Concurrency of the result sets read while loading. Both drivers are read with read-only
     * result sets.
     */
    public final int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;

    public DatabaseConfig(@NotNull DatabaseType type, @Nullable String address, @Nullable String port,
                          @Nullable String database, @Nullable String username, @Nullable String password,
                          @Nullable String tablePrefix) {
        this.type = type;
        this.address = address == null || address.isEmpty() ? "localhost" : address;
        this.port = port == null || port.isEmpty() ? "3306" : port;
        this.database = database == null ? "" : database;
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        this.tablePrefix = tablePrefix == null ? "" : tablePrefix;
    }

    @NotNull
    public DatabaseType getType() {
        return type;
    }

    /**
     * The table name with the configured prefix, e.g. prefix "lands_" and "worlds" give
     * "lands_worlds".
     */
    @NotNull
    public String getTableName(@NotNull String name) {
        return tablePrefix + name;
    }
}
