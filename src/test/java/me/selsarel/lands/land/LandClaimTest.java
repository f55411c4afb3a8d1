/*
 * Tests claiming and unclaiming through the commands and the selection tool, on one server started
 * for the class. Most checks turn block coordinates into chunks with >> 4 and compare the land's
 * chunk count. assertOwns checks a chunk in two places: the land's own chunks and the database's
 * location lookup, which must agree. Each test puts its players far from the others, because the
 * distance rule between lands also holds across tests.
 */
package me.selsarel.lands.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.map.ActionType;
import me.selsarel.lands.player.LandPlayerBase;
import standin.StandInPlayer;

/**
 * Claiming: the chunk one stands in, a selection made with /lands selection or the selection
 * tool; unclaiming one chunk and all.
 */
class LandClaimTest extends LandTest {

    @BeforeAll
    static void setUp() throws Exception {
        startOnGround();
    }

    /** The land holds the chunk of the block, and the world finds the land there. */
    static void assertOwns(ClaimedLand land, World world, int blockX, int blockZ) {
        // blockX >> 4 is the chunk coordinate, for example 1020 >> 4 = 63; the lookup uses y 64.
        assertTrue(land.hasChunk(world, blockX >> 4, blockZ >> 4), land + " holds " + blockX + ", " + blockZ);
        assertEquals(land, plugin.getDatabase().getLandAt(new Location(world, blockX, 64, blockZ)));
    }

    @Test
    void claimTheChunkHere() {
        StandInPlayer anna = joinAt("Anna", 1000, 1000);
        say(anna, "/lands create Annadale");
        ClaimedLand land = land("Annadale");

        // Block 1020 is in chunk 63, next to chunk 62 where Annadale was created: 2 chunks.
        walk(anna, 1020, 1000);
        expect(anna, "/lands claim", "Annadale");
        assertOwns(land, anna.getWorld(), 1020, 1000);
        assertEquals(2, land.getChunksAmount());

        // A second claim of a chunk the land holds is refused, and the count stays 2.
        expect(anna, "/lands claim", "already");
        assertEquals(2, land.getChunksAmount());

        // While another action of the player runs, a claim waits for it.
        LandPlayerBase player = plugin.getDatabase().getLandPlayer(anna);
        // tryStartAction marks CLAIM_MAP as running, so the next claim is refused with a request
        // to wait.
        player.tryStartAction(ActionType.CLAIM_MAP);
        expect(anna, "/lands claim", "wait until your last action has finished");
        player.setCurrentAction(ActionType.CLAIM_MAP);

        // Too near another's land (land.chunk-distance.land: 2).
        StandInPlayer ben = joinAt("Ben", 1050, 1000);
        expect(ben, "/lands create Benford", "Annadale");
        assertNull(land("Benford"));
        // The failed land is not left as the one Ben edits: a claim elsewhere makes him a land.
        walk(ben, 1200, 1000);
        say(ben, "/lands claim");
        assertNotNull(land("Ben"));
    }

    @Test
    void claimRadiusAndFillSayWhyNot() {
        StandInPlayer hana = joinAt("Hana", 13000, 3000);
        StandInPlayer ivo = joinAt("Ivo", 13000, 3000);
        // Ivo becomes a member, not the owner, of Hanover.
        landWithMember(hana, "Hanover", ivo);

        // The member's claim radius is refused, and the reply names land_claim.
        expect(ivo, "/lands claim radius 1", "land_claim");
        // 13300 is outside Hanover, where fill finds nothing.
        walk(hana, 13300, 3000);
        expect(hana, "/lands claim fill", "nothing to fill");
    }

    @Test
    void claimWithoutALandCreatesOne() {
        StandInPlayer cora = joinAt("Cora", 3000, 1000);
        // Cora owns no land, so the claim creates one named after her.
        say(cora, "/lands claim");
        ClaimedLand land = land("Cora");
        assertNotNull(land);
        assertOwns(land, cora.getWorld(), 3000, 1000);
    }

