package me.selsarel.lands;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The start: the plug-in comes up on the stand-in server and takes a player's first command.
 */
class StartTest extends ServerTest {

    @BeforeAll
    static void setUp() throws Exception {
        start();
    }

    @Test
    void pluginEnablesAndTakesACommand() {
        assertTrue(plugin.isEnabled());

        StandInPlayer steve = join("Steve");
        String sent = say(steve, "/lands create Foo");

        assertNotNull(plugin.getDatabase().getLandByName("Foo"));
        assertTrue(sent.contains("Foo"), sent);
    }
}
