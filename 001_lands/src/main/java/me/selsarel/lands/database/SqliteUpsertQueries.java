/*
 * Supplies the SQLite form of the same upsert statements as the MySQL set, in the same order and
 * with the same columns, so both dialects write identical rows. Each one uses ON CONFLICT(target)
 * DO UPDATE, where excluded.column is the value the rejected insert carried. Building an instance
 * reports the SQLite dialect to DatabaseType.
 */
package me.selsarel.lands.database;

import me.selsarel.lands.util.EventUtils.DatabaseType;

public class SqliteUpsertQueries extends UpsertQueries {

    public SqliteUpsertQueries() {
        // SQLite accepts a conflict target only if it matches a primary key or unique index, so
        // each table needs one on uid, on the (holders_a, holders_b) pair, or on id. For a
        // relation row, inserting a pair that already exists just replaces its type.
        super(
                1007,
                "INSERT INTO {0} (uid, roleflags, naturalflags) VALUES(?, ?, ?) ON CONFLICT(uid) DO UPDATE SET roleflags = excluded.roleflags, naturalflags = excluded.naturalflags;",
                "INSERT INTO {0} (holders_a, holders_b, type) VALUES(?, ?, ?) ON CONFLICT(holders_a, holders_b) DO UPDATE SET type = excluded.type;",
                "INSERT INTO {0} (id, version, version_prev, stamps, flags) VALUES(?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET version = excluded.version, version_prev = excluded.version_prev, stamps = excluded.stamps, flags = excluded.flags;",
                "INSERT INTO {0} (id, world, type, name, area, members, created, balance, title, spawn, inbox, vs, shield, stats, category, icon, storage, level) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET type = excluded.type, name = excluded.name, area = excluded.area, members = excluded.members, balance = excluded.balance, title = excluded.title, spawn = excluded.spawn, inbox = excluded.inbox, vs = excluded.vs, shield = excluded.shield, stats = excluded.stats, category = excluded.category, icon = excluded.icon, storage = excluded.storage, level = excluded.level;",
                "INSERT INTO {0} (id, chunks, areas, blocks) VALUES (?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET chunks = excluded.chunks, areas = excluded.areas, blocks = excluded.blocks;",
                "INSERT INTO {0} (id, created, name, capital, taxes, lands, inbox, shield, stats, effects) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET name = excluded.name, capital = excluded.capital, taxes = excluded.taxes, lands = excluded.lands, inbox = excluded.inbox, shield = excluded.shield, stats = excluded.stats, effects = excluded.effects;",
                "INSERT INTO {0} (id, lands, edit, invites, vs, flags) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET lands = excluded.lands, edit = excluded.edit, invites = excluded.invites, vs = excluded.vs, flags = excluded.flags;"
        );
        // Called after super(...), so the statements exist before the dialect is reported.
        DatabaseType.setDialect(getDialect());
    }

    @Override
    public DatabaseType.Dialect getDialect() {
        return DatabaseType.Dialect.SQLITE;
    }
}
