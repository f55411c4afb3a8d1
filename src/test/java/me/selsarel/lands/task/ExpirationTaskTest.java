/*
 * Tests expiration in two ways, waiting real time past a two-second limit. Inactive owners and
 * members expire when an admin runs deleteinactive. Old camps expire when CampExpirationTask runs
 * on the plug-in's executor. Players' offline times are set up by quitting some of them before a
 * sleep and one after it.
 */
package me.selsarel.lands.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.expiration.CampExpirationTask;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Expiration of inactive owners and members (run by the admin command that triggers it) and of
 * old camps (run by its task on the plug-in's executor).
 */
class ExpirationTaskTest extends Configured {

    @BeforeAll
    static void setUp() throws Exception {
        // Each rule '0:2s' pairs a play time of 0 with an offline limit of 2s. replace-owner lets
        // a trusted member take over an expired owner's land instead of the land being deleted.
        startWith(Map.of("config.yml", "land:\n  invite:\n    enabled: false\n  expiration:\n    owner: ['0:2s']\n"
                + "    member: ['0:2s']\n    replace-owner: true\ncamp:\n  expire: 2\n"));
    }

    /**
     * Each land is created in the middle of chunk (chunkX, 0). The lands use distinct chunk
     * columns so that they never overlap.
     */
    private static StandInPlayer landOf(String owner, String land, int chunkX) {
        StandInPlayer player = join(owner);
        player.move(chunkX * 16 + 8, 64, 8);
        say(player, "/lands create " + land);
        assertNotNull(plugin.getDatabase().getLandByName(land), land);
        return player;
    }

    @Test
    void inactiveOwnersAndMembersExpire() throws Exception {
        StandInPlayer leaver = landOf("Leaver", "Abandoned", 40);
        StandInPlayer absent = landOf("Absent", "Inherited", 50);
        StandInPlayer heir = join("Heir");
        say(absent, "/lands trust Heir");
        StandInPlayer keeper = landOf("Keeper", "Kept", 60);
        StandInPlayer member = join("Member");
        say(keeper, "/lands trust Member");
        StandInPlayer recent = landOf("Recent", "Fresh", 70);
        // These three go offline before the sleep, so their offline time exceeds 2s. Keeper and
        // Heir stay online.
        for (StandInPlayer player : new StandInPlayer[]{leaver, absent, member}) {
            server.quit(player);
        }
        // 2.5 s is past the 2 s limit.
        Thread.sleep(2_500);
        // Recent quits only after the sleep, so its offline time is still under the limit.
        server.quit(recent);
        StandInPlayer admin = join("Admin");
        admin.setOp(true);

        String sent = say(admin, "/lands admin deleteinactive");

        // Abandoned has no member, so it is deleted. Inherited passes to Heir, demoting Absent.
        // Member is removed from Kept.
        assertTrue(sent.contains("Deleted lands: 1 Demoted owners: 1 Untrusted members: 1"), sent);
        // each reason names the offline time of the rule (2s), not its play time (0s)
        assertEquals(3, sent.split("longer than:? 2s", -1).length - 1, sent);
        assertNull(plugin.getDatabase().getLandByName("Abandoned"));
        assertEquals(heir.getUniqueId(), plugin.getDatabase().getLandByName("Inherited").getOwnerUID());
        assertFalse(plugin.getDatabase().getLandByName("Kept").isTrusted(member.getUniqueId()));
        // offline for less than the limit: kept
        assertEquals(recent.getUniqueId(), plugin.getDatabase().getLandByName("Fresh").getOwnerUID());
    }

    @Test
    void oldCampsExpire() throws Exception {
        StandInPlayer camper = join("Camper");
        camper.move(80 * 16 + 8, 64, 8);
        say(camper, "/lands createcamp OldCamp");
        assertNotNull(plugin.getDatabase().getLandByName("OldCamp"));
        Thread.sleep(2_200);
        // The second camp is made after the sleep, so it is younger than the limit and must
        // survive.
        say(join("Camper2"), "/lands createcamp NewCamp");

        // The task is stopped in finally, so it does not outlive this test even when the run
        // throws.
        CampExpirationTask task = new CampExpirationTask();
        try {
            runOnExecutor(task);
        } finally {
            task.stop();
        }

        assertNull(plugin.getDatabase().getLandByName("OldCamp"));
        ClaimedLand young = plugin.getDatabase().getLandByName("NewCamp");
        assertNotNull(young);
    }
}
