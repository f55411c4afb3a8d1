package me.selsarel.lands.data.database;

import me.selsarel.lands.database.SqliteUpsertQueries;
import me.selsarel.lands.database.UpsertQueries;
import me.selsarel.lands.util.EventUtils.DatabaseType;

import org.jetbrains.annotations.NotNull;

/**
 * The storage of the first SQL table layout in the SQLite file Data/database.db. It is chosen
 * only while that file exists and no storage of the current layout is enabled, so that such data
 * can still be used and migrated.
 */
public class LegacySqliteDatabase extends LegacySqlDatabase {

    public LegacySqliteDatabase() {
        this(new SqliteUpsertQueries());
    }

    private LegacySqliteDatabase(@NotNull UpsertQueries queries) {
        super(queries.getWorldQuery(), queries.getRelationQuery(), queries.getServerQuery(), queries.getLandQuery(),
                queries.getContainerQuery(), queries.getNationQuery(), queries.getPlayerQuery());
    }

    @Override
    @NotNull
    public DatabaseType getSettings() {
        return DatabaseType.SQLITE;
    }
}