    @Test
    void autoClaimTakesTheChunksWalkedInto() {
        StandInPlayer gus = joinAt("Gus", 11000, 3000);
        say(gus, "/lands create Gusford");
        ClaimedLand land = land("Gusford");

        // The toggle reports its new state, which must read on.
        assertTrue(say(gus, "/lands claim auto").contains("on"));
        // Blocks 11016 and 11032 are in chunks 688 and 689, east of chunk 687 where Gusford was
        // made; 20 ticks at each step give the move time to be handled.
        for (int x = 11016; x <= 11032; x += 16) {
            gus.move(x, 64, 3000);
            server.tick(20);
            rest();
        }
        // 1 + 2 = 3 chunks, the last at block 11032.
        assertEquals(3, land.getChunksAmount());
        assertOwns(land, gus.getWorld(), 11032, 3000);

        // The second toggle turns auto-claim off, so chunk 690 at block 11048 is not taken.
        say(gus, "/lands claim auto");
        gus.move(11048, 64, 3000);
        server.tick(20);
        rest();
        assertEquals(3, land.getChunksAmount());
    }

    @Test
    void claimASelectionOfTheSelectionCommand() {
        StandInPlayer dan = joinAt("Dan", 5000, 1000);
        say(dan, "/lands create Danmoor");
        ClaimedLand land = land("Danmoor");

        // Without a selection, claim falls back to the chunk here, which the land already holds.
        expect(dan, "/lands claim", "already"); // no selection: the chunk here
        say(dan, "/lands selection");
        assertNotNull(plugin.getDatabase().getLandPlayer(dan).getSelectionRef());
        // left click: first corner, right click: second (three chunks east, one south)
        dan.breakBlock(5000, 63, 1000);
        // With one corner only, claim answers and takes no chunk.
        assertFalse(say(dan, "/lands claim").isEmpty(), "one corner only");
        assertEquals(1, land.getChunksAmount());
        // Block 5040, 1020 is in chunk 315, 63: x from 312 to 315 is 4 chunks and z from 62 to 63
        // is 2, so 8 in all.
        dan.useBlock(5040, 63, 1020);
        // The left click only set the corner; the stone under it stays.
        assertEquals(Material.STONE, dan.getWorld().getBlockAt(5000, 63, 1000).getType(), "the click broke nothing");

        String sent = say(dan, "/lands claim");
        assertTrue(sent.contains("Danmoor"), sent);
        assertEquals(8, land.getChunksAmount(), sent); // 4 by 2 chunks
        assertOwns(land, dan.getWorld(), 5040, 1020);
        // A successful claim ends the selection.
        assertNull(plugin.getDatabase().getLandPlayer(dan).getSelectionRef());
    }

    @Test
    void claimASelectionFromTheLastBlockOfAChunk() {
        // Block 15010 is in chunk 938.
        StandInPlayer fay = joinAt("Fay", 15010, 1000);
        say(fay, "/lands create Faywood");
        ClaimedLand land = land("Faywood");
        say(fay, "/lands selection");
        // the first corner is the last block of the chunk west of hers
        fay.breakBlock(15007, 63, 1000);
        fay.useBlock(15010, 63, 1001);

        String sent = say(fay, "/lands claim");
        assertEquals(2, land.getChunksAmount(), sent);
        assertOwns(land, fay.getWorld(), 15007, 1000);
    }

    @Test
    void unclaimASelectionCountsTheUnclaimedChunks() {
        StandInPlayer uma = joinAt("Uma", 17000, 1000);
        say(uma, "/lands create Umaford");
        ClaimedLand land = land("Umaford");
        say(uma, "/lands selection");
        // Blocks 17000 to 17040 span chunks 1062 to 1065: 4 chunks.
        uma.breakBlock(17000, 63, 1000);
        uma.useBlock(17040, 63, 1000);
        say(uma, "/lands claim");
        assertEquals(4, land.getChunksAmount());

        say(uma, "/lands selection");
        // Blocks 17024 to 17040 span chunks 1064 and 1065, so 2 are unclaimed and 4 - 2 = 2 stay.
        uma.breakBlock(17024, 63, 1000);
        uma.useBlock(17040, 63, 1000);
        expect(uma, "/lands unclaim", "Unclaimed 2 chunks");
        assertEquals(2, land.getChunksAmount());
    }

