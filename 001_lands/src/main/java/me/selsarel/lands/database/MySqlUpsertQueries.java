/*
 * Supplies the MySQL form of each upsert statement to UpsertQueries. Every statement inserts a
 * row, and when that insert hits an existing primary or unique key it overwrites the listed
 * columns through VALUES(column), which yields the value the failed insert carried. The table name
 * goes where {0} stands. Building an instance also reports the MySQL dialect to DatabaseType, so
 * which subclass gets constructed decides the dialect recorded there.
 */
package me.selsarel.lands.database;

import me.selsarel.lands.util.EventUtils.DatabaseType;

public class MySqlUpsertQueries extends UpsertQueries {

    public MySqlUpsertQueries() {
        // The statements are passed by position, so their order must match the SqliteUpsertQueries
        // call. Columns left out of an UPDATE list keep their stored value on conflict: re-saving
        // a land row rewrites name and balance but leaves id, world and created as first written.
        super(
                1008,
                "INSERT INTO {0} (uid, roleflags, naturalflags) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE roleflags = VALUES(roleflags), naturalflags = VALUES(naturalflags);",
                "INSERT INTO {0} (holders_a, holders_b, type) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE type = VALUES(type);",
                "INSERT INTO {0} (id, version, version_prev, stamps, flags) VALUES(?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE version = VALUES(version), version_prev = VALUES(version_prev), stamps = VALUES(stamps), flags = VALUES(flags);",
                "INSERT INTO {0} (id, world, type, name, area, members, created, balance, title, spawn, inbox, vs, shield, stats, category, icon, storage, level) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE type = VALUES(type), name = VALUES(name), area = VALUES(area), members = VALUES(members), balance = VALUES(balance), title = VALUES(title), spawn = VALUES(spawn), inbox = VALUES(inbox), vs = VALUES(vs), shield = VALUES(shield), stats = VALUES(stats), category = VALUES(category), icon = VALUES(icon), storage = VALUES(storage), level = VALUES(level);",
                "INSERT INTO {0} (id, chunks, areas, blocks) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE chunks = VALUES(chunks), areas = VALUES(areas), blocks = VALUES(blocks);",
                "INSERT INTO {0} (id, created, name, capital, taxes, lands, inbox, shield, stats, effects) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name), capital = VALUES(capital), taxes = VALUES(taxes), lands = VALUES(lands), inbox = VALUES(inbox), shield = VALUES(shield), stats = VALUES(stats), effects = VALUES(effects);",
                "INSERT INTO {0} (id, lands, edit, invites, vs, flags) VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE lands = VALUES(lands), edit = VALUES(edit), invites = VALUES(invites), vs = VALUES(vs), flags = VALUES(flags);"
        );
        // Runs after super(...) has stored the statements, and getDialect returns a constant, so
        // calling it from the constructor needs no subclass state.
        DatabaseType.setDialect(getDialect());
    }

    @Override
    public DatabaseType.Dialect getDialect() {
        return DatabaseType.Dialect.MYSQL;
    }
}
