/*
 * Runs the nations commands through chat and checks both the reply text and the nation state they
 * leave. Each test gives owners their own lands at distinct positions through owner, sends
 * commands with say, matches replies with has and reads state back through nation and land, all
 * inherited from NationsTest. The order of steps inside a test matters: an invite must come before
 * accept or deny, and a capital leaves only after setcapital has moved the capital elsewhere.
 */
package me.selsarel.lands.nation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.impl.nation.NationImpl;
import standin.StandInConsole;
import standin.StandInPlayer;

/**
 * The nations commands that found, fill, empty and end a nation.
 */
class NationCommandsTest extends NationsTest {

    @BeforeAll
    static void setUp() throws Exception {
        // The server starts once for the class with an empty map and only Vault.
        startWith(Map.of(), "Vault");
    }

    @Test
    void createTrustAccept() {
        StandInPlayer ann = owner("Ann", "Avalon", 0, 0);
        StandInPlayer ben = owner("Ben", "Brook", 10, 0);

        has(say(ann, "/nations create Azure"), "Azure");
        NationImpl azure = nation("Azure");
        assertNotNull(azure);
        assertEquals(land("Avalon"), azure.getCapitalLand());
        assertEquals(azure, land("Avalon").getNation());

        // The name is taken, the land already leads a nation, the player has no nation to invite to.
        has(say(ben, "/nations create azure"), "is taken");
        assertNull(land("Brook").getNation());
        has(say(ann, "/nations create Other"), "already in the nation Azure");
        // Ben's land Brook belongs to no nation, so there is nothing to invite Avalon into.
        has(say(ben, "/nations trust Avalon"), "Brook is in no nation");

        // The invited land's owner is told how to answer; with no invite, accept shows its usage.
        has(say(ann, "/nations trust Brook"), "Invited Brook");
        // The invited owner gets a message naming the accept command with the nation.
        has(received(ben), "/nations accept Azure");
        has(say(ann, "/nations trust Brook"), "Invited Brook");
        has(say(ben, "/nations accept Azure"), "Brook joined the nation Azure");
        assertTrue(azure.isMember(land("Brook")));
        assertEquals(azure, land("Brook").getNation());
        has(say(ann, "/nations trust Brook"), "already in Azure");
        // Once joined, no invite is left, so accept without a name only prints its usage.
        has(say(ben, "/nations accept"), "Usage: /nations accept");
    }

    @Test
    void denyAndUntrust() {
        StandInPlayer cid = owner("Cid", "Cove", 0, 10);
        StandInPlayer dan = owner("Dan", "Dale", 10, 10);
        say(cid, "/nations create Crown");
        NationImpl crown = nation("Crown");

        say(cid, "/nations trust Dale");
        // Deny without a name refuses the one pending invite; the named deny after it finds none.
        has(say(dan, "/nations deny"), "Denied the invite of Crown");
        has(say(dan, "/nations deny Crown"), "Dale has no invite from Crown");
        assertFalse(crown.isMember(land("Dale")));

        say(cid, "/nations trust Dale");
        say(dan, "/nations accept");
        // The owner of a member land may not remove another land, and the capital cannot be
        // removed at all.
        has(say(dan, "/nations untrust Cove"), "You may not do this in Crown");
        assertTrue(crown.isMember(land("Cove")));
        has(say(cid, "/nations untrust Cove"), "Cove is the capital of Crown");
        has(say(cid, "/nations untrust Dale"), "Removed Dale from Crown");
        assertFalse(crown.isMember(land("Dale")));
        assertNull(land("Dale").getNation());
        has(say(cid, "/nations untrust Dale"), "Dale is not in Crown");
    }

    @Test
    void theConsoleIsToldTheOutcomeOfAnUntrust() {
        say(owner("Eve", "Elm", 20, 10), "/nations create Ember");
        // Put in edit mode on Elm, the console runs the untrust; the refusal must reach its
        // received lines, joined and stripped of colour.
        StandInConsole console = (StandInConsole) server.getConsoleSender();
        server.dispatchCommand(console, "lands edit Elm");
        server.dispatchCommand(console, "nations untrust Elm");
        rest();
        has(ChatColor.stripColor(String.join("\n", console.getReceived())), "Elm is the capital of Ember");
    }

