package me.selsarel.lands.framework.database.sql;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import me.selsarel.lands.Lands;
import me.selsarel.lands.util.EventUtils.DatabaseType;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for the SQL storages: the connection pool, row checks and columns added to tables that
 * were created by an older version.
 */
public final class ColumnUtil {

    private ColumnUtil() {
    }

    /**
     * The folder the SQLite files are kept in: "Data" inside the plugin's data folder.
     */
    @NotNull
    public static File getDataFolder() {
        return new File(Lands.getPlugin().getDataFolder(), "Data");
    }

    /**
     * Opens the connection pool. SQLite uses the file {@code name}.db in the data folder; MySQL
     * connects to address:port/database with the configured user and password.
     */
    @NotNull
    public static HikariDataSource createDataSource(@NotNull DatabaseConfig config, @NotNull String name) {
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("lands-" + name);

        if (config.getType() == DatabaseType.MYSQL) {
            DatabaseType.setDialect(DatabaseType.Dialect.MYSQL);
            hikari.setDriverClassName("org.mariadb.jdbc.Driver");
            hikari.setJdbcUrl("jdbc:mariadb://" + config.address + ":" + config.port + "/" + config.database);
            hikari.setUsername(config.username);
            hikari.setPassword(config.password);
            hikari.setMaximumPoolSize(10);
        } else {
            DatabaseType.setDialect(DatabaseType.Dialect.SQLITE);
            File folder = getDataFolder();
            folder.mkdirs();
            hikari.setDriverClassName("org.sqlite.JDBC");
            hikari.setJdbcUrl("jdbc:sqlite:" + new File(folder, name + ".db").getAbsolutePath());
            // Writers wait for each other instead of failing at once; WAL lets reads run beside a
            // write.
            hikari.addDataSourceProperty("busy_timeout", "10000");
            hikari.addDataSourceProperty("journal_mode", "WAL");
            hikari.setMaximumPoolSize(4);
        }

        hikari.setConnectionTimeout(30000L);
        return new HikariDataSource(hikari);
    }

    /**
     * True when the result set stands on a row whose first column, the row key, has a value.
     */
    public static boolean isValidRow(@NotNull ResultSet resultSet) {
        try {
            return !resultSet.isClosed() && resultSet.getRow() > 0 && resultSet.getString(1) != null;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Adds the column described by {@code definition} (its name followed by its type, e.g.
     * "name VARCHAR(16) NOT NULL DEFAULT 'x'") to the table, unless the table already has it.
     *
     * @return true if the column was added
     */
    public static boolean addColumn(@NotNull String table, @NotNull String definition, @NotNull Statement statement) throws SQLException {
        String def = definition.trim();

        if (def.endsWith(";")) {
            def = def.substring(0, def.length() - 1).trim();
        }

        String column = def.split("\\s+", 2)[0];

        if (hasColumn(statement.getConnection(), table, column)) {
            return false;
        }

        statement.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + def + ";");
        return true;
    }

    public static boolean hasColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();

        for (String name : new String[]{table, table.toLowerCase(Locale.ROOT), table.toUpperCase(Locale.ROOT)}) {
            try (ResultSet columns = meta.getColumns(connection.getCatalog(), null, name, null)) {
                while (columns.next()) {
                    if (column.equalsIgnoreCase(columns.getString("COLUMN_NAME"))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Changes the definition of a column in MySQL, e.g. "name VARCHAR(64) NOT NULL".
     */
    public static void modifyColumn(@NotNull String table, @NotNull String definition, @NotNull Statement statement) throws SQLException {
        statement.executeUpdate("ALTER TABLE " + table + " MODIFY COLUMN " + definition + ";");
    }

    /**
     * Drops the column from the table, if the table has it.
     *
     * @return true if the column was dropped
     */
    public static boolean dropColumn(@NotNull String table, @NotNull String column, @NotNull Statement statement) throws SQLException {
        if (!hasColumn(statement.getConnection(), table, column)) {
            return false;
        }

        statement.executeUpdate("ALTER TABLE " + table + " DROP COLUMN " + column + ";");
        return true;
    }

    public static boolean tableExists(@NotNull Connection connection, @NotNull String table) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();

        for (String name : new String[]{table, table.toLowerCase(Locale.ROOT), table.toUpperCase(Locale.ROOT)}) {
            try (ResultSet tables = meta.getTables(connection.getCatalog(), null, name, new String[]{"TABLE"})) {
                if (tables.next()) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void dropTable(@NotNull String table, @NotNull Statement statement) throws SQLException {
        statement.executeUpdate("DROP TABLE IF EXISTS " + table + ";");
    }

    /**
     * Deletes the row the result set stands on, where the result set is updatable.
     *
     * @return true if the row was deleted; false for a read-only result set or a driver that
     * can't delete through it
     */
    public static boolean deleteRow(@NotNull ResultSet resultSet) {
        try {
            if (resultSet.getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
                return false;
            }

            resultSet.deleteRow();
            return true;
        } catch (SQLException | UnsupportedOperationException e) {
            return false;
        }
    }
}
