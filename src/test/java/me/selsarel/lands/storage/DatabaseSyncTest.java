package me.selsarel.lands.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.sync.DatabaseSyncListener;
import me.selsarel.lands.task.Configured;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The sync between servers: two servers share the MariaDB database and tell each other of their
 * changes through the Redis server (database.redis.enabled): a land's creation, bank, claims, name,
 * members and deletion. This test's server is server-a; the start, run as another process, is
 * server-b.
 */
class DatabaseSyncTest extends Configured {

    private static final String PREFIX = Servers.unique("s");
    private static final String CHANNEL = Servers.unique("lands");

    @BeforeAll
    static void setUp() throws Exception {
        Servers.assumeReachable("MySQL", Servers.MYSQL_HOST, Servers.MYSQL_PORT);
        Servers.assumeReachable("Redis", Servers.REDIS_HOST, Servers.REDIS_PORT);
        startWith(Map.of("config.yml", Servers.config(PREFIX, "server-a", Servers.MYSQL_PASSWORD, CHANNEL)));
    }

    @Test
    void landCreatedOnTheOtherServerShowsHere() throws Exception {
        assertTrue(plugin.getRedis() instanceof DatabaseSyncListener && plugin.getRedis().isConnected(), String.valueOf(plugin.getRedis()));
        StandInPlayer local = join("Anna");
        say(local, "/lands create Homeland");

        File folder = Files.createTempDirectory("lands-server-b").toFile();
        File config = new File(folder, "plugins/Lands/config.yml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), Servers.config(PREFIX, "server-b", Servers.MYSQL_PASSWORD, CHANNEL));
        String output = SqliteRestartTest.runStart(folder, List.of("join Bob", "move Bob 400 64 400",
                "Bob: /lands create Homeland", "Bob: /lands create Remote"));
        // server-b read this server's land from the shared database: the name is taken
        assertTrue(output.contains("The name Homeland is taken"), output);
        assertTrue(output.contains("Remote"), output);

        ClaimedLand remote = null;
        for (int i = 0; i < 50 && remote == null; i++) {
            server.tick(1);
            rest();
            remote = plugin.getDatabase().getLandByName("Remote");
        }
        assertNotNull(remote, "the land of server-b did not reach server-a");
        assertTrue(remote.getOwnerUID().equals(server.getOfflinePlayer("Bob").getUniqueId()));
        // its claims in server-b's world, as a start reads them from storage, are server-b's
        ClaimedLand landOfB = remote;
        assertEquals(List.of("server-b"), plugin.getDatabase().getAreaIndexes().stream()
                .filter(index -> index.getOwner() == landOfB).map(index -> index.getName()).toList());
    }

    @Test
    void changesOnTheOtherServerShowHere() throws Exception {
        StandInPlayer local = join("Cleo");
        local.move(-400, 64, -400);
        say(local, "/lands create Banked");
        say(local, "/nations create Realm");
        ClaimedLand banked = plugin.getDatabase().getLandByName("Banked");

        File folder = Files.createTempDirectory("lands-server-b").toFile();
        File config = new File(folder, "plugins/Lands/config.yml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), Servers.config(PREFIX, "server-b", Servers.MYSQL_PASSWORD, CHANNEL));
        SqliteRestartTest.runStart(folder, List.of("join Cleo", "join Dora", "join Emil", "Cleo: /lands rename Renamed",
                "console: lands admin land Renamed bank set 55", "move Dora 800 64 800", "Dora: /lands create Faraway", "move Dora 820 64 800",
                "Dora: /lands claim", "Dora: /lands trust Emil", "move Emil 1200 64 1200", "Emil: /lands create Doomed"));
        for (int i = 0; i < 50 && plugin.getDatabase().getLandByName("Doomed") == null; i++) {
            server.tick(1);
            rest();
        }
        // the name, the bank, the claim and the trust of server-b are known here
        ClaimedLand renamed = plugin.getDatabase().getLandByName("Renamed");
        assertNotNull(renamed, "the rename of server-b did not reach server-a");
        // the land taken in counts as the same land where the one it replaced is held
        assertEquals(banked, renamed);
        assertEquals(1, renamed.getChunksAmount());
        // its owner and its nation here hold the land as it is now
        assertEquals("Balance of Renamed: 55", say(local, "/lands balance"));
        assertEquals("Renamed", plugin.getDatabase().getNationByName("Realm").getCapitalLand().getName());
        ClaimedLand faraway = plugin.getDatabase().getLandByName("Faraway");
        assertEquals(2, faraway.getLevelAreaList().stream().mapToInt(index -> index.countAreas(false)).sum());
        assertTrue(faraway.isTrusted(server.getOfflinePlayer("Emil").getUniqueId()));

        SqliteRestartTest.runStart(folder, List.of("join Emil", "Emil: /lands delete Doomed confirm"));
        for (int i = 0; i < 50 && plugin.getDatabase().getLandByName("Doomed") != null; i++) {
            server.tick(1);
            rest();
        }
        assertNull(plugin.getDatabase().getLandByName("Doomed"));
    }
}
