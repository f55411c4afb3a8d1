package me.selsarel.lands.util.EventUtils;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of storage the plugin keeps its data in, and the SQL dialect of the open SQL storage.
 */
public enum DatabaseType {
    SQLITE,
    MYSQL,
    JSON;

    /**
     * Dialect of the SQL storage in use; the upsert queries of the dialect set it when they are
     * built.
     */
    private static volatile Dialect dialect = Dialect.SQLITE;

    @NotNull
    public static Dialect getDialect() {
        return dialect;
    }

    public static void setDialect(@NotNull Dialect dialect) {
        DatabaseType.dialect = dialect;
    }

    /**
     * SQL syntax family. SQLite and MySQL differ in how an existing row is updated by an insert
     * and in the column definitions they accept.
     */
    public enum Dialect {
        SQLITE,
        MYSQL
    }
}
