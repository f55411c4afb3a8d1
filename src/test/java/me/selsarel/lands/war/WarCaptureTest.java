package me.selsarel.lands.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.api.war.War;
import me.selsarel.lands.nation.NationsTest;
import standin.StandInPlayer;

/**
 * Capture flags during a war, and the war stats: kills, deaths, captures, points and the wins of a
 * war that ends by its points.
 */
class WarCaptureTest extends NationsTest {

    @BeforeAll
    static void setUp() throws Exception {
        // One kill is enough to win; the winner takes 20 from the loser's bank.
        startWith(Map.of("wars.yml", "points:\n  kill: 10\nend:\n  robbery: 20\n"), "Vault");
    }

    // A capture flag, as crafting its recipe gives it.
    private static ItemStack flag() {
        return server.getRecipe(new NamespacedKey(plugin, "capture")).getResult();
    }

    private static Location at(int x, int z) {
        return new Location(server.getWorld("world"), x + 0.5, 64, z + 0.5);
    }

    private static Material block(int x, int y, int z) {
        return server.getWorld("world").getBlockAt(x, y, z).getType();
    }

    @Test
    void captureFlag() {
        StandInPlayer ann = owner("Ann", "Avalon", 0, 0);
        StandInPlayer ben = owner("Ben", "Brook", 10, 0);
        ann.setOp(true);
        ann.teleport(at(168, 8));
        ann.getInventory().setItemInMainHand(flag());
        assertFalse(ann.placeBlock(165, 64, 5, Material.BEACON));
        has(received(ann), "The war with Brook has not started yet");

        say(ann, "/wars admin start Avalon Brook 0 0");
        War war = land("Avalon").getWar();
        assertNotNull(war);
        ann.setOp(false);
        // Nobody places one in the own land.
        ben.getInventory().setItemInMainHand(flag());
        assertFalse(ben.placeBlock(170, 64, 10, Material.BEACON));

        // The flag's base must not reach out of the land.
        ann.getInventory().setItemInMainHand(flag());
        ann.placeBlock(160, 64, 5, Material.BEACON);
        has(received(ann), "The flag must stand wholly inside the land");

        // The plug-in builds the flag itself in place of the placed block.
        ann.placeBlock(165, 64, 5, Material.BEACON);
        assertTrue(got(ben, "Ann placed a capture flag in Brook at 165, 64, 5"));
        assertEquals(1, war.getCaptureFlags().size());
        assertTrue(waitFor(() -> block(164, 64, 4) == Material.IRON_BLOCK && block(165, 66, 5) == Material.LIME_STAINED_GLASS_PANE));

        // Held by an invader while no defender stands by, the flag is captured after the hold time
        // (60 s): the chunks around it go to the invaders. Brook has none left, so the war ends,
        // won by Avalon's points.
        ben.teleport(at(400, 400));
        // The pane above the beacon turns red while the capture goes on.
        assertTrue(waitFor(() -> block(165, 66, 5) == Material.RED_STAINED_GLASS_PANE));
        server.tick(1200);
        assertTrue(waitFor(() -> land("Avalon").equals(plugin.getDatabase().getLandAt(at(168, 8)))));
        assertTrue(got(ann, "Land Avalon captured 25 chunks of Brook (+5 points)"));
        assertEquals(1, war.getAttackerStats().getCaptures());
        assertEquals(5, war.getAttackerStats().getPointsTotal(), 0.001);
        assertEquals(1, land("Avalon").getStats().getCaptures());
        assertTrue(waitFor(() -> land("Avalon").getWar() == null));
        assertEquals(1, land("Avalon").getStats().getWon());
        assertEquals(1, land("Brook").getStats().getLost());
    }

    @Test
    void killsCountAndWinTheWar() {
        StandInPlayer cid = owner("Cid", "Cove", 0, 20);
        StandInPlayer dan = owner("Dan", "Dale", 10, 20);
        StandInPlayer eve = join("Eve");
        cid.setOp(true);
        say(cid, "/wars admin start Cove Dale 0 0");
        cid.setOp(false);
        land("Cove").setBalance(100);
        War war = land("Cove").getWar();

        // A kill by one outside the war counts nothing.
        cid.die(eve);
        rest();
        assertEquals(0, war.getAttackerStats().getDeaths());

        cid.die(dan);
        rest();
        assertEquals(1, war.getDefenderStats().getKills());
        assertEquals(1, war.getAttackerStats().getDeaths());
        assertEquals(1, land("Dale").getStats().getKills());
        assertEquals(1, land("Cove").getStats().getDeaths());
        assertTrue(got(dan, "+10 points for Dan against Cid"));

        // Dale has the points to win; the war's clock (every second) ends it.
        server.tick(40);
        assertTrue(waitFor(() -> land("Cove").getWar() == null));
        assertEquals(1, land("Dale").getStats().getWon());
        assertEquals(1, land("Cove").getStats().getLost());
        assertEquals(20, land("Dale").getBalance(), 0.001);
        assertTrue(got(dan, "Won the war against Land Cove (10.0:0.0), got 20."));
        assertTrue(got(cid, "Lost the war against Land Dale (0.0:10.0), paid 20."));
    }
}
