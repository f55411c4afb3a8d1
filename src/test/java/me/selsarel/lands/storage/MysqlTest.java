/*
 * Checks MySQL storage against a MariaDB server. One test runs the plug-in in this process with a
 * table prefix unique to the run and counts the land's row over JDBC. The other two run separate
 * start processes in their own folders: one on a legacy mysql config, started twice, and one with
 * a wrong password. If MySQL is not reachable, the assumption in the BeforeAll step skips every
 * test here.
 */
package me.selsarel.lands.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import me.selsarel.lands.data.database.sql.MySqlDatabase;
import me.selsarel.lands.task.Configured;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * MySQL storage against the MariaDB server .ci/run starts: a created land is a row of the
 * database; wrong credentials are reported, and with database.error-disallow-join nobody may join.
 */
class MysqlTest extends Configured {

    /**
     * The prefix is "m", eight UUID characters and "_", so this run's tables stay apart from those
     * of other runs on the same database.
     */
    private static final String PREFIX = Servers.unique("m");

    @BeforeAll
    static void setUp() throws Exception {
        Servers.assumeReachable("MySQL", Servers.MYSQL_HOST, Servers.MYSQL_PORT);
        // The null channel leaves the redis section out, so this server uses MySQL alone.
        startWith(Map.of("config.yml", Servers.config(PREFIX, "server-1", Servers.MYSQL_PASSWORD, null)));
    }

    @Test
    void createdLandIsARowOfTheDatabase() throws Exception {
        // If the storage loaded is not MySqlDatabase, the message names the storage that was
        // loaded instead.
        assertTrue(plugin.getDatabase() instanceof MySqlDatabase, String.valueOf(plugin.getDatabase()));
        StandInPlayer owner = join("Sequel");
        say(owner, "/lands create Tabled");

        // The table is read directly through the MariaDB JDBC driver, not through the plug-in.
        String url = "jdbc:mariadb://" + Servers.MYSQL_HOST + ":" + Servers.MYSQL_PORT + "/" + Servers.MYSQL_DATABASE;
        try (Connection connection = DriverManager.getConnection(url, Servers.MYSQL_USER, Servers.MYSQL_PASSWORD);
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + PREFIX + "lands WHERE name LIKE ?")) {
            // The pattern matches any stored name that ends in Tabled, and exactly one row must
            // match.
            statement.setString(1, "%Tabled");
            ResultSet result = statement.executeQuery();
            assertTrue(result.next());
            assertEquals(1, result.getInt(1));
        }
    }

    @Test
    void legacyStoreKeepsItsData() throws Exception {
        File folder = Files.createTempDirectory("lands-legacy-mysql").toFile();
        File config = new File(folder, "plugins/Lands/config.yml");
        config.getParentFile().mkdirs();
        // A fresh prefix of its own keeps the legacy tables apart from those of the in-process
        // server.
        String prefix = Servers.unique("l");
        // An old-style mysql section with sqlite-v2 off makes the start use the legacy schema.
        Files.writeString(config.toPath(), "database:\n  sqlite-v2: false\n  mysql:\n    enabled: true\n    ip-address: " + Servers.MYSQL_HOST
                + "\n    port: '" + Servers.MYSQL_PORT + "'\n    database: " + Servers.MYSQL_DATABASE + "\n    username: " + Servers.MYSQL_USER
                + "\n    password: '" + Servers.MYSQL_PASSWORD + "'\n    table-prefix: " + prefix + "\n");

        // There are two processes on one folder, so the second start must find what the first
        // stored.
        String first = SqliteRestartTest.runStart(folder, SqliteRestartTest.LEGACY_FIRST);
        String second = SqliteRestartTest.runStart(folder, SqliteRestartTest.LEGACY_SECOND);
        String url = "jdbc:mariadb://" + Servers.MYSQL_HOST + ":" + Servers.MYSQL_PORT + "/" + Servers.MYSQL_DATABASE;
        try (Connection connection = DriverManager.getConnection(url, Servers.MYSQL_USER, Servers.MYSQL_PASSWORD)) {
            SqliteRestartTest.assertLegacyStoreKept(first, second, connection, prefix);
        }
    }

    @Test
    void wrongCredentialsAreReported() throws Exception {
        File folder = Files.createTempDirectory("lands-mysql").toFile();
        File config = new File(folder, "plugins/Lands/config.yml");
        config.getParentFile().mkdirs();
        // The appended line is indented two spaces, so it falls under the database section the
        // config ends in.
        Files.writeString(config.toPath(), Servers.config(Servers.unique("w"), "server-1", "not-the-password", null)
                + "  error-disallow-join: true\n");

        String output = SqliteRestartTest.runStart(folder, List.of("join Wrong", "Wrong: /lands create Nowhere"));

        // Both the error message and the missing create message are checked.
        assertTrue(output.contains("Your mysql credentials are incorrect"), output);
        assertFalse(output.contains("Created the land Nowhere"), output);
        // the load failed, so nobody may join
        assertTrue(output.contains("[to Wrong] [kicked]"), output);
    }
}