    @Test
    void claimASelectionOfTheSelectionTool() {
        StandInPlayer eve = joinAt("Eve", 7000, 1000);
        say(eve, "/lands create Evedale");
        ClaimedLand land = land("Evedale");

        // The tool, as /lands selection hands it out; the selection ends, the player keeps it.
        say(eve, "/lands selection");
        // A copy of the tool is taken before the second /lands selection ends the selection.
        ItemStack tool = eve.getInventory().getItemInMainHand().clone();
        say(eve, "/lands selection");
        assertNull(plugin.getDatabase().getLandPlayer(eve).getSelectionRef());

        // With the copy back in hand, the clicks start a new selection over chunks 437 and 438
        // (blocks 7000 and 7016).
        eve.getInventory().setItemInMainHand(tool);
        eve.breakBlock(7000, 63, 1000);
        eve.useBlock(7016, 63, 1000);
        rest();
        assertNotNull(plugin.getDatabase().getLandPlayer(eve).getSelectionRef());

        String sent = say(eve, "/lands claim");
        assertEquals(2, land.getChunksAmount(), sent);
        assertOwns(land, eve.getWorld(), 7016, 1000);
    }

    @Test
    void unclaimTheChunkHereAndAll() {
        StandInPlayer finn = joinAt("Finn", 9000, 1000);
        say(finn, "/lands create Finnmark");
        ClaimedLand land = land("Finnmark");
        // Blocks 9020 and 9040 are in chunks 563 and 565; with chunk 562 from creation that makes
        // 3.
        walk(finn, 9020, 1000);
        say(finn, "/lands claim");
        walk(finn, 9040, 1000);
        say(finn, "/lands claim");
        assertEquals(3, land.getChunksAmount());

        // The unclaim frees chunk 565, where Finn stands, so no land is found there.
        expect(finn, "/lands unclaim", "Finnmark");
        assertEquals(2, land.getChunksAmount());
        assertNull(plugin.getDatabase().getLandAt(finn.getLocation()));
        // the chunk is free again: claimed once more
        expect(finn, "/lands claim", "Finnmark");
        assertEquals(3, land.getChunksAmount());

        // a chunk in the next region of 32 x 32 chunks: once it is unclaimed, the land leaves that region
        walk(finn, 9220, 1000);
        say(finn, "/lands claim");
        assertEquals(4, land.getChunksAmount());
        say(finn, "/lands unclaim");
        assertFalse(land.getContainer(finn.getWorld()).getRegions().stream().anyMatch(region -> region.regionX == 9220 >> 9));

        // Block 9500 is in chunk 593, which the land doesn't hold: the unclaim answers and the
        // count stays 3.
        walk(finn, 9500, 1000);
        assertFalse(say(finn, "/lands unclaim").isEmpty());
        assertEquals(3, land.getChunksAmount());

        // Another's chunk can't be unclaimed.
        StandInPlayer gail = joinAt("Gail", 9020, 1000);
        say(gail, "/lands unclaim");
        assertEquals(3, land.getChunksAmount());

        // Without confirm, unclaimall only asks.
        expect(finn, "/lands unclaimall", "confirm");
        assertEquals(3, land.getChunksAmount());
        expect(finn, "/lands unclaimall confirm", "Finnmark");
        assertEquals(0, land.getChunksAmount());
        // Chunk 563, where Gail stands, belongs to no land once all chunks are gone.
        assertNull(plugin.getDatabase().getLandAt(gail.getLocation()));
        assertNotNull(land("Finnmark"), "the land stays, without chunks");
    }
}
