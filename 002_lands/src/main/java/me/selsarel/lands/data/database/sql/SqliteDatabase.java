/*
 * Hands SqlDatabase the SQLite wording of the same nine upsert statements that MySqlDatabase
 * passes, with identical column lists and bind order, and reports SQLITE as its settings type.
 * Each statement carries a {0} slot for its table name. MySQL reacts to any duplicate key, but
 * every statement here names its conflict target instead. Each target must therefore match a
 * primary key or unique index of its table exactly, since SQLite rejects an ON CONFLICT target
 * that matches none.
 */
package me.selsarel.lands.data.database.sql;

import me.selsarel.lands.util.EventUtils.DatabaseType;

import org.jetbrains.annotations.NotNull;

/**
 * The SQL storage in an SQLite file, Data/database_v2.db in the plugin's folder. Rows are written
 * with INSERT ... ON CONFLICT DO UPDATE on each table's primary key.
 */
public class SqliteDatabase extends SqlDatabase {

    public SqliteDatabase() {
        // The conflict targets, statement by statement, are ulid; (party_one, party_two); server;
        // ulid; (land, world); ulid; uuid; and (attacker, defender) for both war tables. In the
        // SET lists, excluded.col is the value from the row that failed to insert. Target columns
        // and created_at never appear in those lists, so a second save with created_at 200 over a
        // row made with 100 keeps 100, and a row's key is never rewritten.
        super(
                "INSERT INTO {0} (ulid, server, name, uid, flags_natural, flags_role) VALUES (?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT(ulid) DO UPDATE SET server = excluded.server, name = excluded.name, uid = excluded.uid, "
                        + "flags_natural = excluded.flags_natural, flags_role = excluded.flags_role;",
                "INSERT INTO {0} (party_one, party_two, type) VALUES (?, ?, ?) "
                        + "ON CONFLICT(party_one, party_two) DO UPDATE SET type = excluded.type;",
                "INSERT INTO {0} (server, version, version_prev, last_seen, timestamps, flags) VALUES (?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT(server) DO UPDATE SET version = excluded.version, version_prev = excluded.version_prev, "
                        + "last_seen = excluded.last_seen, timestamps = excluded.timestamps, flags = excluded.flags;",
                "INSERT INTO {0} (ulid, server, world, type, name, nation, area, members, created_at, balance, title, spawn, "
                        + "inbox, limits, shield, stats, category, icon, storage, level) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT(ulid) DO UPDATE SET server = excluded.server, world = excluded.world, type = excluded.type, "
                        + "name = excluded.name, nation = excluded.nation, area = excluded.area, members = excluded.members, "
                        + "balance = excluded.balance, title = excluded.title, spawn = excluded.spawn, inbox = excluded.inbox, "
                        + "limits = excluded.limits, shield = excluded.shield, stats = excluded.stats, category = excluded.category, "
                        + "icon = excluded.icon, storage = excluded.storage, level = excluded.level;",
                "INSERT INTO {0} (land, world, chunks, chunks_amount, areas, areas_amount, blocks) VALUES (?, ?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT(land, world) DO UPDATE SET chunks = excluded.chunks, chunks_amount = excluded.chunks_amount, "
                        + "areas = excluded.areas, areas_amount = excluded.areas_amount, blocks = excluded.blocks;",
                "INSERT INTO {0} (ulid, server, created_at, name, capital, taxes, inbox, shield, stats, effects) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT(ulid) DO UPDATE SET server = excluded.server, name = excluded.name, capital = excluded.capital, "
                        + "taxes = excluded.taxes, inbox = excluded.inbox, shield = excluded.shield, stats = excluded.stats, "
                        + "effects = excluded.effects;",
                "INSERT INTO {0} (uuid, name, edit_land, invites, limits, chatmode, flags) VALUES (?, ?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, edit_land = excluded.edit_land, invites = excluded.invites, "
                        + "limits = excluded.limits, chatmode = excluded.chatmode, flags = excluded.flags;",
                "INSERT INTO {0} (attacker, defender, tribute, sent_at, mutual, preparation_time) VALUES (?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT(attacker, defender) DO UPDATE SET tribute = excluded.tribute, sent_at = excluded.sent_at, "
                        + "mutual = excluded.mutual, preparation_time = excluded.preparation_time;",
                "INSERT INTO {0} (attacker, defender, started_at, tribute, attacker_stats, defender_stats) VALUES (?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT(attacker, defender) DO UPDATE SET started_at = excluded.started_at, tribute = excluded.tribute, "
                        + "attacker_stats = excluded.attacker_stats, defender_stats = excluded.defender_stats;"
        );
    }

    @Override
    @NotNull
    public DatabaseType getSettings() {
        // SQLITE is also what LegacySqliteDatabase reports, so this type alone does not tell the
        // two SQLite layouts apart.
        return DatabaseType.SQLITE;
    }
}
