package me.selsarel.lands.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * SQLite storage: a land created by a player, with its claim, is in the SQLite file and is there again
 * after the plug-in is restarted (the start run twice, as two processes, on one folder).
 */
class SqliteRestartTest {

    /** Runs the start in the folder, feeding it the lines one by one, and returns what it printed. */
    static String runStart(File folder, List<String> lines) throws Exception {
        File log = new File(folder, "start-" + System.nanoTime() + ".log");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=9",
                "-cp", System.getProperty("java.class.path"), "standin.Start")
                .directory(folder).redirectErrorStream(true).redirectOutput(log).start();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            // the lines are typed once the server is up, each when the last one's work is done
            for (int i = 0; i < 600 && !Files.readString(log.toPath()).contains("[stand-in] ready"); i++) {
                Thread.sleep(100);
            }
            for (String line : lines) {
                in.write(line + "\n");
                in.flush();
                Thread.sleep(1_000);
            }
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the start did not stop");
        return Files.readString(log.toPath());
    }

    @Test
    void landIsStoredAndLoadedAgainAfterARestart() throws Exception {
        File folder = Files.createTempDirectory("lands-sqlite").toFile();

        String first = runStart(folder, List.of("join Steve", "Steve: /lands create Kept"));
        assertTrue(first.contains("[stand-in] ready"), first);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/Lands/Data/database_v2.db"));
             ResultSet result = connection.createStatement().executeQuery("SELECT name FROM lands_lands")) {
            assertTrue(result.next());
            assertTrue(result.getString(1).endsWith("Kept"));
        }

        String second = runStart(folder, List.of("join Steve", "join Alex", "move Alex 300 64 300",
                "Alex: /lands create Kept", "Steve: /lands view", "Steve: /lands info Kept"));
        assertTrue(second.contains("There are currently 1 created land(s)."), second);
        // the name is taken by the stored land
        String toAlex = lines(second, "[to Alex]");
        assertTrue(toAlex.contains("Kept"), second);
        assertTrue(toAlex.contains("taken"), second);
        // its claim is loaded again where Steve stands, and kept after the second stop
        assertTrue(lines(second, "[to Steve]").contains("Kept / * at 0, 0"), second);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/Lands/Data/database_v2.db"));
             ResultSet result = connection.createStatement().executeQuery("SELECT chunks_amount FROM lands_lands_claims")) {
            assertTrue(result.next());
            assertEquals(1, result.getInt(1));
        }
        // the owner's land menu opens on the stored land
        assertTrue(lines(second, "[to Steve]").contains("Info: Kept"), second);
    }

    @Test
    void aFailedLoadLeavesTheCommandToThePlugin() throws Exception {
        File folder = Files.createTempDirectory("lands-sqlite").toFile();
        File database = new File(folder, "plugins/Lands/Data/database_v2.db");
        database.getParentFile().mkdirs();
        Files.writeString(database.toPath(), "not a database");

        // no executor is set after the failed load, so the plug-in answers: false, the usage is sent
        String output = runStart(folder, List.of("join Steve", "Steve: /lands create Home"));
        assertEquals("[to Steve] /lands\n", lines(output, "[to Steve]"), output);
    }

    @Test
    void categoryAndStorageTitleOfAStoredLand() throws Exception {
        File folder = Files.createTempDirectory("lands-sqlite").toFile();
        // the category item of the land's various settings, clicked once in each start
        runStart(folder, List.of("join Ann", "Ann: /lands create Alpha", "Ann: /lands", "click Ann 15", "click Ann 1"));
        String second = runStart(folder, List.of("join Ann", "Ann: /lands storage", "close Ann", "Ann: /lands", "click Ann 15", "click Ann 1"));
        assertTrue(lines(second, "[to Ann]").contains("Storage of Alpha"), second);
        // the category loaded (Farm) is the one the click moves on from
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/Lands/Data/database_v2.db"));
             ResultSet result = connection.createStatement().executeQuery("SELECT category FROM lands_lands")) {
            assertTrue(result.next());
            assertEquals("town", result.getString(1));
        }
    }

    @Test
    void playerFlagsAllTurnedOffStayOffAfterARestart() throws Exception {
        File folder = Files.createTempDirectory("lands-sqlite").toFile();
        // the player flags (Flags of the main menu), each clicked off
        String first = runStart(folder, List.of("join Ann", "Ann: /lands", "click Ann 2", "click Ann 0", "click Ann 1", "click Ann 2", "menu Ann"));
        runStart(folder, List.of("join Ann", "Ann: /lands"));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/Lands/Data/database_v2.db"));
             ResultSet result = connection.createStatement().executeQuery("SELECT flags FROM lands_players")) {
            assertTrue(result.next());
            assertEquals("[]", result.getString(1), first);
        }
    }

    /** The first start on a legacy store: a land with a claim, a member, a deposit, the Farm category and a nation. */
    static final List<String> LEGACY_FIRST = List.of("join Ann", "join Bob", "tick 25", "Ann: /lands create Alpha",
            "move Ann 40 64 40", "Ann: /lands claim", "Ann: /lands trust Bob", "Bob: /lands accept Alpha",
            "console: lands admin land Alpha bank modify 10", "Ann: /lands", "click Ann 15", "click Ann 1", "close Ann",
            "Ann: /nations create Empire");
    /** The second start: the category click moves on from the category loaded. */
    static final List<String> LEGACY_SECOND = List.of("join Ann", "join Bob", "tick 25", "move Ann 40 64 40",
            "Ann: /lands view", "Ann: /lands balance", "Ann: /lands", "click Ann 15", "click Ann 1");

    /** All of LEGACY_FIRST is there in the second start, with the reminder to migrate and nothing SEVERE. */
    static void assertLegacyStoreKept(String first, String second, Connection connection, String prefix) throws Exception {
        assertTrue(first.contains("You're still using an outdated SQL database schema"), first);
        assertFalse((first + second).contains("SEVERE"), first + second);
        String toAnn = lines(second, "[to Ann]");
        assertTrue(toAnn.matches("(?s).*Alpha / \\* at 2, 2: (Bob, Ann|Ann, Bob) players.*nation Empire\\..*"), second);
        assertTrue(toAnn.contains("Balance of Alpha: 10"), second);
        try (ResultSet result = connection.createStatement().executeQuery("SELECT category FROM " + prefix + "lands")) {
            assertTrue(result.next());
            assertEquals("town", result.getString(1));
        }
    }

    /** A folder with a legacy SQLite store: an existing Data/database.db and sqlite-v2 off. */
    private static File legacySqliteFolder() throws Exception {
        File folder = Files.createTempDirectory("lands-legacy").toFile();
        File database = new File(folder, "plugins/Lands/Data/database.db");
        database.getParentFile().mkdirs();
        database.createNewFile();
        Files.writeString(new File(folder, "plugins/Lands/config.yml").toPath(), "database:\n  sqlite-v2: false\n");
        return folder;
    }

    @Test
    void legacySqliteStoreKeepsItsData() throws Exception {
        File folder = legacySqliteFolder();
        String first = runStart(folder, LEGACY_FIRST);
        String second = runStart(folder, LEGACY_SECOND);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/Lands/Data/database.db"))) {
            assertLegacyStoreKept(first, second, connection, "lands_");
        }
    }

    @Test
    void legacySqliteStoreKeepsAWarDeclaration() throws Exception {
        File folder = legacySqliteFolder();
        String output = runStart(folder, List.of("join Ann", "join Bob", "Ann: /lands create Alpha", "move Bob 300 64 300",
                "Bob: /lands create Beta", "console: wars admin start Alpha Beta 5 120"));
        assertFalse(output.contains("SEVERE"), output);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/Lands/Data/database.db"));
             ResultSet result = connection.createStatement().executeQuery("SELECT tribute FROM lands_declarations")) {
            assertTrue(result.next(), output);
            assertEquals(5, result.getDouble(1), 0.001);
        }

        // the next start gives it back to both lands
        String second = runStart(folder, List.of("join Ann", "Ann: /wars info"));
        assertTrue(lines(second, "[to Ann]").contains("Land Alpha declared war on Land Beta"), second);
    }

    @Test
    void legacyStoreIsMigratedToTheNewStore() throws Exception {
        File folder = legacySqliteFolder();
        runStart(folder, List.of("join Ann", "join Bob", "Ann: /lands create Alpha", "Ann: /nations create Empire",
                "move Bob 300 64 300", "Bob: /lands create Beta", "Bob: /nations create Realm",
                "Ann: /nations relations enemies add Realm", "console: lands admin migratedb sqlite-v2 confirm"));
        // the nations' relation is carried over too
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/Lands/Data/database_v2.db"));
             ResultSet result = connection.createStatement().executeQuery("SELECT type FROM lands_relations"
                     + " WHERE party_one IN (SELECT ulid FROM lands_nations) AND party_two IN (SELECT ulid FROM lands_nations)")) {
            assertTrue(result.next());
            assertEquals("ENEMY", result.getString(1));
        }
        File config = new File(folder, "plugins/Lands/config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("sqlite-v2: false", "sqlite-v2: true"));

        String output = runStart(folder, List.of("join Ann", "Ann: /lands view"));
        assertFalse(output.contains("outdated SQL database schema"), output);
        assertTrue(lines(output, "[to Ann]").contains("Alpha / * at 0, 0: Ann players, tax 0, level Village, nation Empire."), output);
    }

    private static String lines(String output, String prefix) {
        StringBuilder found = new StringBuilder();
        for (String line : output.split("\n")) {
            if (line.startsWith(prefix)) {
                found.append(line).append('\n');
            }
        }
        return found.toString();
    }
}
