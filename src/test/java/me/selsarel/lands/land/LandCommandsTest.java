/*
 * Tests the land commands from create to merge, on one server started for the class. Each test
 * gives its players their own coordinates, so their lands stay apart on the shared server. The
 * results are read from the database by name through land(), from the chat through say and expect,
 * and from open menus through menu. A refused command is checked both for its reply and for
 * leaving the land unchanged.
 */
package me.selsarel.lands.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.area.ClaimedLand;
import standin.StandInPlayer;

/**
 * The land's own commands: create, rename, delete, info, list, top, spawn and set spawn.
 */
class LandCommandsTest extends LandTest {

    @BeforeAll
    static void setUp() throws Exception {
        startOnGround();
    }

    @Test
    void createClaimsTheChunkAndChecksTheName() {
        StandInPlayer anna = joinAt("Anna", 1000, 1000);
        String sent = say(anna, "/lands create Oakvale");

        ClaimedLand land = land("Oakvale");
        assertNotNull(land, sent);
        assertTrue(sent.contains("Oakvale"), sent);
        assertTrue(land.isOwner(anna.getUniqueId()));
        // Block 1000 is in chunk 62, so the land starts with the chunk the owner stands in.
        assertTrue(land.hasChunk(anna.getWorld(), 1000 >> 4, 1000 >> 4));

        expect(anna, "/lands create", "Usage");

        StandInPlayer ben = joinAt("Ben", 3000, 3000);
        // The name check ignores case: oakvale is taken by Oakvale.
        expect(ben, "/lands create oakvale", "taken");
        // longer than land.creation.name-length (16)
        say(ben, "/lands create Averyveryverylongname");
        assertNull(land("Averyveryverylongname"));

        // lands.ownlands.3: a fourth land is refused
        for (int i = 1; i <= 3; i++) {
            // The lands are 200 blocks apart, at x 3200, 3400 and 3600, so the distance rule never
            // refuses them.
            walk(ben, 3000 + i * 200, 3000);
            say(ben, "/lands create Benland" + i);
        }
        assertNotNull(land("Benland3"));
        walk(ben, 4000, 3000);
        String fourth = say(ben, "/lands create Benland4");
        assertNull(land("Benland4"), fourth);
        // The refusal names the limit of 3.
        assertTrue(fourth.contains("3"), fourth);
    }

    @Test
    void renameChecksTheName() {
        StandInPlayer cora = joinAt("Cora", 5000, 1000);
        say(cora, "/lands create Corafield");
        String sent = say(cora, "/lands rename Coraburg");

        // The land is renamed, so the old name finds nothing.
        assertNull(land("Corafield"));
        assertNotNull(land("Coraburg"), sent);
        assertTrue(sent.contains("Coraburg"), sent);

        StandInPlayer dan = joinAt("Dan", 7000, 1000);
        say(dan, "/lands create Danmoor");
        // The refused rename leaves Danmoor under its own name.
        expect(dan, "/lands rename Coraburg", "taken");
        assertNotNull(land("Danmoor"));
        expect(dan, "/lands rename", "Usage");
    }

    @Test
    void deleteAsksToConfirmAndOnlyTheOwnerMay() {
        StandInPlayer eve = joinAt("Eve", 9000, 1000);
        say(eve, "/lands create Evedale");
        StandInPlayer finn = joinAt("Finn", 11000, 1000);

        // Finn isn't the owner: the refusal names Evedale, and the land stays.
        expect(finn, "/lands delete Evedale confirm", "Evedale");
        assertNotNull(land("Evedale"));

        // Without confirm, delete only asks.
        String ask = say(eve, "/lands delete Evedale");
        assertTrue(ask.contains("confirm"), ask);
        assertNotNull(land("Evedale"));

        String done = say(eve, "/lands delete Evedale confirm");
        assertNull(land("Evedale"), done);
        assertTrue(done.contains("Evedale"), done);
        // After the delete, the owner owns no land.
        assertFalse(plugin.getDatabase().getLandPlayer(eve).ownsLand());
    }

