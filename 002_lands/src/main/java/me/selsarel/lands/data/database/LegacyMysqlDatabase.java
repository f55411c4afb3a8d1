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

    /**
     * Worlds, lands, containers and nations of this layout have a ulid column (and nations a
     * capital_ulid), which the upsert queries leave out; these statements take the columns in the
     * order LegacySqlDatabase binds them.
     */
    private LegacyMysqlDatabase(@NotNull UpsertQueries queries) {
        super("INSERT INTO {0} (uid, ulid, roleflags, naturalflags) VALUES(?, ?, ?, ?) ON DUPLICATE KEY UPDATE ulid = VALUES(ulid), roleflags = VALUES(roleflags), naturalflags = VALUES(naturalflags);",
                queries.getRelationQuery(), queries.getServerQuery(),
                "INSERT INTO {0} (id, ulid, world, type, name, area, members, created, balance, title, spawn, inbox, vs, shield, stats, category, icon, storage, level) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE ulid = VALUES(ulid), type = VALUES(type), name = VALUES(name), area = VALUES(area), members = VALUES(members), balance = VALUES(balance), title = VALUES(title), spawn = VALUES(spawn), inbox = VALUES(inbox), vs = VALUES(vs), shield = VALUES(shield), stats = VALUES(stats), category = VALUES(category), icon = VALUES(icon), storage = VALUES(storage), level = VALUES(level);",
                "INSERT INTO {0} (id, ulid, chunks, areas, blocks) VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE ulid = VALUES(ulid), chunks = VALUES(chunks), areas = VALUES(areas), blocks = VALUES(blocks);",
                "INSERT INTO {0} (id, ulid, created, name, capital, capital_ulid, taxes, lands, inbox, shield, stats, effects) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE ulid = VALUES(ulid), name = VALUES(name), capital = VALUES(capital), capital_ulid = VALUES(capital_ulid), taxes = VALUES(taxes), lands = VALUES(lands), inbox = VALUES(inbox), shield = VALUES(shield), stats = VALUES(stats), effects = VALUES(effects);",
                queries.getPlayerQuery());
    }

    @Override
    @NotNull
    public DatabaseType getSettings() {
        return DatabaseType.MYSQL;
    }
}
