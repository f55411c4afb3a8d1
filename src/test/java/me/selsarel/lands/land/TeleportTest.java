/*
 * Starts the server with a teleport wait of 3 and drives /lands spawn through the countdown with
 * game ticks. Moving during the wait must cancel it with a single message and leave the player
 * where they moved. A target judged unsafe must need /lands confirmtp, also when the request comes
 * straight through SpawnUtil.
 */
package me.selsarel.lands.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.task.Configured;
import me.selsarel.lands.util.SpawnUtil;
import standin.StandInPlayer;

/**
 * A teleport with a wait (teleport.wait): the player must stand still while it counts down; an
 * unsafe target is reached only on confirmation.
 */
class TeleportTest extends Configured {

    @BeforeAll
    static void setUp() throws Exception {
        startWith(Map.of("config.yml", "teleport:\n  wait: 3\n"));
    }

    @Test
    void movingCancelsTheCountdownWithOneMessage() {
        StandInPlayer tia = join("Tia");
        tia.move(40, 64, 8);
        say(tia, "/lands create Tarn");
        say(tia, "/lands setspawn");
        tia.move(300, 64, 300);
        assertTrue(say(tia, "/lands spawn Tarn").contains("Do not move"));

        tia.move(310, 64, 300);
        // 60 ticks are 3 s at the game's 20 ticks a second, the whole wait, so a countdown that
        // had not been cancelled would have moved the player by now.
        server.tick(60);
        rest();
        String sent = received(tia);
        // Splitting with limit -1 keeps a trailing empty part, so the part count less one counts
        // the messages even when the text ends with one: "x Teleport cancelled" gives 2 parts, 1
        // message.
        assertEquals(1, sent.split("Teleport cancelled", -1).length - 1, sent);
        assertEquals(310, tia.getLocation().getBlockX());
    }

    @Test
    void anUnsafeTargetIsReachedOnConfirm() {
        StandInPlayer uma = join("Uma");
        uma.move(200, 80, 8);
        say(uma, "/lands create Umber");
        say(uma, "/lands setspawn");
        uma.move(500, 64, 500);
        say(uma, "/lands spawn Umber");
        // 80 ticks are 4 s, past the 3 s wait, so the countdown has run out and the player should
        // be asked to confirm.
        server.tick(80);
        rest();
        assertTrue(received(uma).contains("/lands confirmtp"));

        say(uma, "/lands confirmtp");
        assertEquals(200, uma.getLocation().getBlockX());

        // A spawn request from another server repeats its messages; the teleport's end doesn't cut them off.
        uma.move(500, 64, 500);
        SpawnUtil.teleportToSpawn(plugin.getDatabase().getLandPlayer(uma), plugin.getDatabase().getLandByName("Umber"), false, false, false, true, true, changed -> { });
        server.tick(80);
        rest();
        assertTrue(received(uma).contains("/lands confirmtp"));
    }
}
