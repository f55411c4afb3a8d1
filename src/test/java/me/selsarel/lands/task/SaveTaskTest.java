package me.selsarel.lands.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The save task: every five seconds it writes the lands that changed and were last saved at least
 * five minutes ago, so a change no command saves reaches the SQLite file (this test waits those
 * five minutes); claims are saved when they are made, and a deleted land leaves the file.
 */
class SaveTaskTest extends Configured {

    @BeforeAll
    static void setUp() throws Exception {
        startWith(Map.of());
    }

    private static double stored(String land) throws Exception {
        File file = new File(plugin.getDataFolder(), "Data/database_v2.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
             PreparedStatement statement = connection.prepareStatement("SELECT balance FROM lands_lands WHERE name LIKE ?")) {
            statement.setString(1, "%" + land);
            ResultSet result = statement.executeQuery();
            return result.next() ? result.getDouble(1) : -1;
        }
    }

    private static int storedChunks(String land) throws Exception {
        File file = new File(plugin.getDataFolder(), "Data/database_v2.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
             PreparedStatement statement = connection.prepareStatement("SELECT chunks_amount FROM lands_lands_claims WHERE land = ?")) {
            statement.setString(1, plugin.getDatabase().getLandByName(land).getUlid().toString());
            ResultSet result = statement.executeQuery();
            return result.next() ? result.getInt(1) : 0;
        }
    }

    @Test
    void claimsAreSavedWhenMade() throws Exception {
        StandInPlayer owner = join("Claimer");
        owner.move(30 * 16 + 8, 64, 8);
        say(owner, "/lands create Claimed");
        owner.move(31 * 16 + 8, 64, 8);
        say(owner, "/lands claim");
        assertEquals(2, storedChunks("Claimed"));

        // a selection's chunks are claimed together
        select(owner, 32 * 16);
        say(owner, "/lands claim");
        assertEquals(3, storedChunks("Claimed"));
    }

    @Test
    void deletedLandLeavesStorage() throws Exception {
        StandInPlayer owner = join("Leaver");
        owner.move(40 * 16 + 8, 64, 8);
        say(owner, "/lands create Left");
        say(owner, "/lands delete Left confirm");

        for (int i = 0; i < 50 && stored("Left") != -1; i++) {
            Thread.sleep(100);
        }
        assertEquals(-1, stored("Left"));
    }

    @Test
    void changedLandIsSavedFiveMinutesAfterItsLastSave() throws Exception {
        StandInPlayer owner = join("Saver");
        say(owner, "/lands create Saved");
        long created = System.currentTimeMillis();
        StandInPlayer admin = join("SaveAdmin");
        admin.setOp(true);
        // the admin command changes the bank without saving the land
        say(admin, "/lands admin land Saved bank set 75");

        Thread.sleep(6_000);
        assertEquals(0, stored("Saved"));

        while (stored("Saved") != 75 && System.currentTimeMillis() - created < 320_000) {
            Thread.sleep(1_000);
        }
        assertEquals(75, stored("Saved"));
    }
}
