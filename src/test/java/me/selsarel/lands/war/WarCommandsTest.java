package me.selsarel.lands.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.api.war.War;
import me.selsarel.lands.api.war.WarState;
import me.selsarel.lands.api.war.enums.WarStatus;
import me.selsarel.lands.nation.NationsTest;
import me.selsarel.lands.war.declaration.UnilateralWarDeclaration;
import standin.StandInPlayer;

/**
 * The wars commands: declaring with a tribute, the admin start and end, info, list, spawn and the
 * war menus.
 */
class WarCommandsTest extends NationsTest {

    @BeforeAll
    static void setUp() throws Exception {
        startWith(Map.of("wars.yml", "shield:\n  activation:\n    shield_surrender: 60\n"), "Vault");
    }

    @Test
    void declare() {
        StandInPlayer ann = owner("Ann", "Avalon", 0, 0);
        StandInPlayer ben = owner("Ben", "Brook", 10, 0);

        // Only an enemy can be declared on, and only a land or nation that exists.
        has(say(ann, "/wars declare Brook"), "Land Brook must be an enemy first. Type /lands relations enemies add Brook");
        say(ann, "/lands relations enemies add Brook");
        has(say(ann, "/wars declare Nowhere"), "There is no land or nation named Nowhere");

        // The declaration menu sets the tribute and sends the declaration.
        StandInPlayer fay = owner("Fay", "Fen", 20, 0);
        say(fay, "/lands relations enemies add Brook");
        say(fay, "/wars declare Brook");
        say(ann, "/wars declare Brook");
        assertEquals("War declaration tribute", menu(ann));
        click(ann, "+10");
        assertFalse(item(ann, "Send declaration").contains("{"), item(ann, "Send declaration"));
        has(click(ann, "Send declaration"), "Land Avalon declared war on Land Brook; it starts in 1m");
        WarState state = land("Avalon").getWarState();
        assertNotNull(state);
        assertEquals(WarStatus.PREPARATION, state.getState());
        assertEquals(10, state.getTribute(), 0.001);
        assertEquals(state, land("Brook").getWarState());
        assertTrue(got(ben, "Land Avalon declared war"));
        has(say(ben, "/wars info"), "Land Avalon declared war on Land Brook; it starts in 1m");
        // What is shown is the preparation time left.
        ((UnilateralWarDeclaration) state).sentAt.setTime(System.currentTimeMillis() - 30_500);
        has(say(ben, "/wars info"), "it starts in 30s");

        // A second declaration on Brook is refused and leaves the first in place, also from a menu opened before.
        List<Throwable> thrown = new ArrayList<>();
        server.getLogger().setFilter(record -> record.getThrown() == null || thrown.add(record.getThrown()));
        has(click(fay, "Send declaration"), "Land Brook is already at war");
        assertEquals(List.of(), thrown);
        server.getLogger().setFilter(null);
        has(say(fay, "/wars declare Brook"), "Land Brook is already at war");
        assertEquals(land("Avalon"), land("Brook").getWarState().getAttacker());

        // Only an admin ends it.
        has(say(ann, "/wars admin end Avalon"), "You lack the permission wars.admin.command");
        ann.setOp(true);
        say(ann, "/wars admin end Avalon");
        assertTrue(waitFor(() -> land("Avalon").getWarState() == null && land("Brook").getWarState() == null));
        has(say(ann, "/wars info"), "Land Avalon is not at war");

        // An admin declares one with its own preparation time.
        has(say(ann, "/wars admin start Brook Avalon 5 120"), "It will start in: 2m");
        assertEquals(WarStatus.PREPARATION, land("Avalon").getWarState().getState());
        assertEquals(land("Brook"), land("Avalon").getWarState().getAttacker());
    }

