package me.selsarel.lands.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.area.ClaimedLand;
import standin.StandInPlayer;

/**
 * Allies and enemies between lands: offers, their acceptance in the relations menu, and removal.
 */
class RelationsTest extends LandPlayerTest {

    @BeforeAll
    static void setUp() throws Exception {
        start();
    }

    // The receiver accepts the first offer in the "offers received" list of the relations menu.
    private static void acceptOffer(StandInPlayer player) {
        say(player, "/lands relations");
        assertEquals("Relations", menu(player));
        player.click(2, ClickType.LEFT);
        rest();
        player.click(0, ClickType.LEFT);
        rest();
        player.closeInventory();
    }

    @Test
    void alliesAndEnemies() {
        StandInPlayer sara = joinAt("Sara", 10, 0);
        StandInPlayer tom = joinAt("Tom", 20, 0);
        StandInPlayer uma = joinAt("Uma", 30, 0);
        say(sara, "/lands create Sage");
        say(tom, "/lands create Teak");
        say(sara, "/lands trust Uma");
        say(uma, "/lands accept Sage");
        ClaimedLand sage = plugin.getDatabase().getLandByName("Sage");
        ClaimedLand teak = plugin.getDatabase().getLandByName("Teak");

        // The list of allies opens, without the usage of its sub-commands.
        assertFalse(say(sara, "/lands relations allies").contains("add <holder>"));
        sara.closeInventory();

        // An alliance is offered, once, and holds when the other land accepts it.
        assertTrue(say(sara, "/lands relations allies add Sage").contains("itself"));
        assertTrue(say(sara, "/lands relations allies add Teak").contains("offered"));
        assertTrue(say(sara, "/lands relations allies add Teak").contains("ago"));
        assertFalse(sage.isAlly(teak));
        acceptOffer(tom);
        assertTrue(sage.isAlly(teak) && teak.isAlly(sage));
        assertTrue(say(sara, "/lands relations allies add Teak").contains("already"));

        // Members without the role flag change nothing; unknown names are refused.
        assertTrue(say(uma, "/lands relations allies remove Teak").contains("may not"));
        assertTrue(sage.isAlly(teak));
        assertTrue(say(sara, "/lands relations allies remove Nowhere").contains("Nowhere"));

        assertTrue(say(sara, "/lands relations allies remove Teak").contains("no longer allies"));
        assertFalse(sage.isAlly(teak) || teak.isAlly(sage));

        // Enmity is set at once; peace is an offer the other land accepts.
        say(sara, "/lands relations enemies add Teak");
        assertTrue(sage.isEnemy(teak) && teak.isEnemy(sage));
        assertTrue(say(sara, "/lands relations enemies remove Teak").contains("peace"));
        assertTrue(sage.isEnemy(teak));
        acceptOffer(tom);
        assertFalse(sage.isEnemy(teak) || teak.isEnemy(sage));
    }
}