    @Test
    void infoListAndTopShowTheLand() {
        StandInPlayer gail = joinAt("Gail", 13000, 1000);
        say(gail, "/lands create Gailport");

        say(gail, "/lands info Gailport");
        // Info opens a menu titled with the land's name.
        assertTrue(gail.getOpenInventory().getTitle().contains("Gailport"), gail.getOpenInventory().getTitle());
        assertTrue(menu(gail).contains("Owner Gail"), menu(gail));
        gail.closeInventory();

        // The lists are sorted every 10 s.
        assertTrue(eventually(() -> say(gail, "/lands list").contains("[menu]") && menu(gail).contains("Gailport")), menu(gail));
        gail.closeInventory();

        // An unknown kind of list is named back, and no menu opens.
        expect(gail, "/lands list Nosuchkind", "Nosuchkind");
        assertFalse(gail.hasMenuOpen());

        say(gail, "/lands top");
        assertTrue(menu(gail).contains("Gailport"), menu(gail));
        gail.closeInventory();

        // Without a land named, info tells the land here; in the wilderness there is none.
        walk(gail, 13500, 1000);
        String wild = say(gail, "/lands info");
        assertFalse(gail.hasMenuOpen(), wild);
        assertTrue(wild.toLowerCase().contains("wilderness"), wild);
        assertFalse(say(gail, "/lands info Nowhere").isEmpty());
        assertFalse(gail.hasMenuOpen());
    }

    @Test
    void setSpawnInTheLandAndTeleportThere() {
        StandInPlayer hugo = joinAt("Hugo", 15000, 1000);
        say(hugo, "/lands create Hugoton");
        ClaimedLand land = land("Hugoton");

        // Block 15005, 1007 is in chunk 937, 62, the chunk Hugoton was created in.
        walk(hugo, 15005, 1007);
        String set = say(hugo, "/lands setspawn");
        assertNotNull(land.getSpawn(), set);
        assertEquals(15005, land.getSpawn().getBlockX(), set);
        assertEquals(1007, land.getSpawn().getBlockZ(), set);

        walk(hugo, 15500, 1000);
        // Setspawn in the wilderness is refused, and the spawn stays at x 15005.
        assertTrue(say(hugo, "/lands setspawn").toLowerCase().contains("wilderness"));
        assertEquals(15005, land.getSpawn().getBlockX());

        String sent = say(hugo, "/lands spawn Hugoton");
        // The teleport is checked to within 1.5 blocks of the spawn.
        assertTrue(hugo.getLocation().distance(land.getSpawn()) < 1.5, sent + hugo.getLocation());
        assertTrue(sent.contains("Hugoton"), sent);

        walk(hugo, 15500, 1000);
        assertFalse(say(hugo, "/lands spawn Nowhere").isEmpty());
        // A failed spawn command leaves Hugo where he was, at x 15500.
        assertEquals(15500, hugo.getLocation().getBlockX());
    }

    @Test
    void mergeMovesTheChunksIntoTheEditedLand() {
        StandInPlayer ivy = joinAt("Ivy", 17000, 1000);
        say(ivy, "/lands create Ivyton");
        walk(ivy, 17200, 1000);
        say(ivy, "/lands create Ivyfield");
        // Makes Ivyton the land that Ivy edits, which is the land that merge fills.
        expect(ivy, "/lands edit Ivyton", "Ivyton");

        // Merging the edited land with itself is answered with Ivyton named.
        expect(ivy, "/lands merge Ivyton confirm", "Ivyton");
        // Without confirm, merge only asks, and Ivyfield stays.
        expect(ivy, "/lands merge Ivyfield", "confirm");
        assertNotNull(land("Ivyfield"));
        StandInPlayer jon = joinAt("Jon", 19000, 1000);
        say(jon, "/lands create Jonsvik");
        // Jonsvik isn't Ivy's land, so it stays.
        say(ivy, "/lands merge Jonsvik confirm");
        assertNotNull(land("Jonsvik"));

        String sent = say(ivy, "/lands merge Ivyfield confirm");
        // Messages that come after the ticks are added to the reply before checking.
        server.tick(5);
        rest();
        sent += received(ivy);
        assertNull(land("Ivyfield"), sent);
        assertTrue(sent.contains("Ivyfield"), sent);
        ClaimedLand land = land("Ivyton");
        // 1 + 1 = 2 chunks; Ivy still stands in Ivyfield's old chunk at x 17200, which is now
        // Ivyton's.
        assertEquals(2, land.getChunksAmount());
        assertEquals(land, plugin.getDatabase().getLandAt(ivy.getLocation()));
    }
}