    @Test
    void adminStartInfoListSpawnAndMenus() {
        StandInPlayer cid = owner("Cid", "Cove", 0, 10);
        StandInPlayer dan = owner("Dan", "Dale", 10, 10);
        has(say(cid, "/wars spawn"), "Land Cove is not at war");
        has(say(cid, "/wars"), "Land Cove is not at war");
        StandInPlayer eve = join("Eve");
        say(dan, "/lands trust Eve");
        say(eve, "/lands accept Dale");

        cid.setOp(true);
        has(say(cid, "/wars admin start Cove Dale 0 0"), "Forcefully started a war between Land Cove and Land Dale");
        War war = land("Cove").getWar();
        assertNotNull(war);
        assertEquals(war, land("Dale").getWar());
        has(say(cid, "/wars admin start Cove Dale 0 0"), "Land Cove already has an active or upcoming war");
        cid.setOp(false);
        has(say(dan, "/wars info"), "Land Cove");
        has(say(dan, "/wars info"), "vs Land Dale");

        plugin.getSortingTask().run();
        say(cid, "/wars list");
        assertEquals("Wars", menu(cid));
        // A war of the list opens its war menu.
        click(cid, "Cove");
        assertEquals("War", menu(cid));

        // The enemy's spawn is in its land, where one can stand: over a hole there is none.
        Block ground = server.getWorld("world").getBlockAt(160, 63, 160);
        ground.setType(Material.AIR);
        has(say(cid, "/wars spawn"), "Land Dale has no spawn");
        ground.setType(Material.GRASS_BLOCK);
        has(say(cid, "/wars spawn"), "Teleported to Land Dale");
        assertTrue(waitFor(() -> land("Dale").equals(plugin.getDatabase().getLandAt(cid.getLocation()))), cid.getLocation().toString());

        say(cid, "/wars");
        assertEquals("War", menu(cid));
        assertFalse(item(cid, "Spawn").contains("{"), item(cid, "Spawn"));
        assertTrue(item(cid, "Flags").contains(",   - block_break"), item(cid, "Flags"));
        click(cid, "War attackers");
        assertEquals("War lands", menu(cid));
        say(cid, "/wars menu defenders");
        assertEquals("War lands", menu(cid));
        say(cid, "/wars menu war");
        assertEquals("War", menu(cid));
        click(cid, "Recipe");
        assertEquals("War capture recipe", menu(cid));
        say(cid, "/wars info captureflag");
        assertEquals("War capture recipe", menu(cid));

        // a member without the war_manage flag may not pay the tribute
        say(eve, "/wars");
        click(eve, "Tribute defender");
        assertNotNull(item(eve, "You lack the flag war_manage in Land Dale"));

        cid.setOp(true);
        say(cid, "/wars admin end Dale");
        assertTrue(waitFor(() -> land("Cove").getWar() == null));
        assertNull(land("Dale").getWar());
    }

    @Test
    void surrender() {
        StandInPlayer kim = owner("Kim", "Keep", 20, 10);
        StandInPlayer lea = owner("Lea", "Lake", 30, 0);
        kim.setOp(true);
        say(kim, "/wars admin start Keep Lake 50 0");
        kim.setOp(false);
        land("Lake").setBalance(60);

        // The tribute is paid once, from the surrendering land to the other, and the war ends.
        say(lea, "/wars");
        click(lea, "Tribute defender");
        assertTrue(waitFor(() -> land("Lake").getWar() == null));
        assertEquals(10, land("Lake").getBalance(), 0.001);
        assertEquals(50, land("Keep").getBalance(), 0.001);
        has(received(kim) + "\n", "Land Lake surrendered and paid 50.\n");
        assertTrue(got(lea, "Got a war shield of 1m; protected from war for 1m."));
    }

    @Test
    void warShieldCountsDown() {
        StandInPlayer mia = owner("Mia", "Moor", 30, 10);
        owner("Ned", "Nook", 40, 0);
        say(mia, "/lands relations enemies add Nook");
        land("Nook").setWarShield(60);
        has(say(mia, "/wars declare Nook"), "Land Nook is protected from war for 1m");

        // The war's clock counts the shield down each second.
        server.tick(1200);
        rest();
        assertEquals(0, land("Nook").getWarshield());
        say(mia, "/wars declare Nook");
        assertEquals("War declaration tribute", menu(mia));
    }

    @Test
    void nationsAtWar() {
        StandInPlayer gus = owner("Gus", "Glen", 0, 20);
        StandInPlayer hal = owner("Hal", "Hill", 10, 20);
        StandInPlayer ida = owner("Ida", "Isle", 20, 20);
        say(gus, "/nations create Gold");
        say(hal, "/nations create Hope");
        say(hal, "/nations trust Isle");
        say(ida, "/nations accept");
        say(gus, "/nations relations enemies add Hope");

        // A land of a nation is fought as its nation, once confirmed.
        has(say(gus, "/wars declare Isle"), "Declare war from Nation Gold on Nation Hope? Type /wars declare Isle confirm");
        assertNull(nation("Hope").getWarState());
        say(gus, "/wars declare Isle confirm");
        click(gus, "Send declaration");
        assertNotNull(nation("Hope").getWarState());
        assertEquals(nation("Gold"), nation("Hope").getWarState().getAttacker());

        // While at war, a land does not leave its nation and the nation is not deleted.
        has(say(ida, "/nations leave confirm"), "while Isle is at war with Nation Gold");
        has(say(hal, "/nations delete confirm"), "while Hope is at war with Nation Gold");
        assertTrue(nation("Hope").isMember(land("Isle")));
    }
}