    @Test
    void setCapitalAndLeave() {
        StandInPlayer eve = owner("Eve", "Elm", 0, 20);
        StandInPlayer fay = owner("Fay", "Fen", 10, 20);
        owner("Gil", "Glen", 20, 20);
        say(eve, "/nations create Ember");
        say(eve, "/nations trust Fen");
        say(fay, "/nations accept");
        NationImpl ember = nation("Ember");

        // The capital cannot leave, setcapital refuses a land outside the nation, and without
        // confirm it only prints the confirm command and leaves the capital unchanged.
        has(say(eve, "/nations leave"), "Elm is the capital of Ember");
        has(say(eve, "/nations setcapital Glen confirm"), "Glen is not in the nation Ember");
        has(say(eve, "/nations setcapital Fen"), "/nations setcapital Fen confirm");
        assertEquals(land("Elm"), ember.getCapitalLand());
        has(say(eve, "/nations setcapital Fen confirm"), "Fen is now the capital of Ember");
        assertEquals(land("Fen"), ember.getCapitalLand());

        // Once Fen is the capital, Fen cannot leave, while Elm can, but only with confirm.
        has(say(fay, "/nations leave confirm"), "Fen is the capital of Ember");
        has(say(eve, "/nations leave"), "/nations leave confirm");
        assertTrue(ember.isMember(land("Elm")));
        has(say(eve, "/nations leave confirm"), "Elm left the nation Ember");
        assertFalse(ember.isMember(land("Elm")));
        assertNull(land("Elm").getNation());
    }

    @Test
    void delete() {
        StandInPlayer hal = owner("Hal", "Hill", 0, 30);
        StandInPlayer ida = owner("Ida", "Isle", 10, 30);
        say(hal, "/nations create Haven");
        say(hal, "/nations trust Isle");
        say(ida, "/nations accept");

        // Only the owner of the capital deletes the nation, and only once confirmed.
        has(say(ida, "/nations delete confirm"), "Only the owner of Haven");
        has(say(hal, "/nations delete"), "/nations delete confirm");
        assertNotNull(nation("Haven"));
        say(hal, "/nations delete confirm");
        assertTrue(got(hal, "Deleted the nation Haven"));
        assertNull(nation("Haven"));
        assertNull(land("Hill").getNation());
        assertNull(land("Isle").getNation());
        has(say(hal, "/nations delete"), "Hill is in no nation");
    }

    @Test
    void chatAndSpawn() {
        StandInPlayer jon = owner("Jon", "Jade", 0, 40);
        StandInPlayer kay = owner("Kay", "Kiln", 10, 40);
        StandInPlayer lou = owner("Lou", "Loft", 20, 40);
        say(jon, "/nations create Jupiter");
        say(jon, "/nations trust Kiln");
        say(kay, "/nations accept");

        // A message goes to the members of every land of the nation, not to others.
        has(say(jon, "/nations chat hello all"), "[Jupiter] Jade Jon:  hello all");
        has(received(kay), "hello all");
        assertFalse(received(lou).contains("hello all"));
        has(say(lou, "/nations chat hi"), "Loft is in no nation");
        has(say(lou, "/nations chat Jupiter hi there"), "You are not a member of Jupiter");

        // Toggled on, the player's chat lines go to the nation.
        has(say(kay, "/nations chat"), "Nation chat on");
        say(kay, "secret plan");
        has(received(jon), "[Jupiter] Kiln Kay: secret plan");
        assertFalse(received(lou).contains("secret plan"));
        has(say(kay, "/nations chat"), "Nation chat off");

        // The spawn of the nation is that of its capital.
        Location capital = land("Jade").getSpawn();
        say(kay, "/nations spawn");
        // waitFor polls because the teleport completes later; within 2 blocks of the capital's
        // spawn counts as arrived.
        assertTrue(waitFor(() -> kay.getLocation().distance(capital) < 2), kay.getLocation() + " " + capital);
        kay.teleport(new Location(kay.getWorld(), 500, 64, 500));
        // Moved far away first, the player is brought back to the capital by spawn confirm.
        say(kay, "/nations spawn confirm");
        assertTrue(waitFor(() -> kay.getLocation().distance(capital) < 2), kay.getLocation() + " " + capital);
        has(say(lou, "/nations spawn"), "Loft is in no nation");
        has(say(lou, "/nations spawn Nowhere"), "Invalid nation: Nowhere");
    }
}
