/*
 * Tests mutual war declarations, where declaring war only sends an offer that the target land can
 * deny or accept. setUp starts the server once with a wars.yml that sets preparation to 1 and
 * enables mutual declarations. The offer helper runs the declare command and clicks the confirm
 * button. The single test first checks a deny with no offer, then denies an offer, then accepts a
 * second offer by declaring back and checks that the war starts fighting.
 */
package me.selsarel.lands.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.nation.NationsTest;
import me.selsarel.lands.war.declaration.MutualWarDeclaration;
import standin.StandInPlayer;

/**
 * Mutual wars (wars.yml declaration.mutual.enabled): a declaration is an offer the other side
 * accepts by declaring back, or denies.
 */
class WarMutualTest extends NationsTest {

    @BeforeAll
    static void setUp() throws Exception {
        // A preparation of 1 gives the "starts in 1s" expected after the offer is accepted below.
        startWith(Map.of("wars.yml", "declaration:\n  preparation: 1\n  mutual:\n    enabled: true\n"), "Vault");
    }

    /**
     * Returns the reply to the confirm click, not to the command, because the click's reply
     * carries the offer message.
     */
    private static String offer(StandInPlayer player, String target) {
        say(player, "/wars declare " + target);
        return click(player, "Send declaration");
    }

    @Test
    void offerDenyAndAccept() {
        StandInPlayer ann = owner("Ann", "Avalon", 0, 0);
        StandInPlayer ben = owner("Ben", "Brook", 10, 0);
        say(ann, "/lands relations enemies add Brook");
        // Runs before any offer exists, so deny is refused with the not-at-war reply.
        has(say(ben, "/wars deny"), "Land Brook is not at war");

        has(offer(ann, "Brook"), "Offered war to Land Brook; the offer ends in 10m");
        assertTrue(land("Brook").getWarState() instanceof MutualWarDeclaration);
        has(say(ann, "/wars"), "A war offer to or from Land Avalon waits for an answer");
        has(say(ben, "/wars"), "A war offer to or from Land Brook waits for an answer");
        has(say(ben, "/wars deny"), "Land Brook denied the war with Land Avalon");
        // waitFor polls until Avalon's state is cleared, and Brook, which answered, is then
        // checked directly.
        assertTrue(waitFor(() -> land("Avalon").getWarState() == null));
        assertNull(land("Brook").getWarState());

        // Declaring back accepts the offer: the war is declared, and starts once prepared (1 s).
        offer(ann, "Brook");
        has(say(ben, "/wars declare Avalon"), "The war of Land Avalon against Land Brook is accepted; it starts in 1s");
        // Polls past the 1 s preparation until Brook holds a war.
        assertTrue(waitFor(() -> land("Brook").getWar() != null));
        assertEquals(WarStatus.FIGHT, land("Avalon").getWarState().getState());
        // Once the war is fighting, deny no longer undoes it.
        has(say(ben, "/wars deny"), "has already started");
    }
}
