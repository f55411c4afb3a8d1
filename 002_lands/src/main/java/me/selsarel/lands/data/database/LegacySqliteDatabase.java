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

    /**
     * Worlds, lands, containers and nations of this layout have a ulid column (and nations a
     * capital_ulid), which the upsert queries leave out; these statements take the columns in the
     * order LegacySqlDatabase binds them.
     */
    private LegacySqliteDatabase(@NotNull UpsertQueries queries) {
        super("INSERT INTO {0} (uid, ulid, roleflags, naturalflags) VALUES(?, ?, ?, ?) ON CONFLICT(uid) DO UPDATE SET ulid = excluded.ulid, roleflags = excluded.roleflags, naturalflags = excluded.naturalflags;",
                queries.getRelationQuery(), queries.getServerQuery(),
                "INSERT INTO {0} (id, ulid, world, type, name, area, members, created, balance, title, spawn, inbox, vs, shield, stats, category, icon, storage, level) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET ulid = excluded.ulid, type = excluded.type, name = excluded.name, area = excluded.area, members = excluded.members, balance = excluded.balance, title = excluded.title, spawn = excluded.spawn, inbox = excluded.inbox, vs = excluded.vs, shield = excluded.shield, stats = excluded.stats, category = excluded.category, icon = excluded.icon, storage = excluded.storage, level = excluded.level;",
                "INSERT INTO {0} (id, ulid, chunks, areas, blocks) VALUES (?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET ulid = excluded.ulid, chunks = excluded.chunks, areas = excluded.areas, blocks = excluded.blocks;",
                "INSERT INTO {0} (id, ulid, created, name, capital, capital_ulid, taxes, lands, inbox, shield, stats, effects) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET ulid = excluded.ulid, name = excluded.name, capital = excluded.capital, capital_ulid = excluded.capital_ulid, taxes = excluded.taxes, lands = excluded.lands, inbox = excluded.inbox, shield = excluded.shield, stats = excluded.stats, effects = excluded.effects;",
                queries.getPlayerQuery());
    }

    @Override
    @NotNull
    public DatabaseType getSettings() {
        return DatabaseType.SQLITE;
    }
}
