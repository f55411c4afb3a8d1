package me.selsarel.lands.data.database;

import me.selsarel.lands.database.MySqlUpsertQueries;
import me.selsarel.lands.database.UpsertQueries;
import me.selsarel.lands.util.EventUtils.DatabaseType;

import org.jetbrains.annotations.NotNull;

/**
 * The storage of the first SQL table layout in a MySQL database, connected with the settings
 * under "database.mysql" in config.yml.
 */
public class LegacyMysqlDatabase extends LegacySqlDatabase {

    public LegacyMysqlDatabase() {
        this(new MySqlUpsertQueries());
    }

    private LegacyMysqlDatabase(@NotNull UpsertQueries queries) {
        super(queries.getWorldQuery(), queries.getRelationQuery(), queries.getServerQuery(), queries.getLandQuery(),
                queries.getContainerQuery(), queries.getNationQuery(), queries.getPlayerQuery());
    }

    @Override
    @NotNull
    public DatabaseType getSettings() {
        return DatabaseType.MYSQL;
    }
}
