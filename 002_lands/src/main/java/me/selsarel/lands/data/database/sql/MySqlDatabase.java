/*
 * Hands SqlDatabase the MySQL wording of its nine upsert statements and reports MYSQL as its
 * settings type. Each statement keeps a {0} slot where its table name goes and binds its columns
 * in the order they are listed. SqliteDatabase passes statements with the same columns in the same
 * order, so the two classes differ only in how a clash with an existing row is resolved. The
 * argument order is the contract with SqlDatabase: swapping two strings would bind one kind of
 * holder's values into another's table.
 */
package me.selsarel.lands.data.database.sql;

import me.selsarel.lands.util.EventUtils.DatabaseType;

import org.jetbrains.annotations.NotNull;

/**
 * The SQL storage on a MySQL or MariaDB server, reached with the address, port, database, user
 * and password under database.mysql-v2 in config.yml. Rows are written with INSERT ... ON
 * DUPLICATE KEY UPDATE on each table's primary key.
 */
public class MySqlDatabase extends SqlDatabase {

    public MySqlDatabase() {
        // ON DUPLICATE KEY UPDATE fires on a clash with any primary or unique key, and it rewrites
        // only the listed columns; VALUES(col) is the value this insert would have written. Key
        // columns such as ulid, uuid, (party_one, party_two), (land, world) and (attacker,
        // defender) are never in the update lists, and neither is created_at. So a land first
        // saved with created_at 100 and saved again with 200 keeps 100.
        super(
                "INSERT INTO {0} (ulid, server, name, uid, flags_natural, flags_role) VALUES (?, ?, ?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE server = VALUES(server), name = VALUES(name), uid = VALUES(uid), "
                        + "flags_natural = VALUES(flags_natural), flags_role = VALUES(flags_role);",
                "INSERT INTO {0} (party_one, party_two, type) VALUES (?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE type = VALUES(type);",
                "INSERT INTO {0} (server, version, version_prev, last_seen, timestamps, flags) VALUES (?, ?, ?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE version = VALUES(version), version_prev = VALUES(version_prev), "
                        + "last_seen = VALUES(last_seen), timestamps = VALUES(timestamps), flags = VALUES(flags);",
                "INSERT INTO {0} (ulid, server, world, type, name, nation, area, members, created_at, balance, title, spawn, "
                        + "inbox, limits, shield, stats, category, icon, storage, level) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE server = VALUES(server), world = VALUES(world), type = VALUES(type), "
                        + "name = VALUES(name), nation = VALUES(nation), area = VALUES(area), members = VALUES(members), "
                        + "balance = VALUES(balance), title = VALUES(title), spawn = VALUES(spawn), inbox = VALUES(inbox), "
                        + "limits = VALUES(limits), shield = VALUES(shield), stats = VALUES(stats), category = VALUES(category), "
                        + "icon = VALUES(icon), storage = VALUES(storage), level = VALUES(level);",
                "INSERT INTO {0} (land, world, chunks, chunks_amount, areas, areas_amount, blocks) VALUES (?, ?, ?, ?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE chunks = VALUES(chunks), chunks_amount = VALUES(chunks_amount), "
                        + "areas = VALUES(areas), areas_amount = VALUES(areas_amount), blocks = VALUES(blocks);",
                "INSERT INTO {0} (ulid, server, created_at, name, capital, taxes, inbox, shield, stats, effects) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE server = VALUES(server), name = VALUES(name), capital = VALUES(capital), "
                        + "taxes = VALUES(taxes), inbox = VALUES(inbox), shield = VALUES(shield), stats = VALUES(stats), "
                        + "effects = VALUES(effects);",
                "INSERT INTO {0} (uuid, name, edit_land, invites, limits, chatmode, flags) VALUES (?, ?, ?, ?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE name = VALUES(name), edit_land = VALUES(edit_land), invites = VALUES(invites), "
                        + "limits = VALUES(limits), chatmode = VALUES(chatmode), flags = VALUES(flags);",
                "INSERT INTO {0} (attacker, defender, tribute, sent_at, mutual, preparation_time) VALUES (?, ?, ?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE tribute = VALUES(tribute), sent_at = VALUES(sent_at), "
                        + "mutual = VALUES(mutual), preparation_time = VALUES(preparation_time);",
                "INSERT INTO {0} (attacker, defender, started_at, tribute, attacker_stats, defender_stats) VALUES (?, ?, ?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE started_at = VALUES(started_at), tribute = VALUES(tribute), "
                        + "attacker_stats = VALUES(attacker_stats), defender_stats = VALUES(defender_stats);"
        );
    }

    @Override
    @NotNull
    public DatabaseType getSettings() {
        // MYSQL here, against SQLITE in both SQLite classes, lets settings-dependent code tell the
        // server storage from the file ones.
        return DatabaseType.MYSQL;
    }
}
