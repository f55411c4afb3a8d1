package me.selsarel.lands.land;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.selsarel.lands.api.land.enums.LandType;
import me.selsarel.lands.area.AbstractArea;
import me.selsarel.lands.area.ClaimedLand;
import me.selsarel.lands.settings.LandsConfig;
import net.milkbowl.vault.economy.Economy;
import standin.StandInPlayer;
import standin.StandInWorld;

/**
 * Moving to and using the wilderness: wild, unstuck and camps; selections and the sub-areas made
 * from them. The world is flat, so there is ground to stand on.
 */
class WildernessTest extends LandPlayerTest {

    @BeforeAll
    static void setUp() throws Exception {
        start("Vault");
        ((StandInWorld) server.getWorld("world")).setGround(Material.GRASS_BLOCK, 63);
    }

    @Test
    void wildAndUnstuck() {
        StandInPlayer nina = joinAt("Nina", 0, 100);
        StandInPlayer otto = joinAt("Otto", 0, 110);

        // Unstuck needs a land; from inside one it moves the player to the nearest wilderness.
        assertTrue(say(nina, "/lands unstuck").contains("wilderness"));
        say(nina, "/lands create Nettle");
        assertTrue(say(nina, "/lands unstuck").contains("moved"));
        assertNull(plugin.getDatabase().getLandAt(nina.getLocation()));

        // Wild: a random place at least 100 blocks away, in the wilderness, on the ground.
        Location before = nina.getLocation();
        say(nina, "/lands wild");
        assertTrue(waitFor(() -> nina.getLocation().distance(before) >= 100), nina.getLocation().toString());
        assertNull(plugin.getDatabase().getLandAt(nina.getLocation()));
        assertEquals(64, nina.getLocation().getBlockY());

        // Sending another player needs the admin permission.
        assertTrue(say(otto, "/lands wild world Nina").contains("lands.admin.command.wild"));
    }

    @Test
    void wildCostsMoneyUnlessAnAdminSendsAnother() {
        StandInPlayer olga = joinAt("Olga", 0, 160);
        StandInPlayer pia = joinAt("Pia", 0, 170);
        StandInPlayer quin = joinAt("Quin", 0, 180);
        quin.setOp(true);
        Economy economy = Bukkit.getServicesManager().load(Economy.class);
        economy.depositPlayer(pia, 10);
        LandsConfig.getInstance().set("random-teleport.costs", 5);

        StringBuilder olgaSent = new StringBuilder(say(olga, "/lands wild"));
        assertTrue(waitFor(() -> olgaSent.append(received(olga)).toString().contains("you have 0")), olgaSent.toString());
        // The failed payment ends her action, so once she has the money her next wild is paid.
        economy.depositPlayer(olga, 5);
        olgaSent.append(say(olga, "/lands wild"));
        assertTrue(waitFor(() -> olgaSent.append(received(olga)).toString().contains("(cost 5)")), olgaSent.toString());
        // Naming oneself is paid as a plain wild; an admin's sending of another is free.
        StringBuilder piaSent = new StringBuilder(say(pia, "/lands wild world Pia"));
        assertTrue(waitFor(() -> piaSent.append(received(pia)).toString().contains("(cost 5)")), piaSent.toString());
        assertEquals(5, economy.getBalance(pia), 0.001);
        piaSent.setLength(0);
        say(quin, "/lands wild world Pia");
        assertTrue(waitFor(() -> piaSent.append(received(pia)).toString().contains("(cost 0)")), piaSent.toString());
        assertEquals(5, economy.getBalance(pia), 0.001);
        LandsConfig.getInstance().set("random-teleport.costs", 0);
    }

    @Test
    void createCamp() {
        StandInPlayer paul = joinAt("Paul", 0, 120);
        say(paul, "/lands create Poplar");

        assertTrue(say(paul, "/lands createcamp Tent").contains("Poplar"));
        assertNull(plugin.getDatabase().getLandByName("Tent"));

        paul.teleport(new Location(paul.getWorld(), 8, 64, (130 << 4) + 8));
        say(paul, "/lands createcamp Tent");
        assertTrue(waitFor(() -> plugin.getDatabase().getLandByName("Tent") != null));
        ClaimedLand tent = plugin.getDatabase().getLandByName("Tent");
        assertEquals(LandType.CAMP, tent.getLandType());
        assertEquals(tent, plugin.getDatabase().getLandAt(paul.getLocation()));
    }

    @Test
    void selectionAndAreaAssign() {
        StandInPlayer rosa = joinAt("Rosa", 0, 140);
        say(rosa, "/lands create Rowan");

        assertTrue(say(rosa, "/lands selection assign Room").contains("selection"));
        assertTrue(say(rosa, "/lands selection expand").contains("not complete"));

        // The selection: a left click sets the first corner, a right click the second.
        assertTrue(say(rosa, "/lands selection").contains("Selection"));
        int z = 140 << 4;
        rosa.breakBlock(2, 63, z + 2);
        rosa.useBlock(6, 63, z + 6);
        assertTrue(received(rosa).contains("complete"));
        assertEquals(Material.GRASS_BLOCK, rosa.getWorld().getBlockAt(2, 63, z + 2).getType());

        // One block high is below the minimum: it needs a confirmation, or expanding.
        assertTrue(say(rosa, "/lands selection assign Room").contains("confirm"));
        assertTrue(say(rosa, "/lands selection expand 5 10").contains("5 blocks further down and 10 further up"));
        say(rosa, "/lands selection assign Room");
        assertTrue(waitFor(() -> plugin.getDatabase().getLandByName("Rowan").getAreaByName("Room") != null));

        AbstractArea room = plugin.getDatabase().getLandByName("Rowan").getAreaByName("Room");
        assertEquals(room, plugin.getDatabase().getAreaAt(new Location(rosa.getWorld(), 4, 60, z + 4)));
        assertFalse(room.isDefault());

        // A new selection, toggled off again.
        say(rosa, "/lands selection");
        assertNotNull(plugin.getDatabase().getLandPlayer(rosa).getSelectionRef());
        say(rosa, "/lands selection");
        assertNull(plugin.getDatabase().getLandPlayer(rosa).getSelectionRef());
    }
}
